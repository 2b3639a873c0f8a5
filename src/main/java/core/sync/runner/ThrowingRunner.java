package core.sync.runner;

import functional.ThrowingRunnable;

/**
 * Runs each job under this class's lock, so its calls never overlap.
 */
public class ThrowingRunner {

	public static synchronized void run(ThrowingRunnable job) throws Exception {
		job.accept();
	}

}
