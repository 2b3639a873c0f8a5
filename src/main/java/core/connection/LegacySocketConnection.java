package core.connection;

import java.io.DataOutputStream;
import java.net.Socket;

import app.system.FormatUtils;
import core.messaging.TokenSigner;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The signed dialect of the first clients ("GET / CPSERVER/1.0", "GET / ANDROID/1.0"): packets are readUTF strings
 * as in Java2SocketConnection, and the replies writeUTF strings signed by TokenSigner (CpServerSocket and
 * SaleNumberThread speak it).
 */
public class LegacySocketConnection extends Java2SocketConnection {

    private static final Logger LOG = LoggerFactory.getLogger("legacySocket");

    private DataOutputStream output;

    public LegacySocketConnection(Socket socket, String id) {
        super(socket, id);
    }

    @Override
    public synchronized void send(String text) throws Exception {
        if (this.output == null) {
            this.output = new DataOutputStream(getSocket().getOutputStream());
        }
        this.output.writeUTF(new TokenSigner().sign2(text));
        this.output.flush();
        LOG.info(String.format("%15s ▲ %s", FormatUtils.remoteHostOf(getSocket()), text));
    }
}
