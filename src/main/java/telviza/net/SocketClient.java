/*
 * TCP client that sends framed commands and collects raw replies. connect opens the socket and
 * starts a background thread that polls the input every 5 ms and appends each byte, as a char in
 * 0–255, to a CharBuffer; receive drains that buffer from the caller's thread. send wraps its text
 * with buildFrame and writes the low byte of each char. connect must come before send or receive,
 * and close stops the reader.
 */
package telviza.net;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

class SocketClient {

    private Socket socket;
    private String host;
    private int port;
    private int timeout;
    private DataOutputStream output;
    private DataInputStream input;
    private CharBuffer receiveBuffer;
    /**
     * Loop flag for the reader thread; clearing it in close ends the loop after its current pass.
     */
    private boolean reading;
    private boolean connected;

    public SocketClient() {
    }

    public SocketClient(String host, int port) {
        this.host = host;
        this.port = port;
        // Default connect timeout, in milliseconds as Socket.connect takes it.
        this.timeout = 3000;
    }

    public SocketClient(String host, int port, int timeout) {
        this.host = host;
        this.port = port;
        this.timeout = timeout;
    }

    public boolean connect() {
        return connect(host, port, timeout);
    }

    /**
     * The buffer and streams are created only after the socket connects, so a failed attempt
     * leaves the previous ones; any error prints its trace and returns false.
     */
    public boolean connect(String host, int port, int timeout) {
        try {
            this.host = host;
            this.port = port;
            socket = new Socket();
            InetSocketAddress endPoint = new InetSocketAddress(host, port);
            socket.connect(endPoint, timeout);
            receiveBuffer = new CharBuffer();
            output = new DataOutputStream(socket.getOutputStream());
            input = new DataInputStream(socket.getInputStream());
            reading = true;
            startReader();
            connected = true;
            return true;

        } catch (Exception error) {
            error.printStackTrace();
            connected = false;
            return false;
        }
    }

    public boolean close() {
        try {
            reading = false;
            socket.close();
            connected = false;
            return true;
        } catch (Exception error) {
            error.printStackTrace();
            return false;
        }
    }

    /**
     * Frame layout: STX (2), length, 0, payload chars, XOR check, ETX (3). The check XORs every
     * char from the length through the payload, so "AB" gives 2^0^0x41^0x42 = 0x01 and the frame
     * 02 02 00 41 42 01 03.
     */
    private String buildFrame(char[] commandData) {
        String outData = "";
        String inData = "";
        StringBuilder outBuffer = new StringBuilder();
        char[] header = {0, 0};
        char STX = (char) (Integer.valueOf("2", 16).intValue());
        char ETX = (char) (Integer.valueOf("3", 16).intValue());
        // The length is kept as a char, but send writes only its low byte, so the receiver sees
        // the length modulo 256.
        header[0] = (char) commandData.length;
        header[1] = (char) Integer.valueOf("0", 16).intValue();

        outData += STX;
        outData += header[0];
        outData += header[1];
        for (char c : commandData) {
            outBuffer.append(c);
        }
        outData += outBuffer;

        char crc = outData.charAt(1);
        for (int i = 2; i < outData.length(); i++) {
            crc ^= outData.charAt(i);
        }
        outData += crc;

        outData += ETX;
        return outData;
    }

    /**
     * Returns false without writing when connect has not opened a stream; exceptions also give
     * false.
     */
    public boolean send(String commandData) {
        boolean wasSended;
        byte[] outdata;
        char[] outCharData;

        try {
            outCharData = buildFrame(commandData.toCharArray()).toCharArray();
            if (this.output == null) {
                wasSended = false;
            } else {
                outdata = new byte[outCharData.length];

                int i = 0;
                for (char c : outCharData) {
                    outdata[i++] = (byte) (c & 0xFF);
                }

                this.output.write(outdata);
                this.output.flush();
                wasSended = true;
            }
        } catch (Exception error) {
            error.printStackTrace();
            wasSended = false;
        }

        return wasSended;
    }

    private void startReader() {
        new Thread(() -> {
            try {
                while (reading) {
                    if (input != null) {
                        // available() counts only bytes readable without blocking, so the loop
                        // never waits on a read and instead sleeps 5 ms between polls.
                        int available = input.available();
                        if (available > 0) {
                            char[] inData = new char[available];
                            for (int i = 0; i < available; i++) {
                                inData[i] = (char) (input.readByte() & 0xFF);
                            }
                            receiveBuffer.append(inData);
                        }
                    }
                    Thread.sleep(5);
                }
            } catch (Exception error) {
                error.printStackTrace();
            }
        }, "startRead").start();

    }

    public int available() {
        try {
            return receiveBuffer != null ? receiveBuffer.size() : 0;
        } catch (Exception error) {
            error.printStackTrace();
            return 0;
        }
    }

    public boolean hasData() {
        return this.available() > 0;
    }

    /**
     * Takes everything counted by available() at that moment; bytes arriving during the call stay
     * for the next receive. Returns an empty string before connect and null on error.
     */
    public String receive() {
        String data;
        try {
            char[] inData = receiveBuffer != null ? receiveBuffer.take(available()) : null;
            StringBuilder outBuffer = new StringBuilder();
            if (inData != null) {
                for (char c : inData) {
                    outBuffer.append(c);
                }
            }
            data = outBuffer.toString();
        } catch (Exception error) {
            error.printStackTrace();
            data = null;
        }
        return data;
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
