package core.sync.runner;

import function.Action;

public class PlainRunner {

	public static synchronized void run(Action job) {
		job.accept();
	}

}
