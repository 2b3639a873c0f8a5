/*
 * Unchecked TEF error that carries only a message, built on TefRuntimeException.
 */
package tef;

public class TefFailure extends TefRuntimeException {
    public TefFailure (final String message) {
        super(message);
    }
}
