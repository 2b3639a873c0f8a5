package core.invoice.model;

import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;

import app.system.FormatUtils;
import core.json.TefOperationSerializer;
import core.model.JsonModel;

import java.util.UUID;

import org.json.JSONObject;

/**
 * Operação de TEF (cartão) de um pagamento; a resposta do aplicativo de TEF chega pelo Realtime Database.
 */
public class TefOperation implements JsonModel<TefOperation> {

    @SerializedName("unique_id")
    private String uniqueId;

    @SerializedName("message")
    private String message;

    @SerializedName("number_receipt")
    private String numberReceipt;

    @SerializedName("seller_receipt")
    private String sellerReceipt;

    @SerializedName("customer_receipt")
    private String customerReceipt;

    @SerializedName("total_value")
    private String totalValue;

    @SerializedName("auth_code")
    private String authCode;

    @SerializedName("pay_method")
    private String payMethod;

    @SerializedName("datetime")
    private String datetime;

    @SerializedName("card")
    private String card;

    @SerializedName("card_number")
    private String cardNumber;

    @SerializedName("provider_name")
    private String providerName;

    @SerializedName("gateway")
    private String gateway;

    @SerializedName("nfce_card_cnpj")
    private String nfceCardCnpj;

    @SerializedName("nfce_card_tbrand")
    private String nfceCardTbrand;

    @SerializedName("nfce_card_caut")
    private String nfceCardCaut;

    @SerializedName("payment_setting_id")
    private Integer paymentSettingId;

    @SerializedName("print_in_url")
    private boolean printInUrl;

    @SerializedName("installments")
    private Integer installments;

    @SerializedName("addParams")
    private String addParams;

    @SerializedName("tef_app_id")
    private String tefAppId;

    @SerializedName("created_at")
    private String createdAt;

    @SerializedName("updated_at")
    private String updatedAt;

    @SerializedName("tef_operation_cancel")
    private TefOperation cancelOperation;

    @Override
    public String getKey() {
        return uniqueId;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getNumberReceipt() {
        return numberReceipt;
    }

    public void setNumberReceipt(String numberReceipt) {
        this.numberReceipt = numberReceipt;
    }

    public String getSellerReceipt() {
        return sellerReceipt;
    }

    public String getCompanyReceipt() {
        return sellerReceipt;
    }

    public void setSellerReceipt(String sellerReceipt) {
        this.sellerReceipt = sellerReceipt;
    }

    public String getCustomerReceipt() {
        return customerReceipt;
    }

    public String getCardReceipt() {
        return customerReceipt;
    }

    public String getText() {
        return customerReceipt;
    }

    public String getReceiptText() {
        return customerReceipt;
    }

    public void setCustomerReceipt(String customerReceipt) {
        this.customerReceipt = customerReceipt;
    }

    public String getTotalValue() {
        return totalValue;
    }

    public void setTotalValue(String totalValue) {
        this.totalValue = totalValue;
    }

    public void setAmount(String amount) {
        setTotalValue(amount);
    }

    public String getAuthCode() {
        return authCode;
    }

    public String getCardAuthorization() {
        return authCode;
    }

    public void setAuthCode(String authCode) {
        this.authCode = authCode;
    }

    public String getPayMethod() {
        return payMethod;
    }

    public String getMethod() {
        return payMethod;
    }

    public void setPayMethod(String payMethod) {
        this.payMethod = payMethod;
    }

    public void setPaymentMethod(String paymentMethod) {
        setPayMethod(paymentMethod);
    }

    public String getDatetime() {
        return datetime;
    }

    public void setDatetime(String datetime) {
        this.datetime = datetime;
    }

    public String getCard() {
        return card;
    }

    public String getCardBrandName() {
        return card;
    }

    public void setCard(String card) {
        this.card = card;
    }

    public void setCardBrandName(String cardBrandName) {
        setCard(cardBrandName);
    }

    public String getCardNumber() {
        return cardNumber;
    }

    public void setCardNumber(String cardNumber) {
        this.cardNumber = cardNumber;
    }

    public String getProviderName() {
        return providerName;
    }

    public String getCardProviderName() {
        return providerName;
    }

    public void setProviderName(String providerName) {
        this.providerName = providerName;
    }

    public void setProvider(String provider) {
        setProviderName(provider);
    }

    public String getGateway() {
        return gateway;
    }

    public void setGateway(String gateway) {
        this.gateway = gateway;
    }

    public String getNfceCardCnpj() {
        return nfceCardCnpj;
    }

    public void setNfceCardCnpj(String nfceCardCnpj) {
        this.nfceCardCnpj = nfceCardCnpj;
    }

    public String getNfceCardTbrand() {
        return nfceCardTbrand;
    }

    public void setNfceCardTbrand(String nfceCardTbrand) {
        this.nfceCardTbrand = nfceCardTbrand;
    }

    public String getNfceCardCaut() {
        return nfceCardCaut;
    }

    public void setNfceCardCaut(String nfceCardCaut) {
        this.nfceCardCaut = nfceCardCaut;
    }

    public Integer getPaymentSettingId() {
        return paymentSettingId;
    }

    public void setPaymentSettingId(Integer paymentSettingId) {
        this.paymentSettingId = paymentSettingId;
    }

    public boolean isPrintInUrl() {
        return printInUrl;
    }

    public boolean isImage() {
        return printInUrl;
    }

    public boolean hasImageReceipt() {
        return printInUrl;
    }

    public Integer getInstallments() {
        return installments;
    }

    public void setInstalments(Integer installments) {
        this.installments = installments;
    }

    public String getAddParams() {
        return addParams;
    }

    public void setAddParams(String addParams) {
        this.addParams = addParams;
    }

    public String getTefAppId() {
        return tefAppId;
    }

    public void setTefAppId(String tefAppId) {
        this.tefAppId = tefAppId;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    public TefOperation getCancelOperation() {
        return cancelOperation;
    }

    public TefOperation getCancellation() {
        return cancelOperation;
    }

    public TefOperation getParent() {
        return cancelOperation;
    }

    public TefOperation getLinkedOperation() {
        return cancelOperation;
    }

    public void setCancelOperation(TefOperation cancelOperation) {
        this.cancelOperation = cancelOperation;
    }

    // Caminho no Realtime Database onde o aplicativo de TEF recebe as operações
    public String getRealtimePath() {
        return "transactions/" + tefAppId;
    }

    // Prepara a operação para envio: identificador e datas
    public TefOperation toOperation() {
        if (FormatUtils.isEmptyText(uniqueId)) {
            uniqueId = UUID.randomUUID().toString();
        }
        if (FormatUtils.isEmptyText(createdAt)) {
            createdAt = FormatUtils.nowDateTimeMillis();
        }
        updatedAt = FormatUtils.nowDateTimeMillis();
        return this;
    }

    public TefOperation getNextOperation() {
        return toOperation();
    }

    public String toPayload() {
        return toJson4();
    }

    public String toJson() {
        return toJson4();
    }

    public TefOperation fromJson(String json) {
        return fromJson2(json);
    }

    // Copia para a operação os campos devolvidos pelo aplicativo de TEF
    public void applyResponseData(JSONObject data) throws Exception {
        fillFrom(data);
        updatedAt = FormatUtils.nowDateTimeMillis();
    }

    @Override
    public String toPrettyJson() {
        return toJson4();
    }

    @Override
    public JsonElement toJsonElement() {
        return new TefOperationSerializer().serializeTefOperation(this, null, null);
    }

    @Override
    public boolean isValid() {
        return !FormatUtils.isEmptyText(uniqueId) || !FormatUtils.isEmptyText(totalValue);
    }
}
