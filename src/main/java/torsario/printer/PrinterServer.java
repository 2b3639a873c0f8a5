/*
 * Accepts printer-terminal clients on a TCP port and gives each a PrinterConnection, whose serve
 * loop runs on its own thread. All connections share one Responder and idle text. They are kept by
 * remote address so close can shut them down together with the listening socket.
 */
package torsario.printer;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;
import torsario.TerminalDriver.Responder;

public class PrinterServer {
    private final Map<String, PrinterConnection> clients = new HashMap<>();
    private final Responder listener;
    private ServerSocket serverSocket;
    private final String idleText;

    public PrinterServer(int port, String idleText, Responder listener) {
        this.listener = listener;
        this.idleText = idleText;
        // Listening runs on its own thread, so the constructor returns before the socket is bound
        // and serverSocket may still be null.
        new Thread(() -> {
            try{
                listen(port);
            }catch (IOException e) {
                e.printStackTrace();
            }
        }).start();
    }

    public void listen(int port) throws IOException {
        serverSocket = new ServerSocket(port);
        // Accept errors are logged and the loop goes on. After close shuts serverSocket, accept
        // fails and the closed check ends the loop.
        do {
            try{
                Socket client = serverSocket.accept();
                System.out.println("IP: " + client.getInetAddress().getHostAddress());
                handleConnection(client);
                Thread.sleep(300);
            }catch (Exception e){
                e.printStackTrace();
            }
        } while (!serverSocket.isClosed());
    }

    private void handleConnection(Socket socket) throws Exception {
        var output = new PrinterConnection(listener, idleText);
        output.open(socket);

        // A second client from the same address replaces the earlier entry, so close reaches only
        // the latest one.
        clients.put(socket.getInetAddress().getHostAddress(), output);
        new Thread(() -> {
            try {
                output.serve();
            }catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
    }

    public void close() {
        try {
            for(var c : clients.values()){
                c.close();
            }
            if(serverSocket != null) serverSocket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
