package core.data.model.pos;

import com.google.gson.annotations.SerializedName;

import app.system.FormatUtils;
import core.config.model.User;
import core.data.mongo.PointOfSaleRepository;
import core.data.mongo.UserDao;
import core.invoice.model.Customer;
import core.invoice.model.Payment;
import core.model.JsonModel;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Recebimento (faturamento) lançado no caixa, gravado dentro do movimento do PDV (posStatus.income).
 */
public class BillingEntry implements JsonModel<BillingEntry> {

    @SerializedName("id")
    private String id;

    @SerializedName("unique_id")
    private String uniqueId;

    @SerializedName("pos_status_id")
    private String posStatusId;

    @SerializedName("app_id")
    private String appId;

    @SerializedName("user_id")
    private String userId;

    @SerializedName("customer")
    private Customer customer;

    @SerializedName("description")
    private String description;

    @SerializedName("total_value")
    private Double totalValue;

    @SerializedName("balance")
    private Double balance;

    @SerializedName("payment_code")
    private String paymentCode;

    @SerializedName("received_date")
    private String receivedDate;

    @SerializedName("created_at")
    private String createdAt;

    @SerializedName("payments")
    private List<Payment> payments = new ArrayList<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @Override
    public String getKey() {
        return uniqueId;
    }

    public String getPosStatusId() {
        return posStatusId;
    }

    public String getPosStatusUniqueId() {
        return posStatusId;
    }

    public String getPosStatusKey() {
        return posStatusId;
    }

    public void setPosStatusKey(String posStatusId) {
        this.posStatusId = posStatusId;
    }

    public String getPosId() {
        return posStatusId;
    }

    public PointOfSale getPointOfSale() {
        return new PointOfSaleRepository().findPointOfSaleByPosStatusId(posStatusId);
    }

    public String getAppId() {
        return appId;
    }

    public User getUser() {
        return FormatUtils.isEmptyText(userId) ? null : new UserDao().findById(userId);
    }

    public void setCustomer(Customer customer) {
        this.customer = customer;
    }

    public String getCustomerName() {
        return customer == null ? null : customer.getName();
    }

    public String getDescription() {
        return description;
    }

    public Double getAmount() {
        return totalValue;
    }

    public String getValue() {
        return totalValue == null ? null : BigDecimal.valueOf(totalValue).toPlainString();
    }

    public Double getBalance() {
        return balance;
    }

    public void setPaymentCode(String paymentCode) {
        this.paymentCode = paymentCode;
    }

    public String getDate() {
        return receivedDate;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public List<Payment> getPayments() {
        if (payments == null) {
            payments = new ArrayList<>();
        }
        return payments;
    }

    public Payment getPayment() {
        return getPayments().isEmpty() ? null : getPayments().get(0);
    }

    /**
     * O recebimento a gravar no movimento do caixa.
     */
    public BillingEntry getIncome() {
        return this;
    }

    public String toJson() {
        return toJson4();
    }

    public String toJson(boolean serializeNulls) {
        return serializeNulls ? toJson4() : toJsonString();
    }

    public BillingEntry fromJson(String json) {
        return fromJson2(json);
    }

    /**
     * Projeção dos campos do recebimento a partir de posStatus.income.
     */
    @Override
    public JSONObject toJsonObject() {
        return FieldProjection.of(this, "$posStatus.income.");
    }
}
