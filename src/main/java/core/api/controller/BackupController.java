package core.api.controller;

import app.system.SystemHelper;
import com.mongodb.client.MongoDatabase;
import core.cloud.CloudStorage;
import core.config.model.Terminal;
import core.maintenance.DatabaseConnection;
import exceptions.ValidationException;

import java.io.BufferedWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.bson.Document;

/**
 * Exportação do banco de dados local para o storage da nuvem (suporte)
 */
public class BackupController {

    /**
     * Exporta as coleções (todas, ou as informadas quando não é completa) em JSON, uma linha por documento,
     * compacta e envia ao storage.
     *
     * @return nome do arquivo no storage
     */
    public static String exportDatabase(Terminal terminal, boolean completeDatabase, List<String> collections) throws Exception {
        MongoDatabase database = new DatabaseConnection().getDefaultDatabase();
        List<String> names = completeDatabase || collections == null
                ? database.listCollectionNames().into(new ArrayList<>())
                : collections;

        Path directory = Files.createTempDirectory("backup");
        Path zipFile = Files.createTempFile("backup", ".zip");
        try {
            for (String name : names) {
                try (BufferedWriter writer = Files.newBufferedWriter(directory.resolve(name + ".json"))) {
                    for (Document document : database.getCollection(name).find()) {
                        writer.write(document.toJson());
                        writer.newLine();
                    }
                }
            }
            if (!SystemHelper.zipDirectory(directory, zipFile)) {
                throw new ValidationException("Erro ao compactar o banco de dados.");
            }
            String storageName = String.format("backups/%s/%d.zip", terminal.getUuid(), System.currentTimeMillis());
            CloudStorage.upload(zipFile, storageName, "application/zip");
            return storageName;
        } finally {
            SystemHelper.deleteRecursively(directory.toString());
            Files.deleteIfExists(zipFile);
        }
    }
}
