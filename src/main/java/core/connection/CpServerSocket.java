/*
 * Opens an outbound TCP client to a remote server as soon as it is constructed. send creates the
 * data streams, writes a plain-text protocol handshake and waits for one readUTF reply. It then
 * writes a signed JSON envelope holding type, action, an empty header and the data. readMessage
 * and readJson rely on the input stream that send creates, so a read before any send returns null.
 */
package core.connection;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

import app.system.FormatUtils;
import config.AppConfig;
import core.messaging.TokenSigner;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CpServerSocket {

    private static final Logger LOG = LoggerFactory.getLogger("cpserverSocket");

    DataOutputStream output;
    DataInputStream input;
    Socket socket;

    /**
     * The connection is made here, so a bad host or port fails in the constructor. The timeout
     * bounds each later blocking read.
     */
    public CpServerSocket(String ip, int port, int timeout) throws IOException {
        socket = new Socket(ip, port);
        socket.setSoTimeout(timeout);
        socket.setKeepAlive(false);
    }

    public CpServerSocket(String ip, int port) throws IOException{
        this(ip, port, AppConfig.connectTimeout);

    }

    /**
     * Any IOException, including a read timeout, is turned into a null result rather than thrown.
     */
    public String readMessage() {
        try {
            if (this.input == null) {
                return null;
            }
            return this.input.readUTF();
        } catch (IOException ioe) {
            return null;
        }
    }

    public JSONObject readJson(){
        String rawData = readMessage();
        if(FormatUtils.isEmptyText(rawData))
            return null;
        // Empty or null input gives null. Otherwise the raw text is decoded by TokenSigner before
        // it is parsed as JSON.
        return new JSONObject(new TokenSigner().decodePackage(rawData));
    }

    public void close() throws IOException {
        try {
            socket.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each call wraps the socket in new streams. The handshake reply must arrive before the
     * envelope is written. A failure anywhere is logged and the socket is closed, but the
     * exception is not rethrown to the caller.
     */
    public void send(String type, String action, JSONObject data) throws Exception {
        try {
            this.output = new DataOutputStream(this.socket.getOutputStream());
            this.input = new DataInputStream(this.socket.getInputStream());

            // protocol handshake
            this.output.writeBytes("GET / CPSERVER/1.0\r\n");
            this.output.writeBytes("\r\n");
            this.output.flush();

            String answer = this.input.readUTF();
            LOG.info(String.format("%15s ▼ %s", FormatUtils.remoteHostOf(this.socket), answer));

            JSONObject envelope = new JSONObject();
            envelope.put("type", type);
            envelope.put("action", action);
            envelope.put("header", new JSONObject());
            envelope.put("data", data);

            String signed = new TokenSigner().sign2(envelope.toString());
            this.output.writeUTF(signed);
            this.output.flush();
            LOG.info(String.format("%15s ▲ %s", FormatUtils.remoteHostOf(this.socket), signed));
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
            this.socket.close();
        }
    }
}
