/*
 * TCP client for the Evo protocol. Connecting starts a reader thread that copies every incoming
 * byte into a CharQueue, and callers poll hasData and drain everything with readData. Outgoing
 * strings are framed by encodeFrame and written as one byte per char. Each successful connect
 * replaces the socket, the streams and the buffer, so connect must come before any read or send.
 */
package telviza.evo;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

class SocketClient {

    private String host;
    private int port;
    private int timeout;
    private Socket socket;
    private DataOutputStream output;
    private DataInputStream input;
    private CharQueue buffer;
    /**
     * Cleared by disconnect so the reader loop stops at its next check.
     */
    private boolean running;
    /**
     * Set true after a successful connect, and false on disconnect or when the reader sees end of
     * stream.
     */
    private boolean connected;

    public SocketClient() {
    }

    public SocketClient(String host, int port) {
        this.host = host;
        this.port = port;
        // Connect timeout in milliseconds.
        this.timeout = 3000;
    }

    public SocketClient(String host, int port, int timeOut) {
        this.host = host;
        this.port = port;
        this.timeout = timeOut;
    }

    public boolean connect() {
        return this.openSocket(host, port, timeout);
    }

    /**
     * Any failure while connecting or opening the streams returns false and leaves connected
     * false.
     */
    public boolean openSocket(String address, int port, int timeOut) {
        try {
            this.host = address;
            this.port = port;
            socket = new Socket();
            SocketAddress socketAddress = new InetSocketAddress(address, port);
            socket.connect(socketAddress, timeOut);
            buffer = new CharQueue();
            output = new DataOutputStream(socket.getOutputStream());
            input = new DataInputStream(socket.getInputStream());
            running = true;
            // The reader starts before connected is set, so data may already be buffering when
            // connect returns.
            startReader();
            connected = true;
        } catch (Exception e) {
            e.printStackTrace();
            connected = false;
            return false;
        }
        return true;
    }

    public boolean disconnect() {
        try {
            running = false;
            // Closing the socket also makes the reader's pending blocking read fail, which ends
            // that thread.
            socket.close();
            connected = false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Monta o frame: STX, tamanho, 0x00, dados, checksum XOR e ETX.
     *
     * @param command
     * @return
     */
    private String encodeFrame(char[] command) {
        String retorno = "";
        String frame = "";
        StringBuilder data = new StringBuilder();
        char[] hex = {0x00, 0x00};
        char STX = (char) Integer.valueOf("02", 16).intValue();
        char ETX = (char) Integer.valueOf("03", 16).intValue();
        // The length field is the payload char count as a single char; only its low 8 bits reach
        // the wire in sendFrame.
        hex[0] = (char) command.length;
        hex[1] = (char) Integer.valueOf("00", 16).intValue();
        frame += STX;
        frame += hex[0];
        frame += hex[1];
        for (char c : command) {
            data.append(c);
        }
        frame += data;
        // The checksum starts from the length char and XORs every later char, including the zero
        // byte and the payload, but not STX. Example: payload "A" (0x41) with length 1 gives 0x01
        // ^ 0x00 ^ 0x41 = 0x40.
        hex[0] = (char) frame.charAt(1);
        for (int i = 2; i < frame.length(); i++) {
            hex[0] ^= frame.charAt(i);
        }
        frame += hex[0];
        frame += ETX;
        return frame;
    }

    public boolean sendFrame(String data) {
        try {
            char[] comandoFormado = encodeFrame(data.toCharArray()).toCharArray();
            if (this.output == null) {
                return false;
            }
            byte[] bytes = new byte[comandoFormado.length];
            int pos = 0;
            for (char c : comandoFormado) {
                // Each char keeps only its low 8 bits, so payload chars above 0xFF are not sent
                // intact.
                bytes[pos] = (byte) ((byte) c & 0xFF);
                pos++;
            }
            this.output.write(bytes);
            this.output.flush();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    private void startReader() {
        Thread response = new Thread(() -> {
            try {
                char[] bytes;
                while (running) {
                    if (input != null) {

                        // Blocks until at least one byte arrives. A result of -1 means the peer
                        // closed, which marks the client disconnected and ends the thread.
                        int first = input.read();
                        if (first < 0) {
                            connected = false;
                            break;
                        }
                        // Then reads whatever is already available without blocking, so one append
                        // holds the first byte plus the rest of that burst.
                        int aval = input.available();
                        bytes = new char[aval + 1];
                        bytes[0] = (char) (first & 0xFF);
                        for (int i = 1; i <= aval; i++) {
                            bytes[i] = (char) ((byte) input.readByte() & 0xFF);
                        }
                        buffer.append(bytes);
                    }
                    Thread.sleep(5);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }, "startRead");
        response.start();
    }

    public int available() {
        try {
            return buffer != null ? buffer.size() : 0;
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    public boolean hasData() {
        return available() > 0;
    }

    public String readData() {
        try {
            // Takes everything buffered at this moment; bytes that arrive during the call wait for
            // the next read. When nothing is buffered the result is an empty string.
            char[] buf = buffer != null ? buffer.take(available()) : null;
            StringBuilder data = new StringBuilder();
            if (buf != null) {
                for (char c : buf) {
                    data.append(c);
                }
            }
            return data.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public boolean isConnected() {
        return connected;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

}
