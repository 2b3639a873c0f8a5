/*
 * Outcome QueueConsumer reads from a handler; defaults mean failure, job kept.
 */
package core.queue.handlers;

public interface JobOutcome<T> {
	default boolean shouldKeepJob() {
		return true;
	}

	default boolean isSuccess() {
		return false;
	}
}
