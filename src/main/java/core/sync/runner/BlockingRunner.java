/*
 * Runs tasks one at a time under the BlockingRunner class lock; run passes its task through call,
 * so both methods share that lock.
 */
package core.sync.runner;

import core.messaging.Response;
import functional.ThrowingRunnable;
import functional.ThrowingSupplier;

public class BlockingRunner {

	public static void run(ThrowingRunnable task) throws Exception {
		call(() -> {
			task.accept();

			return null;
		});
	}

	public static synchronized Response call(ThrowingSupplier<Response> task) throws Exception {
		return task.accept();
	}

}
