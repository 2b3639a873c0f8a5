package core.data.model.customer;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;

import app.system.FormatUtils;
import core.config.model.User;
import core.data.model.pos.FieldProjection;
import core.data.model.pos.PointOfSale;
import core.data.model.pos.PosStatus;
import core.data.mongo.PointOfSaleRepository;
import core.data.mongo.UserDao;
import core.data.repository.customer.CustomerRepository;
import core.enums.StockOperation;
import core.invoice.model.Payment;
import core.json.CustomerCreditSerializer;
import core.model.JsonModel;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Crédito adicionado (ADD) ou removido (DEC) do saldo do cliente. Gravado no caixa
 * ({@code posStatus.customerCredit}) ou em {@code externalCustomerCredit} e enviado à nuvem
 * ("customer-credit"); as integrações de tap também o devolvem como extrato.
 */
public class CustomerCredit implements JsonModel<CustomerCredit> {

    @SerializedName("unique_id")
    private String uniqueId;

    @SerializedName("id")
    private String id;

    @SerializedName("customerCreditIdWeb")
    private String webId;

    @SerializedName("remote_id")
    private String remoteId;

    @SerializedName("reference")
    private String reference;

    @SerializedName("code")
    private String code;

    @SerializedName("external_code")
    private String externalCode;

    @SerializedName("customer_id")
    private String customerId;

    @SerializedName("pos_status_id")
    private String posStatusId;

    @SerializedName("sale_id")
    private String saleId;

    @SerializedName("app_id")
    private Integer appId;

    @SerializedName("user_id")
    private String userId;

    @SerializedName("product_id")
    private Integer productId;

    // StockOperation: ADD ou DEC
    @SerializedName("type")
    private String type;

    @SerializedName("value")
    private Double value;

    // Saldo do cliente depois da operação
    @SerializedName("balance")
    private String balance;

    @SerializedName("description")
    private String description;

    @SerializedName("devolution")
    private Boolean devolution;

    @SerializedName("canceled")
    private Boolean canceled;

    @SerializedName("synced")
    private Boolean synced;

    // Só na requisição do POS: operação apenas na integração / direto na nuvem
    @SerializedName("integration_only")
    private Boolean integrationOnly;

    @SerializedName("online")
    private Boolean online;

    @SerializedName("date")
    private String date;

    @SerializedName("createdAt")
    private String createdAt;

    @SerializedName("payments")
    private List<Payment> payments = new ArrayList<>();

    @Override
    public String getKey() {
        return uniqueId;
    }

    //region getters/setters

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getWebId() {
        return webId;
    }

    public void setWebId(String webId) {
        this.webId = webId;
    }

    public String getRemoteId() {
        return remoteId;
    }

    public void setRemoteId(String remoteId) {
        this.remoteId = remoteId;
    }

    public String getReference() {
        return reference;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setExternalCode(String externalCode) {
        this.externalCode = externalCode;
    }

    public String getCustomerId() {
        return customerId;
    }

    public void setCustomerId(String customerId) {
        this.customerId = customerId;
    }

    public String getPosStatusId() {
        return posStatusId;
    }

    public String getSaleId() {
        return saleId;
    }

    public Integer getAppId() {
        return appId;
    }

    public void setProductId(Integer productId) {
        this.productId = productId;
    }

    public String getType() {
        return type;
    }

    public String getBalance() {
        return balance;
    }

    public void setBalance(String balance) {
        this.balance = balance;
    }

    public String getDescription() {
        return description;
    }

    public void setCanceled(Boolean canceled) {
        this.canceled = canceled;
    }

    public void setSynced(Boolean synced) {
        this.synced = synced;
    }

    public void setIntegrationOnly(Boolean integrationOnly) {
        this.integrationOnly = integrationOnly;
    }

    public void setOnline(Boolean online) {
        this.online = online;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public List<Payment> getPayments() {
        return payments;
    }

    //endregion

    public String getCustomerCreditIdWeb() {
        return webId;
    }

    public String getCustomerRef() {
        return customerId;
    }

    public String getPosId() {
        return posStatusId;
    }

    public String getPosStatusUniqueId() {
        return posStatusId;
    }

    public void setPosStatusUniqueId(String posStatusId) {
        this.posStatusId = posStatusId;
    }

    public String getOperation() {
        return type;
    }

    public void setOperation(String operation) {
        this.type = operation;
    }

    public boolean isAdd() {
        return StockOperation.ADD.toString().equals(type);
    }

    public String getNote() {
        return description;
    }

    // PDV do caixa em que o crédito foi lançado
    public PointOfSale getPointOfSale() {
        PosStatus status = FormatUtils.isEmptyText(posStatusId) ? null : new PointOfSaleRepository().findPosStatus(posStatusId);
        return status == null ? null : status.getPos();
    }

    public User getUser() {
        return FormatUtils.isEmptyText(userId) ? null : new UserDao().findById(userId);
    }

    public String getValue() {
        return value == null ? null : BigDecimal.valueOf(value).toPlainString();
    }

    public void setValue(Double value) {
        this.value = value;
    }

    public void setTransactionDate(String date) {
        this.date = date;
    }

    public void setBalanceText(String balance) {
        this.balance = balance;
    }

    public void setCreditText(String balance) {
        this.balance = balance;
    }

    public void setValueText(String balance) {
        this.balance = balance;
    }

    public void setCustomerBalance(String balance) {
        this.balance = balance;
    }

    public boolean isSynced() {
        return Boolean.TRUE.equals(synced);
    }

    public void setSync(boolean synced) {
        this.synced = synced;
    }

    public void setFlagUpdate(boolean synced) {
        this.synced = synced;
    }

    public boolean isDevolution() {
        return Boolean.TRUE.equals(devolution);
    }

    // Remoção de crédito: o valor volta ao cliente
    public boolean isRefund() {
        return StockOperation.DEC.toString().equals(type);
    }

    public boolean isIntegrationOnly() {
        return Boolean.TRUE.equals(integrationOnly);
    }

    public boolean isOnline() {
        return Boolean.TRUE.equals(online);
    }

    // Saldo do cliente depois desta operação, a partir do saldo do cadastro
    public void refreshBalance() {
        Customer customer = FormatUtils.isEmptyText(customerId) ? null : new CustomerRepository().findById(customerId);
        if (customer == null || customer.getBalance() == null || value == null) {
            return;
        }
        BigDecimal current = BigDecimal.valueOf(customer.getBalance());
        BigDecimal amount = BigDecimal.valueOf(value).abs();
        balance = (isAdd() ? current.add(amount) : current.subtract(amount)).toPlainString();
    }

    // Lançamento gravado no caixa: sem os indicadores que só valem para a requisição
    public CustomerCredit toLedgerEntry() {
        CustomerCredit entry = copy();
        entry.setIntegrationOnly(null);
        entry.setOnline(null);
        return entry;
    }

    public String toJson() {
        return FormatUtils.toJsonDefault(this, true);
    }

    // Projeção dos campos do crédito a partir de posStatus.customerCredit (após o unwind)
    @Override
    public JSONObject toJsonObject() {
        return FieldProjection.of(this, "$posStatus.customerCredit.");
    }

    @Override
    public JsonElement toJsonElement() {
        return new CustomerCreditSerializer().serialize(this, null, null);
    }

    @Override
    public String toPrettyJson() {
        return new GsonBuilder()
                .registerTypeAdapter(getClass(), new CustomerCreditSerializer())
                .serializeNulls().create().toJson(this);
    }
}
