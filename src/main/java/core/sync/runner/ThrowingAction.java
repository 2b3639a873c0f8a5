package core.sync.runner;

import function.ThrowingRunnable;

public class ThrowingAction {

	public static synchronized void run(ThrowingRunnable job) throws Exception {
		job.accept();
	}

}
