package core.sync.runner;

import function.Action;

public class PlainAction {

	public static synchronized void run(Action job) {
		job.accept();
	}

}
