package tef;

/**
 * Base unchecked exception for this package. Only a message is kept, with no cause.
 */
public class TefRuntimeException extends RuntimeException {
    public TefRuntimeException(final String message) {
        super(message);
    }
}
