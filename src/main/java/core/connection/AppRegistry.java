package core.connection;

import app.system.FormatUtils;
import com.sun.net.httpserver.HttpServer;
import config.AppConfig;
import core.messaging.Response;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Opens the server's API: the HTTP server on AppConfig.httpPort and the socket listener on AppConfig.port,
 * and keeps the open socket connections of the apps.
 */
public class AppRegistry {

    private static final Logger LOG = LoggerFactory.getLogger("registry");
    private static final Map<String, Connection> connections = new ConcurrentHashMap<>();

    public AppRegistry() {
        try {
            if (!"false".equalsIgnoreCase(AppConfig.useServerHttp)) {
                HttpServer server = HttpServer.create(new InetSocketAddress(AppConfig.httpPort), 0);
                server.createContext("/", exchange -> new Thread(new HttpConnection(exchange)).start());
                server.start();
                LOG.info("HTTP na porta {}", AppConfig.httpPort);
            }
            ServerSocket serverSocket = new ServerSocket(AppConfig.port);
            LOG.info("Socket na porta {}", AppConfig.port);
            new Thread(() -> listen(serverSocket), "app-registry").start();
        } catch (IOException e) {
            LOG.error(e.getMessage(), e);
        }
    }

    private void listen(ServerSocket serverSocket) {
        while (!serverSocket.isClosed()) {
            try {
                Socket socket = serverSocket.accept();
                new Thread(() -> accept(socket)).start();
            } catch (IOException e) {
                LOG.error(e.getMessage(), e);
            }
        }
    }

    // The client opens with a handshake line ("GET / CPSERVER/1.0") and an empty line
    private void accept(Socket socket) {
        try {
            String handshake = readLine(socket.getInputStream());
            readLine(socket.getInputStream());
            LOG.info(String.format("%15s ▼ %s", FormatUtils.remoteHostOf(socket), handshake));
            String id = FormatUtils.randomUuid();
            Connection connection;
            if (handshake.endsWith("/1.0") && (handshake.contains(" CPSERVER/") || handshake.contains(" ANDROID/"))) {
                connection = new LegacySocketConnection(socket, id);
            } else if (handshake.endsWith("/2.0")) {
                connection = new Java2SocketConnection(socket, id);
            } else {
                connection = new GenericSocketConnection(socket, id);
            }
            connections.put(id, connection);
            if (connection instanceof LegacySocketConnection) {
                connection.send(new Response(200, "CPServer " + AppConfig.version).toEncodedString());
            }
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1 && b != '\n') {
            line.write(b);
        }
        if (b == -1 && line.size() == 0) {
            throw new IOException("Conexão encerrada antes do cabeçalho.");
        }
        return line.toString(StandardCharsets.UTF_8).trim();
    }

    public static Collection<Connection> getConnections() {
        return connections.values();
    }

    public static Collection<Connection> all() {
        return getConnections();
    }

    public static void broadcast(Consumer<Collection<Connection>> action) {
        action.accept(getConnections());
    }

    static void remove(Connection connection) {
        connections.remove(connection.getId());
    }
}
