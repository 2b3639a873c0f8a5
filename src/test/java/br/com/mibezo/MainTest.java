package br.com.mibezo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class MainTest {

    @Test
    void testPageReachesTheNetworkPrinterWithItsEscPosCodes() throws Exception {
        try (ServerSocket server = new ServerSocket(0)) {
            server.setSoTimeout(10000);
            Main.main(new String[] {"127.0.0.1:" + server.getLocalPort()});
            String page;
            try (Socket printer = server.accept()) {
                printer.setSoTimeout(10000);
                page = new String(printer.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
            }

            assertTrue(page.startsWith("\u001B@"), "inicializa a impressora");
            assertTrue(page.contains("\u001B! " + "-".repeat(24) + "\u001B!\u0000"), "negrito grande");
            assertTrue(page.contains("\u001BM\u0001" + "-".repeat(64) + "\u001BM\u0000"), "fonte 1");
            assertTrue(page.contains("\u001D!\u0011\u001BM\u0000" + "-".repeat(24)), "tamanho 2");
            assertTrue(page.contains("\u001D!\"\u001BM\u0001" + "-".repeat(20)), "tamanho 3");
            assertTrue(page.contains("\n\n\n\n\n\u001B3F\n\n\n\u001DV\u0001"), "salta 5 linhas e corta");
            assertEquals(17, page.split("-+").length - 1, "todas as linhas da página");
            assertTrue(page.endsWith("\u001B@"));
        }
    }
}
