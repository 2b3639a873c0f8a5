package core.sync.runner;

import functional.ThrowingRunnable;

/**
 * Runs each task under this class's lock, so its calls never overlap.
 */
public class ThrowingTask {

	public static synchronized void run(ThrowingRunnable task) throws Exception {
		task.accept();
	}

}
