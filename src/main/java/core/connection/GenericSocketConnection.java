/*
 * Serves one persistent text-line socket client on its own thread, started from the constructor.
 * run sets the read timeout and opens a line reader and a data writer. It then passes every
 * received line to a new Messenger until the stream ends, and closes the connection on end, EOF or
 * any error. Replies go out through send, which frames the text as a length, a pipe and the body,
 * and bounds the write by the configured socket timeout on a one-off executor.
 */
package core.connection;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import app.system.FormatUtils;
import config.AppConfig;
import core.messaging.Messenger;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GenericSocketConnection implements Connection, Runnable {

    private static final Logger LOG = LoggerFactory.getLogger("genericSocket");

    private final Socket socket;
    private final String id;
    private final String address;
    private BufferedReader reader;
    private DataOutputStream writer;
    private long lastActivity;
    private int counter;
    private JSONObject message;

    /**
     * Uses a new, unconnected Socket with a random UUID as its id.
     */
    public GenericSocketConnection() {
        this(new Socket(), FormatUtils.randomUuid());
    }

    public GenericSocketConnection(Socket socket, String id){
        this.socket = socket;
        this.id = id;
        this.address = FormatUtils.remoteHostOf(this.socket);
        this.resetActivity();
        // Reading starts at once on a new thread, so reader and writer only exist after run has
        // begun.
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
        // The counter counts up from 0 after each resetActivity, so the first call returns 1.
        this.counter++;
        return this.counter;
    }

    @Override
    public void resetActivity(){
        // Marks activity now and restarts the counter, so counter values are always relative to
        // the latest activity.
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
            // Applies to every readLine, so an idle client makes readLine throw once this many
            // milliseconds pass. That lands in the general catch and closes the connection.
            this.socket.setSoTimeout(AppConfig.socketTimeout);
            this.reader = new BufferedReader(new InputStreamReader(this.socket.getInputStream()));
            this.writer = new DataOutputStream(this.socket.getOutputStream());
            String lineLine;
            // readLine returns null at end of stream, which ends the loop and leads to a normal
            // close.
            while ((lineLine = this.receive())!=null){
                LOG.info(String.format("%15s ▼ %s", this.address, lineLine));
                new Messenger(this, lineLine);
            }
            this.close();
        }catch (EOFException eofe){
            LOG.info(String.format("%15s conexão finalizada pelo cliente", this.address));
            try{
                this.close();
            }catch (Exception e2){
            }
        }catch (Exception e3){
            LOG.error(e3.getMessage(), e3);
            try{
                this.close();
            }catch (Exception e4){
            }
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
        // The timeout argument is ignored. The socket's own SO_TIMEOUT governs blocking here.
        return this.reader.readLine();
    }

    @Override
    public void send(String text) throws Exception {
        // The write runs on its own executor so the caller waits at most socketTimeout ms. A
        // timeout or failure is only logged, and the outgoing line is logged even then.
        ExecutorService service = Executors.newSingleThreadExecutor();
        Future<?> future = service.submit(() ->{
            try {
                // The frame is the character count, a pipe, then the text, so "hello" goes out as
                // 5|hello in UTF-8.
                writer.write((text.length() + "|" + text).getBytes(StandardCharsets.UTF_8));
                writer.flush();
            } catch (IOException ioException){
                LOG.error(ioException.getMessage(), ioException);
            }
        });
        try {
            future.get(AppConfig.socketTimeout, TimeUnit.MILLISECONDS);
        } catch (Exception e){
            LOG.warn(e.getMessage(), e);
        } finally {
            service.shutdown();
        }
        LOG.info(String.format("%15s ▲ %s", this.address, text));
    }
}
