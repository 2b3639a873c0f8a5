/*
 * Accepts scanner connections on TCP port 6500 and gives each one its own ClientHandler thread,
 * all sharing one ProductLookup. The constructor starts a listener thread and returns before the
 * port is bound. close shuts every recorded handler and then the server socket, which ends the
 * accept loop.
 */
package dallaBex.server;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

import dallaBex.Device;

public class SocketServer {

    private ServerSocket serverSocket;
    /**
     * Handlers are keyed by client IP address, so a second connection from the same address
     * replaces the earlier entry and close no longer reaches the earlier handler.
     */
    private final Map<String, ClientHandler> clientMap = new HashMap<>();

    private final Device.ProductLookup lookup;

    public SocketServer(Device.ProductLookup lookup) {
        this.lookup = lookup;

        // Listening runs off the caller's thread because accept blocks; a failure to bind the port
        // is printed and nothing is accepted.
        new Thread(
                () -> {
                    try {
                        listen();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }).start();
    }

    public void listen() throws IOException {
        serverSocket = new ServerSocket(6500);
        Socket clientSocket;

        // After close, accept throws, the exception is printed and this check ends the loop; other
        // accept errors are printed and the loop goes on.
        while (!serverSocket.isClosed()) {
            try {
                clientSocket = serverSocket.accept();
                System.out.println("IP: " + clientSocket.getInetAddress().getHostAddress());

                handleClient(clientSocket);

                Thread.sleep(100);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    private void handleClient(Socket clientSocket) throws Exception {
        var handler = new ClientHandler(lookup);
        handler.attach(clientSocket);

        clientMap.put(clientSocket.getInetAddress().getHostAddress(), handler);

        // Each handler runs on its own thread so the accept loop is free for the next client;
        // exceptions from run are printed on that thread.
        new Thread(
                () -> {
                    try {
                        handler.run();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }).start();
    }

    public void close() {
        try {
            for (ClientHandler handler : clientMap.values()) {
                handler.close();
            }

            serverSocket.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

}
