/*
 * Single-client TCP server. listen binds the port and starts a thread that accepts one connection,
 * then reads from it into a CharBuffer until the peer closes, after which it accepts the next.
 * send writes the low byte of each char to the current client, and receive takes a given count of
 * queued chars. stop closes both sockets, which also ends the blocking accept or read in that
 * thread.
 */
package telviza.net;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.ServerSocket;
import java.net.Socket;

class SocketServer {

    /**
     * Set and cleared only by the accept loop; null means the loop is waiting for a connection.
     */
    private Socket clientSocket;
    private ServerSocket serverSocket;
    private String host;
    private int port;
    private DataOutputStream output;
    private DataInputStream input;
    private CharBuffer receiveBuffer;
    private boolean listening;
    private boolean connected;

    public SocketServer() {
    }

    public SocketServer(int port) {
        this.port = port;
    }

    public boolean start() {
        return this.listen(this.port);
    }

    public boolean listen(int port) {
        try {
            this.serverSocket = new ServerSocket(port);
            receiveBuffer = new CharBuffer();
            this.listening = true;
            this.startAcceptLoop();
            return true;
        } catch (Exception error) {
            return false;
        }
    }

    /**
     * The client socket may be null if no one connected; the server socket must exist, so stop
     * before listen returns false.
     */
    public boolean stop() {
        try {
            listening = false;
            if (clientSocket != null) {
                clientSocket.close();
            }
            serverSocket.close();
            return true;
        } catch (Exception error) {
            return false;
        }
    }

    /**
     * Returns false while no client is connected, since output is null until accept succeeds and
     * again after the peer disconnects.
     */
    public boolean send(char[] outData) {
        try {
            if (this.output == null) {
                return false;
            }
            byte outposData;
            for (char outchar : outData) {
                outposData = (byte) (outchar & 0xFF);
                this.output.write(outposData);
            }
            this.output.flush();
            return true;
        } catch (Exception error) {
            return false;
        }
    }

    private void startAcceptLoop() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (listening) {
                        if (clientSocket == null) {
                            clientSocket = serverSocket.accept();
                            output = new DataOutputStream(clientSocket.getOutputStream());
                            input = new DataInputStream(clientSocket.getInputStream());
                        } else if (input != null) {
                            // The blocking read waits for at least one byte; -1 means the peer
                            // closed, so the streams and socket are dropped and the next pass
                            // accepts again.
                            int first = input.read();
                            if (first < 0) {
                                output = null;
                                input = null;
                                clientSocket.close();
                                clientSocket = null;
                            } else {
                                int available = input.available();
                                // One extra slot holds the byte already read, and the bytes
                                // available without blocking fill the rest.
                                char[] inData = new char[available + 1];
                                inData[0] = (char) (first & 0xFF);
                                for (int i = 1; i <= available; i++) {
                                    inData[i] = (char) (input.readByte() & 0xFF);
                                }
                                receiveBuffer.append(inData);
                            }
                        }
                        Thread.sleep(5);
                    }
                } catch (Exception error) {
                }
            }
        }, "startRead").start();

    }

    public int available() {
        try {
            return receiveBuffer.size();
        } catch (Exception error) {
            return 0;
        }
    }

    /**
     * Returns null when fewer than lenght chars are queued.
     */
    public char[] receive(int lenght) {
        try {
            char[] inData = receiveBuffer.take(lenght);
            return inData;
        } catch (Exception error) {
            return null;
        }
    }

    public boolean isConnected() {
        return this.connected;
    }

    public String getHost() {
        return this.host;
    }

    public int getPort() {
        return this.port;
    }

}
