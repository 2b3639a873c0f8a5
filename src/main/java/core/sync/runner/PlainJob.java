package core.sync.runner;

import function.Action;

public class PlainJob {

	public static synchronized void run(Action job) {
		job.accept();
	}

}
