package core.maintenance;

import com.mongodb.MongoClient;
import com.mongodb.MongoClientOptions;
import com.mongodb.ServerAddress;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;

import config.AppConfig;

import org.bson.Document;

// Conexao com o MongoDB do servidor (server.ini DB_HOST, DB_PORT, DATABASE, DB_TIMEOUT): um cliente compartilhado
public class DatabaseConnection {

    private static MongoClient client;
    private static String clientAddress;

    private static synchronized MongoClient getClient() {
        String address = AppConfig.dbHost + ":" + AppConfig.dbPort;
        if (client == null || !address.equals(clientAddress)) {
            if (client != null) {
                client.close();
            }
            MongoClientOptions options = MongoClientOptions.builder()
                    .serverSelectionTimeout(AppConfig.dbTimeout)
                    .connectTimeout(AppConfig.dbTimeout)
                    .build();
            client = new MongoClient(new ServerAddress(AppConfig.dbHost, AppConfig.dbPort), options);
            clientAddress = address;
        }
        return client;
    }

    public MongoDatabase getDefaultDatabase() {
        return getClient().getDatabase(AppConfig.database);
    }

    public MongoCollection<Document> getCollection2(String name) {
        return getDefaultDatabase().getCollection(name);
    }
}
