/*
 * Wraps a Firebase Realtime Database connection rooted at one path. Initialization fetches a
 * service-account key over HTTP, builds options with a database URL, registers or reuses a named
 * app, then points the shared reference at a root path. Every write, removal and listener works
 * relative to that reference, so setRootPath (directly or through initialization) must run first;
 * the exception is setValueAtPath, which takes its own root. Writes are fire-and-forget, and
 * listener callbacks receive org.json objects, mostly on freshly started threads.
 */
package core.cloud;

import com.google.auth.oauth2.GoogleCredentials;
import com.google.common.reflect.TypeToken;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.JsonObject;

import app.system.ApiClient;
import app.system.FormatUtils;
import app.system.JsonUtils;
import functional.JsonConsumer;
import functional.KeyValueConsumer;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RealtimeDatabase {

    private static final Logger log = LoggerFactory.getLogger("firebase");

    private FirebaseOptions options;
    private FirebaseApp mApp;
    /**
     * Set only by setRootPath; every relative operation dereferences it.
     */
    private DatabaseReference reference;
    private String currentPath;
    private String keyFileName;
    /**
     * Gson type for turning JSON text into the plain map the database client accepts; numbers
     * arrive as Double.
     */
    private Type mapType = new TypeToken<HashMap<String, Object>>() {
    }.getType();

    public RealtimeDatabase(String credentialsKeyFileName) {
        this.keyFileName = credentialsKeyFileName;
    }

    public void loadCredentials(String url) throws Exception {
        initFromCredentialsUrl(url, (String) null);
    }

    public void initFromCredentialsUrl(String url, String databaseName) throws Exception {
        HttpURLConnection conn = ApiClient.openConnection(url, "GET");
        // Non-200 responses throw with the server's error body, and a body that does not parse to
        // an object throws a generic exception.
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
            // If neither the argument nor the key's database entry supplies a root path, reference
            // stays unset.
            if (FormatUtils.isEmptyText(databaseName)) {
                databaseName = JsonUtils.getString(credentials, "database");
            }
            if (!FormatUtils.isEmptyText(databaseName)) {
                setRootPath(databaseName);
            }
        } else {
            throw new Exception(ApiClient.readError(conn));
        }
    }

    public void initApp() {
        try {
            // A second initializeApp with an already registered name throws, so the catch falls
            // back to the existing app of that name, which keeps its original options.
            mApp = FirebaseApp.initializeApp(options, keyFileName);
        } catch (Exception e1) {
            mApp = FirebaseApp.getInstance(keyFileName);
        }
    }

    public void setRootPath(String rootPath) {
        reference = FirebaseDatabase.getInstance(mApp).getReference(rootPath);
        currentPath = rootPath;
    }

    /**
     * Joins path and key with a slash, so path orders and key 42 write to orders/42 under the
     * root, replacing whatever was there. The async result is not awaited.
     */
    public void setValue(String path, String childKey, String jsonStr) {
        Map<String, Object> map = JsonUtils.gson.fromJson(jsonStr, mapType);
        reference.child(path + "/" + childKey).setValueAsync(map);
    }

    /**
     * Builds a fresh reference from rootPath instead of using the stored one, leaving the current
     * root untouched.
     */
    public void setValueAtPath(String rootPath, String path, String childKey, String jsonStr) {
        Map<String, Object> map = JsonUtils.gson.fromJson(jsonStr, mapType);
        FirebaseDatabase.getInstance(mApp).getReference(rootPath).child(path + "/" + childKey).setValueAsync(map);
    }

    public String pushValue(String path, JSONObject json) {
        Map<String, Object> map = JsonUtils.gson.fromJson(json.toString(), mapType);
        // push generates a unique, time-ordered child key locally, so the key can be returned at
        // once while the write is still pending.
        DatabaseReference ref = reference.child(path).push();
        ref.setValueAsync(map);
        return ref.getKey();
    }

    public void removeChildValue(String path, String childKey) {
        reference.child(path + "/" + childKey).removeValueAsync();
    }

    public void removeValue(String path) {
        reference.child(path).removeValueAsync();
    }

    /**
     * onChildAdded fires once for each existing child and then for each new one, so the callback
     * first sees the current contents. Removals and moves are only logged and never reach
     * onChange.
     */
    public void addChildListener(KeyValueConsumer<String, JSONObject> onChange) {
        reference.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String previousChildName) {
                try {
                    log.info("onChildAdded: {}", dataSnapshot);
                    Object obj = dataSnapshot.getValue();
                    if (FormatUtils.isNull(obj)) {
                        return;
                    }
                    // Gson serializes the snapshot value to text for org.json. A non-object child
                    // value makes the JSONObject constructor throw, which the catch only prints.
                    JSONObject json = new JSONObject(JsonUtils.gson.toJson(obj));
                    // A new thread per event keeps a slow callback off the database event thread.
                    // As a result, callbacks for successive events may run concurrently and out of
                    // order.
                    Thread t = new Thread(() -> {
                        onChange.accept(dataSnapshot.getKey(), json);
                    });
                    t.start();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String previousChildName) {
                try {
                    log.info("onChildChanged: \"{}\" {}", previousChildName, dataSnapshot);
                    Object obj = dataSnapshot.getValue();
                    if (FormatUtils.isNull(obj)) {
                        return;
                    }
                    JSONObject json = new JSONObject(JsonUtils.gson.toJson(obj));
                    Thread t = new Thread(() -> {
                        onChange.accept(dataSnapshot.getKey(), json);
                    });
                    t.start();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {
                log.warn("onChildRemoved: " + dataSnapshot);
            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String previousChildName) {
                log.warn("onChildMoved: {}", previousChildName);
            }

            @Override
            public void onCancelled(DatabaseError error) {
                log.warn("The read failed: " + error.getCode());
            }
        });
    }

    /**
     * The value listener fires with the current data and again on every change under key.
     */
    public void addValueListener(String key, JsonConsumer<JSONObject> onChange) {
        reference.child(key).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                try {
                    Object value = dataSnapshot.getValue();
                    if (FormatUtils.isNull(value)) {
                        // A missing value is reported as null synchronously on the event thread,
                        // unlike real data, which is delivered on a new thread.
                        onChange.accept(null);
                        return;
                    }
                    // Copies the map's entries into an org.json object with string keys. A value
                    // that is not a map makes the cast below throw, and the catch only prints it.
                    JSONObject map = new JSONObject();
                    ((Map) value).forEach((t, u) -> {
                        map.put(t.toString(), u);
                    });
                    // Round-tripping through text turns nested maps and lists stored by put into
                    // JSONObject and JSONArray instances.
                    JSONObject json = new JSONObject(map.toString());
                    if (FormatUtils.isNull(json)) {
                        return;
                    }
                    Thread t = new Thread(() -> {
                        onChange.accept(json);
                    });
                    t.start();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {
                log.warn("The read failed: " + error.getCode());
            }
        });
    }

}
