/*
 * Wraps a Google Cloud Storage client as a lazily built, process-wide singleton. The first
 * getInstance call fetches a service-account key over HTTP through ApiClient and builds the
 * Storage service from it; later calls reuse that object. Uploads stream a local file to a named
 * object with a random download token in its metadata, and getLatestBlob finds the most recently
 * updated object under a prefix. Both uploadFile and getLatestBlob set the bucket field to a fixed
 * name before use, so neither reads the project id stored at initialization.
 */
package core.cloud;

import com.google.auth.oauth2.GoogleCredentials;
import com.google.cloud.WriteChannel;
import com.google.cloud.storage.Blob;
import com.google.cloud.storage.BlobId;
import com.google.cloud.storage.BlobInfo;
import com.google.cloud.storage.Bucket;
import com.google.cloud.storage.Storage;
import com.google.cloud.storage.StorageOptions;
import com.google.gson.JsonObject;

import app.system.ApiClient;
import app.system.FormatUtils;
import app.system.JsonUtils;
import exceptions.ValidationException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.nio.channels.FileChannel;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CloudStorage {

    private static final Logger log = LoggerFactory.getLogger("storage");
    private static CloudStorage instance;
    private Storage storage;
    private String bucketName;

    /**
     * Synchronized so that concurrent first calls build only one instance. When init fails it
     * returns null and instance stays null, so this call throws ValidationException and the next
     * call retries the whole credential fetch.
     */
    public static synchronized CloudStorage getInstance() throws Exception {
        if (instance == null) {
            instance = new CloudStorage().init();
        }
        if (FormatUtils.isNull(instance)) {
            throw new ValidationException("Erro ao iniciar storage");
        }
        return instance;
    }

    public static void upload(Path path, String storageName, String mediaType) throws Exception {
        CloudStorage.getInstance().uploadFile(path, storageName, mediaType);
    }

    /**
     * Returns itself on success and null on any failure, after logging it; getInstance relies on
     * that null to report the error.
     */
    public CloudStorage init() {
        try {
            log.info("Iniciando storage");
            loadCredentials("integrations/credentials/firebase-pos");
            return this;
        } catch (Exception e) {
            log.error("Erro ao iniciar storage", e);
        }
        return null;
    }

    public void loadCredentials(String url) throws Exception {
        HttpURLConnection conn = ApiClient.openConnection(url, "GET");
        // Any status other than 200 throws with the error body read from the connection.
        if (conn.getResponseCode() == 200) {
            JsonObject credentials = FormatUtils.parseJsonObject(ApiClient.readStream(conn.getInputStream()));
            if (FormatUtils.isNull(credentials)) {
                throw new Exception("Error get return credentials");
            }
            initFromCredentials(credentials);
        } else {
            throw new Exception(ApiClient.readError(conn));
        }
    }

    public void initFromCredentials(JsonObject credentials) throws IOException {
        // The entire parsed credentials object is re-serialized and handed to GoogleCredentials as
        // the service-account JSON, not only selected key fields.
        bucketName = JsonUtils.getString(credentials, "project_id");
        // the key JSON arrives with doubled backslashes
        GoogleCredentials googleCredentials = GoogleCredentials.fromStream(new ByteArrayInputStream(credentials.toString().replace("\\\\", "\\").getBytes()));
        storage = StorageOptions
                .newBuilder()
                .setCredentials(googleCredentials)
                .build()
                .getService();
    }

    public void uploadFile(Path file, String objectName, String mediaType) throws ValidationException {
        bucketName = "app-bucket.example";
        BlobId blobId = BlobId.of(bucketName, objectName);
        String downloadToken = FormatUtils.randomUuid();
        BlobInfo blobInfo = BlobInfo.newBuilder(blobId)
                .setContentType(mediaType)
                .setMetadata(Map.of("firebaseStorageDownloadTokens", downloadToken))
                .build();
        // Closing the WriteChannel at the end of the try block is what completes the upload, so
        // both channels are managed by try-with-resources.
        try (WriteChannel writer = storage.writer(blobInfo);
             FileChannel fileChannel = FileChannel.open(file, StandardOpenOption.READ)) {
            writer.setChunkSize(1024 * 1024); // 1 MB
            long fileSize = fileChannel.size();
            long position = 0;
            // transferTo may move fewer bytes than requested, so position advances by what was
            // actually written until it reaches the size. For example, if the first call on a
            // 2,500,000-byte file moves 1,048,576 bytes, the next call starts there with 1,451,424
            // left. An empty file skips the loop.
            while (position < fileSize) {
                position += fileChannel.transferTo(position, fileSize - position, writer);
            }
        } catch (Exception e) {
            log.warn(e.getMessage(), e);
            throw new ValidationException("Erro ao fazer upload do arquivo grande");
        }
    }

    public static Date getLastUpdated(String prefix) throws Exception {
        Blob latestBlob = getInstance().getLatestBlob(prefix);
        if (FormatUtils.isNull(latestBlob)) {
            return null;
        }
        // getUpdateTime is epoch milliseconds, which Date takes directly.
        return new Date(latestBlob.getUpdateTime());
    }

    public Blob getLatestBlob(String prefix) {
        bucketName = "app-bucket.example";
        Bucket bucket = storage.get(bucketName);
        List<Blob> list = new ArrayList<>();
        // iterateAll follows every result page, so the whole prefix listing is held in memory
        // before the maximum is taken; no match yields null.
        bucket.list(Storage.BlobListOption.prefix(prefix)).iterateAll().forEach(list::add);
        return list.stream().max(Comparator.comparing(BlobInfo::getUpdateTime)).orElse(null);
    }

}
