/*
 * Serves one persistent socket client on its own thread using Java data-stream framing. run opens
 * the data streams and passes each incoming readUTF string to a new Messenger until reading fails.
 * Any exception then closes the socket and fires onClosed. Outgoing messages use a different frame
 * from incoming ones: a four-byte big-endian length followed by the UTF-8 bytes.
 */
package core.connection;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import app.system.FormatUtils;
import core.messaging.Messenger;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Java2SocketConnection implements Connection, Runnable {

    private static final Logger LOG = LoggerFactory.getLogger("java2Socket");

    private Socket socket;
    private String id;
    private DataInputStream input;
    private DataOutputStream output;
    private long lastActivity;
    private int counter;
    private JSONObject message;

    /**
     * The reader thread starts inside the constructor, so input and output are only set once run
     * has begun.
     */
    public Java2SocketConnection(Socket socket, String id) {
        this.socket = socket;
        this.id = id;
        this.resetActivity();
        new Thread(this).start();
    }

    @Override
    public String getId(){
        return this.id;
    }

    @Override
    public long getLastActivity(){
        return this.lastActivity;
    }

    @Override
    public int nextCounter(){
        this.counter++;
        return this.counter;
    }

    @Override
    public void resetActivity(){
        this.lastActivity = System.currentTimeMillis();
        this.counter = 0;
    }

    @Override
    public void setMessage(JSONObject message){
        this.message = message;
    }

    @Override
    public JSONObject getMessage(){
        return this.message;
    }

    @Override
    public void run() {
        try {
            this.input = new DataInputStream(this.socket.getInputStream());
            this.output = new DataOutputStream(this.socket.getOutputStream());
            String lineLine;
            // readUTF never returns null. The loop ends through an exception, most often
            // EOFException on disconnect, which reaches the IOException branch.
            while ((lineLine = this.receive())!=null){
                LOG.info(String.format("%15s ▼ %s", FormatUtils.remoteHostOf(socket), lineLine));
                new Messenger(this, lineLine);
            }
            this.close();
        }catch (IOException ioe){
            ioe.printStackTrace();
            this.close();
        }catch (Exception e){
            e.printStackTrace();
            this.close();
        }
    }

    @Override
    public Socket getSocket(){
        return socket;
    }

    @Override
    public void close() {
        try {
            this.socket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        this.onClosed();
    }

    @Override
    public String receive() throws Exception {
        return this.readLine(0);
    }

    @Override
    public String readLine(int timeout) throws Exception {
        // The timeout is ignored. readUTF expects a two-byte length prefix followed by modified
        // UTF-8.
        return this.input.readUTF();
    }

    /**
     * A four-byte int length of the UTF-8 bytes comes first, so "ok" goes out as 00 00 00 02 then
     * the two characters.
     */
    @Override
    public void send(String text) throws Exception {
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        this.output.writeInt(data.length);
        output.write(data);
        output.flush();
        LOG.info(String.format("%15s ▲ %s", FormatUtils.remoteHostOf(this.socket), text));
    }
}
