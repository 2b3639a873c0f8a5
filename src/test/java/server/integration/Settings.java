package server.integration;

import org.bson.Document;
import org.json.JSONObject;

import com.mongodb.client.model.Updates;

import core.data.mongo.AppSessionDao;

/** The terminal's general settings, set by the tests once the sign-in sync has saved them. */
final class Settings {

    private Settings() {
    }

    /** Sets a field of the terminal's general settings (e.g. "tap_settings"); null removes it. */
    static void set(String field, JSONObject value) throws InterruptedException {
        awaitSync();
        new AppSessionDao().getCollection().updateMany(new Document(), value == null ? Updates.unset("generalSetting." + field)
                : Updates.set("generalSetting." + field, Document.parse(value.toString())));
    }

    /** Adds an item to a list of the general settings (e.g. "company.integrations"). */
    static void push(String field, JSONObject value) throws InterruptedException {
        awaitSync();
        new AppSessionDao().getCollection().updateMany(new Document(), Updates.push("generalSetting." + field, Document.parse(value.toString())));
    }

    static void pull(String field, String key) {
        new AppSessionDao().getCollection().updateMany(new Document(), Updates.pull("generalSetting." + field, new Document("key", key)));
    }

    // the sync ends by saving the whole terminal (version 72)
    private static void awaitSync() throws InterruptedException {
        for (int i = 0; i < 200 && new AppSessionDao().findCurrent().getVersionCode() != 72; i++) {
            Thread.sleep(100);
        }
    }
}
