/*
 * Holds a SAT status check as a JsonModel keyed by its sat id. fromJson fills it from a status
 * statement: it copies the message, status, serial number, layout and firmware, and maps the error
 * flag to a "0" or "1" check status. It also sets the pending-invoice flag from a numeric field
 * and reformats three timestamps. A timestamp that fails to convert is skipped, so that field
 * keeps its earlier value.
 */
package core.model2;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import app.system.FormatUtils;
import app.system.JsonUtils;
import app.validation.annotation.Validate;

import core.model.JsonModel;

public class SatStatus implements JsonModel<SatStatus> {

    @SerializedName("sat_id")
    private String satId;
    @SerializedName("message")
    private String message;
    @SerializedName("status")
    private String status;
    @SerializedName("serial_number")
    private String serialNumber;
    @SerializedName("firmware_version")
    private String firmwareVersion;
    @SerializedName("layout_version")
    private String layoutVersion;
    /**
     * This is a boxed Boolean, so it stays null until fromJson sets it.
     */
    @SerializedName("has_pending_invoices")
    private Boolean hasPendingInvoices;
    /**
     * check_status and checked_at are the only fields marked required by Validate.
     */
    @Validate(required = true)
    @SerializedName("check_status")
    private String checkStatus;
    @Validate(required = true)
    @SerializedName("checked_at")
    private String checkedAt;
    @SerializedName("last_communication_to_sefaz_at")
    private String lastCommunicationToSefazAt;
    @SerializedName("last_invoice_sent_at")
    private String lastInvoiceSentAt;

    /**
     * The key is the sat id, which fromJson never sets, so it must be set separately through
     * setSatId.
     */
    @Override
    public String getKey() {
        return getSatId();
    }

    public String getSatId() {
        return satId;
    }

    public void setSatId(String satId) {
        this.satId = satId;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public void setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    public String getLayoutVersion() {
        return layoutVersion;
    }

    public void setLayoutVersion(String layoutVersion) {
        this.layoutVersion = layoutVersion;
    }

    public Boolean getHasPendingInvoices() {
        return hasPendingInvoices;
    }

    public void setHasPendingInvoices(Boolean hasPendingInvoices) {
        this.hasPendingInvoices = hasPendingInvoices;
    }

    public String getCheckStatus() {
        return checkStatus;
    }

    public void setCheckStatus(String checkStatus) {
        this.checkStatus = checkStatus;
    }

    public String getCheckedAt() {
        return checkedAt;
    }

    public void setCheckedAt(String checkedAt) {
        this.checkedAt = checkedAt;
    }

    public String getLastCommunicationToSefazAt() {
        return lastCommunicationToSefazAt;
    }

    public void setLastCommunicationToSefazAt(String lastCommunicationToSefazAt) {
        this.lastCommunicationToSefazAt = lastCommunicationToSefazAt;
    }

    public String getLastInvoiceSentAt() {
        return lastInvoiceSentAt;
    }

    public void setLastInvoiceSentAt(String lastInvoiceSentAt) {
        this.lastInvoiceSentAt = lastInvoiceSentAt;
    }

    public SatStatus fromJson(JsonObject statement) {
        // When FormatUtils.isNull holds for the statement, this returns null rather than this, so
        // callers must check the result.
        if (FormatUtils.isNull(statement)) {
            return null;
        }
        // The mapping is inverted: an error flag of true gives "0", and false gives "1".
        setCheckStatus(JsonUtils.getBoolean(statement, "error") ? "0" : "1");
        setMessage(JsonUtils.getString(statement,"mensagem"));
        setStatus(JsonUtils.getString(statement,"status"));
        setSerialNumber(JsonUtils.getString(statement,"numeroSerie"));
        setLayoutVersion(JsonUtils.getString(statement,"layout"));
        setFirmwareVersion(JsonUtils.getString(statement,"firmware"));
        // Any non-zero decimal in ultimoCFePendente sets the flag: "3" gives true, and "0" gives
        // false.
        setHasPendingInvoices(!FormatUtils.isZeroDecimal(FormatUtils.parseDecimalOrZero(JsonUtils.getString(statement, "ultimoCFePendente"))));
        // Each timestamp has its own try, so one bad date leaves only that field unchanged and the
        // others are still read. Because fromJson mutates this object, an earlier value survives a
        // failed conversion.
        try {
            setCheckedAt(FormatUtils.compactTimestampText(JsonUtils.getString(statement, "data")));
        } catch (Exception ignore) {
        }
        try {
            setLastCommunicationToSefazAt(FormatUtils.compactTimestampText(JsonUtils.getString(statement, "dataSEFAZ")));
        } catch (Exception ignore) {
        }
        try {
            setLastInvoiceSentAt(FormatUtils.compactTimestampText(JsonUtils.getString(statement, "dataCfe")));
        } catch (Exception ignore) {
        }
        // Returns this same updated instance, so calls can be chained.
        return this;
    }

}
