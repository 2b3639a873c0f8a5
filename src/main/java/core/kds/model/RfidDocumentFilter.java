/*
 * Filter for RFID and document lookups with text, two RFID fields, a document, an update-time
 * window tagged as TIMESTAMP and an active flag. getRfid merges the two RFID fields, preferring
 * rfid and falling back to mytappRfid, so callers see one value whichever key the request used.
 */
package core.kds.model;

import com.google.gson.annotations.SerializedName;

import app.system.FormatUtils;
import app.validation.annotation.Validate;
import core.enums.FieldType;
import core.model.JsonModel;

public class RfidDocumentFilter implements JsonModel<RfidDocumentFilter> {

    @SerializedName("text")
    private String text;

    @SerializedName("mytapp_rfid")
    private String mytappRfid;

    @SerializedName("rfid")
    private String rfid;

    @SerializedName("document")
    private String document;

    @Validate(type = FieldType.TIMESTAMP)
    @SerializedName("updated_from")
    private String updatedFrom;

    @Validate(type = FieldType.TIMESTAMP)
    @SerializedName("updated_to")
    private String updatedTo;

    /**
     * Boolean, so null means the flag was not given.
     */
    @SerializedName("active")
    private Boolean active;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getMytappRfid() {
        return mytappRfid;
    }

    public void setMytappRfid(String mytappRfid) {
        this.mytappRfid = mytappRfid;
    }

    /**
     * When FormatUtils.isEmptyText reports rfid as empty, mytappRfid is returned instead, possibly
     * null; otherwise rfid wins even if mytappRfid is also set.
     */
    public String getRfid() {
        if (FormatUtils.isEmptyText(rfid))
            return getMytappRfid();
        return rfid;
    }

    public void setRfid(String rfid) {
        this.rfid = rfid;
    }

    public String getDocument() {
        return document;
    }

    public void setDocument(String document) {
        this.document = document;
    }

    public String getUpdatedFrom() {
        return updatedFrom;
    }

    public void setUpdatedFrom(String updatedFrom) {
        this.updatedFrom = updatedFrom;
    }

    public String getUpdatedTo() {
        return updatedTo;
    }

    public void setUpdatedTo(String updatedTo) {
        this.updatedTo = updatedTo;
    }

    public Boolean getActive() {
        return active;
    }

    public void setActive(Boolean active) {
        this.active = active;
    }
}
