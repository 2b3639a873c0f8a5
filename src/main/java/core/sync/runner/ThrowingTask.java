package core.sync.runner;

import function.ThrowingRunnable;

public class ThrowingTask {

	public static synchronized void run(ThrowingRunnable task) throws Exception {
		task.accept();
	}

}
