/*
 * Checked exception that carries only a text message, thrown when a fiscal operation fails.
 */
package core.fiscal;

public class SatException extends Exception {

    public SatException(String message) {
        super(message);
    }
}
