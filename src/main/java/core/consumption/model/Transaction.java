/*
 * A consumption transaction record from the integration. toMovement converts it into a customer
 * credit movement, taking the direction from the sign of the total and the balance from the given
 * customer.
 */
package core.consumption.model;

import com.google.gson.annotations.SerializedName;

import app.system.FormatUtils;
import core.model.JsonModel;
import core.data.model.customer.CustomerCredit;
import core.enums.StockOperation;

import java.math.BigDecimal;

import static app.system.FormatUtils.doubleToDecimalOrZero;
import static app.system.FormatUtils.isNull;

public class Transaction implements JsonModel<Transaction> {

    @SerializedName("uid") private String userId;
    @SerializedName("idTransaction") private String transactionId;
    @SerializedName("type") private String transactionType;
    @SerializedName("product") private String product;
    @SerializedName("sku") private String sku;
    /**
     * The total is kept as text and parsed to a decimal only in toMovement.
     */
    @SerializedName("total") private String total;
    @SerializedName("consumerReference") private String consumerReference;
    @SerializedName("rfid") private String rfidTag;
    @SerializedName("idPlace") private String placeId;
    @SerializedName("reversed") private Boolean reversed;
    @SerializedName("createdAt") private String createdAt;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public String getTransactionType() {
        return transactionType;
    }

    public void setTransactionType(String transactionType) {
        this.transactionType = transactionType;
    }

    public String getProduct() {
        return product;
    }

    public void setProduct(String product) {
        this.product = product;
    }

    public String getTotal() {
        return total;
    }

    public void setTotal(String total) {
        this.total = total;
    }

    public String getSku() {
        return sku;
    }

    public void setSku(String sku) {
        this.sku = sku;
    }

    public String getConsumerReference() {
        return consumerReference;
    }

    public void setConsumerReference(String consumerReference) {
        this.consumerReference = consumerReference;
    }

    public String getRfidTag() {
        return rfidTag;
    }

    public void setRfidTag(String rfidTag) {
        this.rfidTag = rfidTag;
    }

    public String getPlaceId() {
        return placeId;
    }

    public void setPlaceId(String placeId) {
        this.placeId = placeId;
    }

    public Boolean getReversed() {
        return reversed;
    }

    public boolean isReversed() {
        // A missing reversed flag counts as not reversed.
        return !isNull(getReversed()) && getReversed();
    }

    public void setReversed(Boolean reversed) {
        this.reversed = reversed;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    /**
     * A negative total becomes an ADD and any other total, zero included, a DEC; the value is
     * stored as the absolute amount. Example: "-30.00" gives ADD 30.0, and "12.5" gives DEC 12.5.
     */
    public CustomerCredit toMovement(Customer customer) {

        CustomerCredit creditMovement = new CustomerCredit();
        BigDecimal value = FormatUtils.parseDecimalOrZero(getTotal());
        StockOperation operation = FormatUtils.isNegativeDecimal(value)
                ? StockOperation.ADD : StockOperation.DEC;

        creditMovement.setOperation(operation.toString());
        // Reformats the ISO-with-offset creation time into the credit's date-time format.
        creditMovement.setCreatedAt(FormatUtils.formatDateTime(FormatUtils.parseIsoWithOffset(getCreatedAt())));
        // The product id is the SKU parsed as an int through parseIntOrZero.
        creditMovement.setProductId(FormatUtils.parseIntOrZero(getSku()));
        // Snapshots the customer's signed balance, so a postpaid customer's balance is recorded
        // negated.
        creditMovement.setCustomerBalance(doubleToDecimalOrZero(customer.getBalanceValue()).toPlainString());
        // Marked unsynced so the movement is still treated as pending.
        creditMovement.setSynced(false);
        creditMovement.setValue(value.abs().doubleValue());

        return creditMovement;
    }
}
