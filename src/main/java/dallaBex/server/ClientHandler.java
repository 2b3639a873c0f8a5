/*
 * Serves one connected scanner over a socket with short text messages that start with "#". run
 * opens with "#ok" and then "#alwayslive", reading one reply after each, and then polls for
 * messages every 200 ms until the peer closes the stream or an I/O error occurs. handleMessage
 * answers keep-alive queries itself and passes any other message as a barcode to the shared
 * ProductLookup, writing the product's name and formatted value back. close may be called from
 * SocketServer's thread and clears running so the loop stops.
 */
package dallaBex.server;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import org.json.JSONObject;

import dallaBex.Device;

public class ClientHandler {

    /**
     * Keep-alive pairs: a received message containing the query string is answered with its reply
     * string.
     */
    public static final String LIVE_QUERY = "#live?";
    public static final String LIVE_REPLY = "#live";

    public static final String CHECK_LIVE = "#checklive";
    public static final String CHECK_LIVE_OK = "#checklive_ok";

    /**
     * OK and ALWAYS_LIVE open the session, NOT_FOUND answers a barcode with no product, and PREFIX
     * starts every barcode reply.
     */
    private static final String OK = "#ok";
    private static final String ALWAYS_LIVE = "#alwayslive";
    private static final String ALWAYS_LIVE_OK = "#alwayslive_ok";
    private static final String NOT_FOUND = "#nfound";
    private static final String PREFIX = "#";

    private final Device.ProductLookup lookup;

    /**
     * Set only by attach, which must run before run, send, receive or close.
     */
    private Socket clientSocket;
    private OutputStream out;
    private InputStream input;
    public boolean running;

    public ClientHandler(Device.ProductLookup lookup) {
        this.lookup = lookup;
        this.running = true;
    }

    public void attach(Socket socket) throws IOException {
        this.clientSocket = socket;
        // Buffered streams, so send flushes after each write to keep a reply from waiting in the
        // buffer.
        this.input = new BufferedInputStream(clientSocket.getInputStream());
        this.out = new BufferedOutputStream(clientSocket.getOutputStream());
    }

    public void close() {
        try {
            // Cleared first, so the run loop stops at its next check even when a close below
            // throws.
            running = false;

            out.close();
            input.close();
            clientSocket.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    public void handleMessage(String body) {
        if (body == null) {
            return;
        }

        System.out.println("MESSAGE: " + body);

        // Only bodies that start with "#" and contain neither "|" nor "_ok" are answered, so
        // acknowledgements such as "#alwayslive_ok" are ignored; a null body was already dropped
        // above.
        if (body.startsWith(PREFIX) && !body.contains("|") && !body.contains("_ok")) {
            // contains rather than equals, so a body such as "#live?\r\n" still matches.
            if (body.contains(LIVE_QUERY)) {
                send(LIVE_REPLY);
                return;
            }

            if (body.contains(CHECK_LIVE)) {
                send(CHECK_LIVE_OK);
                return;
            }

            // Drops the leading "#" and then every non-digit, so "#7891 000\r" becomes "7891000".
            var barcode = body.substring(1);
            barcode = barcode.replaceAll("[^0-9]", "");
            System.out.println("'" + barcode + "'");

            JSONObject obj = lookup.action(barcode);

            // A null lookup result sends "#nfound"; otherwise
            // {"name":"Milk","formatted_value":"4,99"} is sent as "#Milk|4,99".
            if (obj == null) {
                send(NOT_FOUND);
            } else {
                send(PREFIX + obj.optString("name") + "|" + obj.optString("formatted_value"));
            }
        }
    }

    /**
     * Writes with the platform default charset and no terminator; failures are printed, not
     * thrown, so callers cannot tell that a send failed.
     */
    public void send(String body) {
        try {
            System.out.println(body);

            out.write(body.getBytes());
            out.flush();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public String receive() throws IOException {
        // One read of at most 1024 bytes, so a longer message arrives across several calls.
        byte[] bytesReceived = new byte[1024];

        int len = input.read(bytesReceived);
        // read returns -1 at end of stream; that becomes null so run closes the connection.
        if (len <= 0) {
            return null;
        }

        return new String(bytesReceived).substring(0, len);
    }

    /**
     * The handshake sits outside the loop's try, so an IOException here leaves run and is printed
     * by the thread SocketServer started.
     */
    public void run() throws Exception {
        send(OK);
        handleMessage(receive());

        send(ALWAYS_LIVE);
        handleMessage(receive());

        // Each pass sleeps 200 ms and then blocks in receive; an IOException closes the
        // connection, which ends the loop through running, while other exceptions are printed and
        // polling continues.
        while (running) {
            try {
                Thread.sleep(200);

                String body = receive();
                if (body == null) {
                    close();
                    break;
                }
                handleMessage(body);
            } catch (IOException ex) {
                ex.printStackTrace();
                close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

}
