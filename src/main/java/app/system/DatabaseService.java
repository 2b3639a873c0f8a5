package app.system;

import config.AppConfig;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * O banco local (MongoDB): no Windows é o serviço AppConfig.databaseEngine; nos outros sistemas, um mongod
 * em AppConfig.dbHost:dbPort, que start() inicia com os dados em ./data/db.
 */
public class DatabaseService {

    private static final Logger logger = LoggerFactory.getLogger("database-service");

    public static boolean isRunning() {
        if (SystemHelper.isWindows()) {
            return Boolean.TRUE.equals(SystemHelper.isServiceRunning(AppConfig.databaseEngine));
        }
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(AppConfig.dbHost, AppConfig.dbPort), AppConfig.dbTimeout);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public static synchronized void start() throws Exception {
        if (SystemHelper.isWindows()) {
            SystemHelper.startService(AppConfig.databaseEngine);
            return;
        }
        File dataDir = new File(SystemHelper.getWorkingDirectory(), "data" + File.separator + "db");
        dataDir.mkdirs();
        new ProcessBuilder("mongod", "--dbpath", dataDir.getAbsolutePath(),
                "--port", String.valueOf(AppConfig.dbPort), "--bind_ip", AppConfig.dbHost)
                .redirectErrorStream(true)
                .redirectOutput(new File(dataDir.getParentFile(), "mongod.log"))
                .start();
        logger.info("mongod iniciado na porta {}", AppConfig.dbPort);
    }
}
