/*
 * Adapts TerminalDriver to a PrinterServer: prompt starts one on the given port, ignoring type.
 * close must follow prompt, since it uses the server that prompt sets.
 */
package torsario.printer;

import torsario.TerminalDriver;

public class PrinterService implements TerminalDriver {
    private PrinterServer server;

    @Override
    public void prompt(String type, int port, String text, Responder listener) throws Exception{
        server = new PrinterServer(port, text, listener);
    }

    @Override
    public void close() throws Exception {
        server.close();
    }
}
