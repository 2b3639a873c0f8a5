package core.connection;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

import app.system.FormatUtils;
import core.messaging.Messenger;
import core.messaging.TokenSigner;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The signed dialect of the first clients ("GET / CPSERVER/1.0", "GET / ANDROID/1.0"): each packet is a
 * writeUTF string signed by TokenSigner, both ways (CpServerSocket and SaleNumberThread speak it).
 */
public class LegacySocketConnection implements Connection, Runnable {

    private static final Logger LOG = LoggerFactory.getLogger("legacySocket");

    private final Socket socket;
    private final String id;
    private final DataInputStream input;
    private final DataOutputStream output;
    private long lastActivity;
    private int counter;
    private JSONObject message;

    public LegacySocketConnection(Socket socket, String id) throws IOException {
        this.socket = socket;
        this.id = id;
        this.input = new DataInputStream(socket.getInputStream());
        this.output = new DataOutputStream(socket.getOutputStream());
        this.resetActivity();
        new Thread(this).start();
    }

    @Override
    public String getId() {
        return this.id;
    }

    @Override
    public long getLastActivity() {
        return this.lastActivity;
    }

    @Override
    public int nextCounter() {
        this.counter++;
        return this.counter;
    }

    @Override
    public void resetActivity() {
        this.lastActivity = System.currentTimeMillis();
        this.counter = 0;
    }

    @Override
    public void setMessage(JSONObject message) {
        this.message = message;
    }

    @Override
    public JSONObject getMessage() {
        return this.message;
    }

    @Override
    public void run() {
        try {
            String packet;
            while ((packet = this.receive()) != null) {
                LOG.info(String.format("%15s ▼ %s", FormatUtils.remoteHostOf(socket), packet));
                new Messenger(this, packet);
            }
        } catch (Exception e) {
            LOG.info(String.format("%15s conexão finalizada: %s", FormatUtils.remoteHostOf(socket), e.getMessage()));
        }
        this.close();
    }

    @Override
    public Socket getSocket() {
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
        return this.input.readUTF();
    }

    @Override
    public synchronized void send(String text) throws Exception {
        this.output.writeUTF(new TokenSigner().sign2(text));
        this.output.flush();
        LOG.info(String.format("%15s ▲ %s", FormatUtils.remoteHostOf(this.socket), text));
    }
}
