package telviza;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/** The test is the turnstile: it listens on 127.0.0.1 and the driver connects to it, as to the device. */
class TurnstileTest {

    private static byte[] frame(String data) {
        byte[] frame = new byte[data.length() + 5];
        frame[0] = 2;
        frame[1] = (byte) data.length();
        byte check = frame[1];
        for (int i = 0; i < data.length(); i++) {
            frame[i + 3] = (byte) data.charAt(i);
            check ^= frame[i + 3];
        }
        frame[frame.length - 2] = check;
        frame[frame.length - 1] = 3;
        return frame;
    }

    private static byte[] access(String card) {
        return frame("01+REON+000+0]" + card + "]10/12/2026 12:00:00]1]0]");
    }

    private static String request(Socket turnstile, String card) throws Exception {
        OutputStream out = turnstile.getOutputStream();
        out.write(access(card));
        out.flush();
        return answer(turnstile);
    }

    private static String answer(Socket turnstile) throws Exception {
        DataInputStream in = new DataInputStream(turnstile.getInputStream());
        byte[] header = new byte[3];
        in.readFully(header);
        byte[] body = new byte[(header[1] & 0xFF) + 2];
        in.readFully(body);
        return new String(body, 0, body.length - 2, StandardCharsets.ISO_8859_1);
    }

    private static void assertAccess(String vendor, String allowed, String denied) throws Exception {
        try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            TurnstileDriver driver = TurnstileVendor.create(vendor);
            driver.setErrorListener((message, error) -> error.printStackTrace());
            driver.setMessageListener(System.out::println);
            driver.start2("127.0.0.1", listener.getLocalPort(), false);
            driver.setAccessChecker("5501"::equals);

            // cards of 4, 7 and 9 digits: frame lengths whose byte reads as "+", "." and "0"
            try (Socket turnstile = listener.accept()) {
                turnstile.setSoTimeout(5000);
                assertEquals(allowed, request(turnstile, "5501"));
                assertEquals(denied, request(turnstile, "0001234"));
                assertEquals(denied, request(turnstile, "000000777"));

                // two requests read at once, then one that arrives in two parts: each gets its answer
                OutputStream out = turnstile.getOutputStream();
                out.write(access("5501"));
                out.write(access("0001234"));
                out.flush();
                assertEquals(allowed, answer(turnstile));
                assertEquals(denied, answer(turnstile));
                byte[] split = access("5501");
                out.write(split, 0, 10);
                out.flush();
                Thread.sleep(500);
                out.write(split, 10, split.length - 10);
                out.flush();
                assertEquals(allowed, answer(turnstile));
            }
        }
    }

    @Test
    void henryAllowsOpenCardAndDeniesOther() throws Exception {
        assertAccess("HENRY", "01+REON+000+6]7]Acesso liberado}Volte Sempre]",
                "01+REON+000+30]5]Acesso Negado}Valide no Caixa]");
    }

    @Test
    void evoAllowsOpenCardAndDeniesOther() throws Exception {
        assertAccess("EVO", "01+REON+00+1]5]Acesso liberado]", "01+REON+00+30]5]Acesso Negado]");
    }
}
