/*
 * Single-client TCP server built on the same CharQueue buffering as SocketClient. listen binds the
 * port and starts a thread that accepts one connection, then polls its input every 5 ms and
 * appends any available bytes to the buffer. Callers take buffered chars with read and write
 * single bytes with send.
 */
package telviza.evo;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.ServerSocket;
import java.net.Socket;

class SocketServer {

    private Socket clientSocket;
    private ServerSocket serverSocket;
    private String label;
    private int port;
    private DataOutputStream output;
    private DataInputStream input;
    private CharQueue buffer;
    private boolean running;
    private boolean connected;

    public SocketServer() {
    }

    public SocketServer(int port) {
        this.port = port;
    }

    public boolean startServer() {
        return listen(port);
    }

    /**
     * Only a bind failure returns false. The client is accepted later in the background, so
     * success does not mean a peer is connected.
     */
    public boolean listen(int port) {
        try {
            serverSocket = new ServerSocket(port);
            buffer = new CharQueue();
            running = true;
            startReader();
        } catch (Exception ex) {
            return false;
        }
        return true;
    }

    public boolean stop() {
        try {
            running = false;
            clientSocket.close();
            serverSocket.close();
        } catch (Exception ex) {
            return false;
        }
        return true;
    }

    // Envia apenas o primeiro char; sem dados, só descarrega a saída.
    public boolean send(char[] dados) {
        try {
            if (this.output == null) {
                return false;
            }
            if (dados.length == 0) {
                output.flush();
                return false;
            }
            // Only the low 8 bits of that char are written.
            output.write((byte) (dados[0] & 0xFF));
        } catch (Exception ex) {
            return false;
        }
        return true;
    }

    private void startReader() {
        Thread tread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    char[] bytes;
                    while (running) {
                        // Only one client is ever accepted, because clientSocket stays set even
                        // after that client goes away.
                        if (clientSocket == null) {
                            clientSocket = serverSocket.accept();
                            output = new DataOutputStream(clientSocket.getOutputStream());
                            input = new DataInputStream(clientSocket.getInputStream());
                        } else if (input != null) {

                            // Polls available() instead of blocking on read, so end of stream only
                            // shows up as nothing available and the loop keeps cycling every 5 ms.
                            int aval = input.available();
                            if (aval > 0) {
                                bytes = new char[aval];
                                for (int i = 0; i < aval; i++) {
                                    bytes[i] = (char) ((byte) input.readByte() & 0xFF);
                                }
                                buffer.append(bytes);
                            }
                        }
                        Thread.sleep(5);
                    }
                } catch (Exception ex) {
                }
            }
        }, "startRead");
        tread.start();
    }

    public int available() {
        try {
            return buffer.size();
        } catch (Exception ex) {
            return 0;
        }
    }

    /**
     * Returns null when add exceeds the buffered count, leaving the buffer unchanged.
     */
    public char[] read(int add) {
        try {
            return buffer.take(add);
        } catch (Exception ex) {
            return null;
        }
    }

    public boolean isConnected() {
        return connected;
    }

    public String getLabel() {
        return label;
    }

    public int getPort() {
        return port;
    }
}
