/*
 * Records one KDS status entry: which station (kds_id) and app it belongs to, who handled it, its
 * open, close and update times, and a nullable force-close flag. The JsonModel hooks route through
 * the timestamp helpers, so getOriginal stamps all three times and requireInstance refreshes only
 * updated_at. toJsonObject builds a map whose values are "kds_status." field paths, with name,
 * expedition and time_for_alert set to true instead.
 */
package core.order2;

import com.google.gson.annotations.SerializedName;

import app.system.FormatUtils;
import app.validation.annotation.Validate;
import core.annotations.TransientField;
import core.model.JsonModel;
import exceptions.ApiException;

import java.util.Iterator;

import org.json.JSONObject;

public class KdsStatusEntry implements JsonModel<KdsStatusEntry> {

    //<editor-fold defaultstate="collapsed" desc="Attributes">
    @SerializedName("unique_id")
    @Validate(required = true, minLength = 1)
    private String uniqueId;
    @SerializedName("kds_id")
    @Validate(required = true, minLength = 1)
    private String kdsId;
    @SerializedName("web_id")
    private String webId;
    @SerializedName("name")
    @TransientField
    private String name;
    @SerializedName("app_id")
    @Validate(required = true, minValue = 1)
    private Integer appId;
    @SerializedName("app_key")
    @Validate(required = true, minLength = 1)
    private String appKey;
    @SerializedName("app_name")
    @Validate(required = true, minLength = 1)
    private String appName;
    @SerializedName("user_id")
    private String userId;
    @SerializedName("user_name")
    private String userName;
    @SerializedName("expedition")
    @TransientField
    private boolean expedition;
    @SerializedName("time_for_alert")
    @TransientField
    private String timeForAlert;
    /**
     * Boxed so it can be absent in JSON; read it through isForceClose, which maps null to false.
     */
    @SerializedName("force_close")
    private Boolean forceClose;
    @SerializedName("opened_at")
    private String openedAt;
    @SerializedName("closed_at")
    private String closedAt;
    @SerializedName("created_at")
    private String createdAt;
    @SerializedName("updated_at")
    private String updatedAt;

    //</editor-fold>

    public KdsStatusEntry() {
        super();
    }

    /**
     * The key is uniqueId; this class has no separate getter for that field.
     */
    @Override
    public String getKey() {
        return this.uniqueId;
    }

    //<editor-fold defaultstate="collapsed" desc="getters e setters">
    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    public String getKdsId() {
        return this.kdsId;
    }

    public void setKdsId(String kdsId) {
        this.kdsId = kdsId;
    }

    public String getWebId() {
        return this.webId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setWebId(String webId) {
        this.webId = webId;
    }

    public String getAppKey() {
        return this.appKey;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public Integer getAppId() {
        return appId;
    }

    public void setAppId(Integer appId) {
        this.appId = appId;
    }

    public String getAppName() {
        return this.appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getUserId() {
        return this.userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return this.userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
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

    public boolean isForceClose() {
        // Boolean.TRUE.equals treats both null and false as not forced, so an entry deserialized
        // without force_close reads as false.
        return Boolean.TRUE.equals(this.forceClose);
    }

    /**
     * Takes a primitive, so once this is called the field is never null again.
     */
    public void setForceClose(boolean forceClose) {
        this.forceClose = forceClose;
    }

    public String getOpenedAt() {
        return this.openedAt;
    }

    public void setOpenedAt(String openedAt) {
        this.openedAt = openedAt;
    }

    public String getClosedAt() {
        return this.closedAt;
    }

    public void setClosedAt(String closedAt) {
        this.closedAt = closedAt;
    }

    public String getCreatedAt() {
        return this.createdAt;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public String getUpdatedAt() {
        return this.updatedAt;
    }

    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }

    //</editor-fold>

    public KdsStatusEntry initTimestamps() {
        // Reads the clock once and copies that value into opened_at and updated_at, so all three
        // times are equal; three separate clock reads could differ by milliseconds.
        this.setCreatedAt(FormatUtils.nowDateTimeMillis());
        this.setOpenedAt(this.getCreatedAt());
        this.setUpdatedAt(this.getCreatedAt());
        return this;
    }

    public KdsStatusEntry touchUpdatedAt() {
        // Only updated_at moves; created_at and opened_at keep their earlier values.
        this.setUpdatedAt(FormatUtils.nowDateTimeMillis());
        return this;
    }

    @Override
    public JSONObject toJsonObject() {
        JSONObject obj = new JSONObject(this.toJson4());
        Iterator<String> iterator = obj.keys();
        while (iterator.hasNext()) {
            String property = iterator.next();
            // Each value becomes "$kds_status." plus its key, e.g. "kds_id" maps to
            // "$kds_status.kds_id"; only values of existing keys are replaced, so iteration is not
            // disturbed.
            obj.put(property, "$kds_status." + property);
        }
        // These puts run after the loop, so true wins over any path set for the same key, and the
        // three keys are present even if toJson4 did not emit them.
        obj.put("name", true);
        obj.put("expedition", true);
        obj.put("time_for_alert", true);
        return obj;
    }

    public String toJson() {
        // Serializes through FormatUtils.toJsonAlternate rather than through toJson4.
        return FormatUtils.toJsonAlternate(this, false);
    }

    @Override
    public KdsStatusEntry requireInstance() throws ApiException {
        // Mutates this entry and returns the same instance with a fresh updated_at.
        return this.touchUpdatedAt();
    }

    @Override
    public KdsStatusEntry getOriginal() {
        // Stamps created_at, opened_at and updated_at on this instance and returns it, so each
        // call resets all three.
        return this.initTimestamps();
    }
}
