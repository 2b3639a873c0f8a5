package core.connection;

import config.AppConfig;
import core.messaging.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Watches the apps' socket connections: one silent for a heartbeat interval gets a heartbeat (999),
 * one silent past the idle timeout, or already closed, is closed and dropped.
 */
public class ConnectionPool extends Thread {

    private static final Logger LOG = LoggerFactory.getLogger("connection-pool");
    private static ConnectionPool running;

    public ConnectionPool() {
        synchronized (ConnectionPool.class) {
            if (running != null && running.isAlive()) {
                return;
            }
            running = this;
        }
        setDaemon(true);
        start();
    }

    @Override
    public void run() {
        while (!isInterrupted()) {
            try {
                Thread.sleep(AppConfig.heartbeatIntervalMs);
            } catch (InterruptedException e) {
                return;
            }
            long now = System.currentTimeMillis();
            for (Connection connection : AppRegistry.getConnections()) {
                try {
                    long idle = now - connection.getLastActivity();
                    if (connection.getSocket().isClosed() || idle > AppConfig.idleTimeoutMs) {
                        AppRegistry.remove(connection);
                        connection.close();
                    } else if (idle >= AppConfig.heartbeatIntervalMs) {
                        connection.send(new Response(999, "heartbeat " + connection.nextCounter()).toEncodedString());
                    }
                } catch (Exception e) {
                    LOG.warn(e.getMessage());
                    AppRegistry.remove(connection);
                }
            }
        }
    }
}
