package core.sync.runner;

import core.messaging.Response;
import functional.ThrowingSupplier;

/**
 * Runs jobs that return a response one at a time under this class's lock.
 */
public class ResponseRunner {

	public static synchronized Response call(ThrowingSupplier<Response> job) throws Exception {
		return job.accept();
	}

}
