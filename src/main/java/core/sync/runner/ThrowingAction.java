package core.sync.runner;

import functional.ThrowingRunnable;

/**
 * Runs each job under this class's lock, so its calls run one at a time.
 */
public class ThrowingAction {

	public static synchronized void run(ThrowingRunnable job) throws Exception {
		job.accept();
	}

}
