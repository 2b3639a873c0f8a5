package core.sync.runner;

import function.ThrowingRunnable;

public class ThrowingRunner {

	public static synchronized void run(ThrowingRunnable job) throws Exception {
		job.accept();
	}

}
