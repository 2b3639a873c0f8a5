/*
 * Models a KDS station read from JSON: id, name, flags, alert time, deletion marker and its list
 * of KdsStatusEntry items. getKey exposes the id as the model key, and toJsonObject turns the
 * serialized station into a map whose values point back at their own field names.
 */
package core.order2;

import com.google.gson.annotations.SerializedName;

import core.model.JsonModel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class KdsStation implements JsonModel<KdsStation> {

    @SerializedName("id")
    private String id;
    @SerializedName("name")
    private String name;
    @SerializedName("expedition")
    private boolean expedition;
    @SerializedName("time_for_alert")
    private String timeForAlert;
    @SerializedName("active")
    private boolean active;
    @SerializedName("deleted_at")
    private String deletedAt;
    @SerializedName("kds_status")
    private List<KdsStatusEntry> kdsStatus;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @Override
    public String getKey() {
        return this.id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isExpedition() {
        return expedition;
    }

    public void setExpedition(boolean expedition) {
        this.expedition = expedition;
    }

    public String getTimeForAlert() {
        return timeForAlert;
    }

    public void setTimeForAlert(String timeForAlert) {
        this.timeForAlert = timeForAlert;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public String getDeletedAt() {
        return deletedAt;
    }

    public void setDeletedAt(String deletedAt) {
        this.deletedAt = deletedAt;
    }

    /**
     * Lazily replaces a null list with an empty ArrayList and stores it, so callers can add to the
     * returned list and the additions stay on the station.
     */
    public List<KdsStatusEntry> getKdsStatus() {
        if (this.kdsStatus == null) {
            this.setKdsStatus(new ArrayList<>());
        }
        return kdsStatus;
    }

    public void setKdsStatus(List<KdsStatusEntry> kdsStatus) {
        this.kdsStatus = kdsStatus;
    }

    @Override
    public JSONObject toJsonObject() {
        // The result holds exactly the keys that toJson4 emits, nothing more.
        JSONObject obj = new JSONObject(this.toJson4());
        Iterator<String> iterator = obj.keys();
        while (iterator.hasNext()) {
            String property = iterator.next();
            // Each value becomes "$" plus its own key, e.g. "name" maps to "$name"; replacing the
            // value of a key already present leaves the key set unchanged, so the live iterator
            // stays valid.
            obj.put(property, "$" + property);
        }
        return obj;
    }

}
