/*
 * Describes a sat terminal device: its network address, manufacturer, activation and layout
 * details, signature and lifecycle timestamps. getKey prefers uniqueId and falls back to satId,
 * and JSON input goes through DeviceDeserializer. initCreated and touchUpdated manage the
 * timestamps, and getOriginal and requireInstance call them, so both change the device they
 * return.
 */
package core.request;

import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;

import app.system.FormatUtils;
import app.validation.annotation.Validate;
import core.annotations.FieldFlag;
import core.deserializers.DeviceDeserializer;
import core.model.JsonModel;
import exceptions.ApiException;
import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;

@Getter
public class TerminalDevice implements JsonModel<TerminalDevice> {

    /**
     * No getter is generated, so the value is exposed only through getKey.
     */
    @SerializedName("unique_id")
    @Getter(AccessLevel.NONE)
    @Setter
    private String uniqueId;

    @FieldFlag
    @SerializedName("sat_id")
    @Setter
    private String satId;

    @Validate(required = true)
    @SerializedName("ip")
    @Setter
    private String ip;

    @Validate(required = true)
    @SerializedName("port")
    @Setter
    private String port;

    @Validate(required = true)
    @SerializedName("manufacturer")
    @Setter
    private String manufacturer;

    @SerializedName("model")
    @Setter
    @Getter
    private String model;

    @Validate(required = true)
    @SerializedName("activation_code")
    @Setter
    private String activationCode;

    @Validate(required = true)
    @SerializedName("layout_version")
    @Setter
    private String layoutVersion;

    @SerializedName("signature")
    @Setter
    private String signature;

    @SerializedName("created_at")
    @Setter
    private String createdAt;

    @SerializedName("updated_at")
    @Setter
    private String updatedAt;

    @SerializedName("deleted_at")
    @Setter
    private String deletedAt;

    @Override
    public String getKey() {
        // When uniqueId is empty, satId becomes the key, even if satId is null as well.
        if (FormatUtils.isEmptyText(uniqueId)) return satId;
        return uniqueId;
    }

    public TerminalDevice parseJson(String text) {
        return new GsonBuilder().registerTypeAdapter(getClass(), new DeviceDeserializer()).create().fromJson(text, getClass());
    }

    public TerminalDevice initCreated() {
        // An existing createdAt is kept, and updatedAt is then reset to it, so after this call
        // both timestamps are equal.
        if (FormatUtils.isEmptyText(getCreatedAt())) setCreatedAt(FormatUtils.nowDateTimeMillis());
        setUpdatedAt(getCreatedAt());
        return this;
    }

    /**
     * Unlike initCreated, this leaves createdAt untouched.
     */
    public TerminalDevice touchUpdated() {
        setUpdatedAt(FormatUtils.nowDateTimeMillis());
        return this;
    }

    @Override
    public TerminalDevice lookup(String text) {
        return parseJson(text);
    }

    @Override
    public TerminalDevice requireInstance() throws ApiException {
        return touchUpdated();
    }

    /**
     * Fills in the creation time if it is missing and aligns updatedAt to it, on this same
     * instance.
     */
    @Override
    public TerminalDevice getOriginal() {
        return initCreated();
    }
}
