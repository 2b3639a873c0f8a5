/*
 * Callback that receives a status message and whether it needs queueing.
 */
package core.integration2;

public interface StatusListener {

	void onStatus(String message, boolean needQueue) throws Exception;

}
