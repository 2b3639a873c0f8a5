/*
 * Holds a read record for an order at a table as a JSON model. getOriginal calls markAsRead, which
 * clears the read markers and stamps new timestamps. sendUpdate broadcasts only the unique_id
 * through sendCustomerServiceWave.
 */
package core.order;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import app.system.FormatUtils;
import app.system.MessageSender;
import core.model.JsonModel;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
public class OrderRead implements JsonModel<OrderRead> {

    @Getter(AccessLevel.NONE)
    @SerializedName("unique_id")
    private String uniqueId;

    @SerializedName("app_id")
    private Integer appId;

    @SerializedName("table_id")
    private Integer tableId;

    @SerializedName("table_name")
    private String tableName;

    @SerializedName("code")
    private String code;

    @SerializedName("normalize_code")
    private String normalizeCode;

    @SerializedName("customer_service_id")
    private String customerServiceId;

    @SerializedName("app_read_id")
    private Integer appReadId;

    @SerializedName("app_read_name")
    private String appReadName;

    @SerializedName("seller_read_id")
    private Integer sellerReadId;

    @SerializedName("seller_read_name")
    private String sellerReadName;

    @SerializedName("read_at")
    private String readAt;

    @SerializedName("created_at")
    private String createdAt;

    @SerializedName("updated_at")
    private String updatedAt;

    @Override
    public String getKey() {
        return uniqueId;
    }

    /**
     * Clears the read app id, seller id and read time rather than setting them; appReadName and
     * sellerReadName are left as they are. createdAt and updatedAt share one new timestamp.
     */
    public OrderRead markAsRead() {
        setAppReadId(null);
        setSellerReadId((Integer)null);
        setReadAt((String) null);

        try {
            // Numeric codes lose leading zeros, so "0042" becomes "42"; any other code is kept.
            setCode(String.valueOf(Long.parseLong(getCode())));
        } catch (NumberFormatException ignored) {
            // NOOP
        }

        setNormalizeCode(FormatUtils.normalizeKey(getCode()));
        setCreatedAt(FormatUtils.nowDateTimeMillis());
        setUpdatedAt(getCreatedAt());

        return this;
    }

    /**
     * Only key presence is checked, so an empty key passes. Both appId and tableId are required.
     */
    @Override
    public boolean isValid() {
        if (getKey() == null) return false;

        if (getAppId() == null || getTableId() == null) return false;

        return true;
    }



    public void sendUpdate(String event, String sessionKey) {
        JsonObject customerServiceJson = new JsonObject();
        customerServiceJson.addProperty("unique_id", uniqueId);

        MessageSender.sendCustomerServiceWave(event, sessionKey, customerServiceJson);
    }


    @Override
    public OrderRead getOriginal() {
        return markAsRead();
    }
}
