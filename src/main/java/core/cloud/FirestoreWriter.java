/*
 * Writes JSON documents to Cloud Firestore through a named Firebase app. initFromCredentialsUrl
 * (or loadCredentials) must run first: it downloads a service-account key, builds the app options,
 * registers or reuses the app, and optionally picks a default collection. The write methods then
 * turn JSON text into a map and replace the target document.
 */
package core.cloud;

import com.google.auth.oauth2.GoogleCredentials;
import com.google.cloud.firestore.CollectionReference;
import com.google.cloud.firestore.DocumentReference;
import com.google.common.reflect.TypeToken;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.cloud.FirestoreClient;
import com.google.gson.JsonObject;

import app.system.ApiClient;
import app.system.FormatUtils;
import app.system.JsonUtils;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

public class FirestoreWriter {

    private FirebaseOptions options;
    private FirebaseApp mApp;
    private CollectionReference mCollection;
    /**
     * Doubles as the FirebaseApp name, so writers built with the same name share one app.
     */
    private final String keyFileName;
    /**
     * Gson uses this type to read JSON into a HashMap of plain values; numbers come back as
     * Double, so 5 is stored as 5.0.
     */
    private final Type mapType = new TypeToken<HashMap<String, Object>>() {
    }.getType();

    public FirestoreWriter(String keyFileName) {
        this.keyFileName = keyFileName;
    }

    public void loadCredentials(String url) throws Exception {
        initFromCredentialsUrl(url, null);
    }

    public void initFromCredentialsUrl(String url, String databaseName) throws Exception {
        HttpURLConnection conn = ApiClient.openConnection(url, "GET");
        if (conn.getResponseCode() == 200) {
            JsonObject credentials = FormatUtils.parseJsonObject(ApiClient.readStream(conn.getInputStream()));
            if (credentials != null) {
                String projectId = JsonUtils.getString(credentials, "project_id");
                String databaseUrl = JsonUtils.getString(credentials, "url");
                if (FormatUtils.isEmptyText(databaseUrl)) {
                    databaseUrl = "https://" + projectId + ".firebaseio.com/";
                }
                // the key JSON arrives with doubled backslashes
                options = FirebaseOptions.builder().setCredentials(GoogleCredentials.fromStream(new ByteArrayInputStream(credentials.toString().replace("\\\\", "\\").getBytes()))).setDatabaseUrl(databaseUrl).build();
            } else {
                throw new Exception("Error get return credentials");
            }
            initApp();
            // An explicit databaseName wins, otherwise the key's database entry is used. With
            // neither, the default collection stays unset, and writeToDefaultCollection requires
            // it.
            if (FormatUtils.isEmptyText(databaseName)) {
                databaseName = JsonUtils.getString(credentials, "database");
            }
            if (!FormatUtils.isEmptyText(databaseName)) {
                mCollection = getCollection(databaseName);
            }
        } else {
            throw new Exception(ApiClient.readError(conn));
        }
    }

    /**
     * initializeApp throws when an app with this name is already registered. The catch then reuses
     * that existing app, which keeps its original options rather than the new ones.
     */
    public void initApp() {
        try {
            mApp = FirebaseApp.initializeApp(options, this.keyFileName);
        } catch (Exception e1) {
            mApp = FirebaseApp.getInstance(keyFileName);
        }
    }

    public CollectionReference getCollection(String collectionName) {
        return FirestoreClient.getFirestore(mApp).collection(collectionName);
    }

    protected void setDocument(CollectionReference collectionReference, String docId, String data) {
        Map<String, Object> map = JsonUtils.gson.fromJson(data, mapType);
        DocumentReference docRef = collectionReference.document(docId);
        // set replaces the whole document and returns a future that is not awaited, so the method
        // returns before the write completes and write errors do not reach the caller.
        docRef.set(map);
    }

    /**
     * Resolves the collection by name on each call, unlike writeToDefaultCollection, which uses
     * the one chosen at initialization.
     */
    public void writeDocument(String collectionName, String docId, String data) {
        CollectionReference collectionReference = getCollection(collectionName);
        setDocument(collectionReference, docId, data);
    }

    public void writeToDefaultCollection(String docId, String data) {
        setDocument(mCollection, docId, data);
    }

}
