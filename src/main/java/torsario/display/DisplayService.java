/*
 * Adapts TerminalDriver to a DisplayServer: prompt starts one on the given port, ignoring type,
 * and close stops it.
 */
package torsario.display;

import torsario.TerminalDriver;

public class DisplayService implements TerminalDriver {
    private DisplayServer server;

    @Override
    public void prompt(String type, int port, String text, Responder listener) throws Exception{
        server = new DisplayServer(port, text, listener);
    }

    @Override
    public void close() throws Exception {
        server.close();
    }
}
