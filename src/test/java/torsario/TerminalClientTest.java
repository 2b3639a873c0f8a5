package torsario;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static support.Tcp.connect;
import static support.Tcp.read;
import static support.Tcp.send;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import org.junit.jupiter.api.Test;

class TerminalClientTest {

    @Test
    void typedOrderCodeShowsResponderText() throws Exception {
        new TerminalClient("GERTEC").prompt(null, 6550, "INFORME O PEDIDO", code -> "PEDIDO " + code + " PRONTO");

        try (Socket socket = connect(6550)) {
            InputStream in = socket.getInputStream();
            OutputStream out = socket.getOutputStream();
            assertEquals("\u0003\0\0\0", read(in, 4));
            answer(out);
            assertEquals("INFORME O PEDIDO", readScreen(in, out));

            send(out, "\u001D42");
            assertEquals("\u001E\0\0\0", read(in, 4));
            assertEquals("42", readScreen(in, out));

            send(out, "\u001D\r");
            assertEquals("\u0027\0\0\0", read(in, 4));
            answer(out);
            assertEquals("\u0033\0\u0015\0", read(in, 4));
            assertEquals("PEDIDO 42 PRONTO", read(in, 21).trim().replace("\0", ""));
        }
    }

    // A screen is a clear (0x27) then the text (0x33), each answered by the terminal
    private static String readScreen(InputStream in, OutputStream out) throws Exception {
        assertEquals("\u0027\0\0\0", read(in, 4));
        answer(out);
        assertEquals(0x33, in.read());
        in.read();
        int length = in.read();
        in.read();
        String text = read(in, length).replace("\0", "");
        answer(out);
        return text;
    }

    private static void answer(OutputStream out) throws Exception {
        send(out, "OK");
    }
}
