/*
 * Holds a payment record as a JsonModel. Each field is mapped to a snake_case JSON name by
 * SerializedName, and several are marked required by Validate. The unique id is the model key
 * through getKey. The sale payload is kept as a raw JSON object, and the other fields are strings
 * except the automatic flag.
 */
package core.model2;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import app.validation.annotation.Validate;

import core.enums.FieldType;
import core.model.JsonModel;

public class Payment implements JsonModel<Payment> {

    /**
     * The Validate-required fields are unique_id, source, generated_at, canceled_at and
     * sale_payload. sale_payload is also declared with the OBJECT field type.
     */
    @Validate(required = true)
    @SerializedName("unique_id")
    private String uniqueId;
    @Validate(required = true)
    @SerializedName("source")
    private String source;
    @Validate(required = true)
    @SerializedName("generated_at")
    private String generatedAt;
    @Validate(required = true)
    @SerializedName("canceled_at")
    private String canceledAt;
    @SerializedName("order")
    private String order;
    @SerializedName("value")
    private String value;
    @SerializedName("cancelation_reason")
    private String cancelationReason;
    @Validate(required = true, type = FieldType.OBJECT)
    @SerializedName("sale_payload")
    private JsonObject salePayload;
    /**
     * This is a primitive boolean, so it is false until set.
     */
    @SerializedName("automatic")
    private boolean automatic;

    /**
     * The key is the unique id. There is setUniqueId but no getUniqueId, so reads go through
     * getKey.
     */
    @Override
    public String getKey() {
        return this.uniqueId;
    }

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getGeneratedAt() {
        return generatedAt;
    }

    public void setGeneratedAt(String generatedAt) {
        this.generatedAt = generatedAt;
    }

    public String getCanceledAt() {
        return canceledAt;
    }

    public void setCanceledAt(String canceledAt) {
        this.canceledAt = canceledAt;
    }

    public String getOrder() {
        return order;
    }

    public void setOrder(String order) {
        this.order = order;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getCancelationReason() {
        return cancelationReason;
    }

    public void setCancelationReason(String cancelationReason) {
        this.cancelationReason = cancelationReason;
    }

    public JsonObject getSalePayload() {
        return salePayload;
    }

    public void setSalePayload(JsonObject salePayload) {
        this.salePayload = salePayload;
    }

    public boolean isAutomatic() {
        return automatic;
    }

    public void setAutomatic(boolean automatic) {
        this.automatic = automatic;
    }

}
