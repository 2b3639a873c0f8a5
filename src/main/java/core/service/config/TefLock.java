/*
 * Lets one request at a time hold the TEF lock, using a static busy flag shared by every instance.
 * validate takes the lock and keeps the connection open; release must be called afterwards to
 * clear the flag and let the connection close.
 */
package core.service.config;

import core.connection.Connection;
import core.messaging.Response;

import org.json.JSONObject;

public class TefLock implements Validator<TefLock> {

	private static boolean busy = false;

	// Returns whether the lock was already held, taking it when it was free.
	private static synchronized boolean tryAcquire() {
		boolean result = busy;

		if (!result) {
			busy = true;
		}

		return result;
	}

	public static void release(Connection connection) {
		busy = false;
		connection.setKeepOpen(false);
	}

	@Override
	public boolean validate(JSONObject input, JSONObject path, Connection connection) throws Exception {
		// True means another holder already has the lock, so the check fails with status 601.
		if (tryAcquire()) {
			return false;
		}

		connection.setKeepOpen(true);

		return true;
	}

	@Override
	public Response failure() {
		return new Response(601, "TEF ocupado.");
	}

}
