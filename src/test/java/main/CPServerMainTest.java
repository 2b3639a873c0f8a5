package main;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import config.AppConfig;
import core.connection.CpServerSocket;
import support.Server;

/** The server started as the README does, signed in: it answers on its HTTP port and on its socket port. */
class CPServerMainTest {

    @BeforeAll
    static void start() throws Exception {
        Server.start();
    }

    @Test
    void answersPingAfterSignInOverHttp() throws Exception {
        Server.Reply reply = Server.call("GET", "ping", new JSONObject().put("internal", true));
        assertEquals(200, reply.status());
        assertEquals("SERVER", reply.body().getString("mode"));
        assertEquals("Loja Demo", reply.body().getString("company_name"));
    }

    @Test
    void answersPingOverTheSocketApi() throws Exception {
        try (Socket socket = new Socket("127.0.0.1", AppConfig.port)) {
            OutputStream out = socket.getOutputStream();
            out.write("GET / GENERIC/1.0\r\n\r\n".getBytes(StandardCharsets.UTF_8));
            out.write((new JSONObject().put("type", "ping").put("action", "get").put("data", new JSONObject()) + "\n")
                    .getBytes(StandardCharsets.UTF_8));
            out.flush();
            // the reply is "<length>|<json>"
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            StringBuilder length = new StringBuilder();
            for (int c = in.read(); c != '|'; c = in.read()) {
                length.append((char) c);
            }
            char[] reply = new char[Integer.parseInt(length.toString())];
            for (int read = 0; read < reply.length; ) {
                read += in.read(reply, read, reply.length - read);
            }
            JSONObject json = new JSONObject(new String(reply));
            assertEquals(200, json.getInt("status"));
            assertEquals("SERVER", json.getJSONObject("data").getString("mode"));
        }
    }

    @Test
    void answersTheSignedDialectOfCpServerSocket() throws Exception {
        CpServerSocket socket = new CpServerSocket("127.0.0.1", AppConfig.port, 10000);
        try {
            socket.send("ping", "get", new JSONObject());
            JSONObject reply = socket.readJson();
            assertEquals(200, reply.getInt("status"));
            assertEquals("SERVER", reply.getJSONObject("data").getString("mode"));
        } finally {
            socket.close();
        }
    }
}
