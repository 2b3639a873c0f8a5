package core.sync.runner;

import functional.Action;

/**
 * Runs each job under this class's lock, so its calls never overlap.
 */
public class PlainJob {

	public static synchronized void run(Action job) {
		job.accept();
	}

}
