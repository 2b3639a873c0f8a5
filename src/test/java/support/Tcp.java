package support;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/** Client side of the device sockets the tests talk to on 127.0.0.1. */
public final class Tcp {

    private Tcp() {
    }

    /** Connects to a server that another thread is still starting. */
    public static Socket connect(int port) throws Exception {
        for (int i = 0; ; i++) {
            try {
                return new Socket("127.0.0.1", port);
            } catch (Exception e) {
                if (i > 50) throw e;
                Thread.sleep(100);
            }
        }
    }

    /** Sends one message and gives the peer time to read it alone, as a device would. */
    public static void send(OutputStream out, String text) throws Exception {
        out.write(text.getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
        Thread.sleep(300);
    }

    public static String read(InputStream in, int length) throws Exception {
        return new String(in.readNBytes(length), StandardCharsets.ISO_8859_1);
    }
}
