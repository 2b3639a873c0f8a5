/*
 * Terminal driver contract: prompt, which takes a string-to-string Responder callback, and close;
 * both may throw any exception.
 */
package torsario;

public interface TerminalDriver {

    void prompt(
            String host,
            int port,
            String timeoutText,
            Responder r
    ) throws Exception;

    void close() throws Exception;

    interface Responder {
        String action(String timeoutText);
    }

}
