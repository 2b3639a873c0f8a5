package core.sync.runner;

import functional.Action;

/**
 * Runs each action while holding this class's lock, one at a time.
 */
public class PlainRunner {

	public static synchronized void run(Action job) {
		job.accept();
	}

}
