package core.sync.runner;

import functional.ThrowingRunnable;

/**
 * Runs each step while holding this class's lock, one at a time.
 */
public class ThrowingStep {

	public static synchronized void run(ThrowingRunnable step) throws Exception {
		step.accept();
	}

}
