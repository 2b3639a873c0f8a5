/*
 * Device backed by the socket server: start builds a SocketServer, which listens on its own
 * thread, and stop closes it, so start must come before stop.
 */
package dallaBex.server;

import dallaBex.Device;

public class ServerDevice implements Device {

    private SocketServer socketServer;

    @Override
    public void start(ProductLookup lookupDevice) throws Exception {
        this.socketServer = new SocketServer(lookupDevice);
    }

    @Override
    public void stop() throws Exception {
        socketServer.close();
    }

}
