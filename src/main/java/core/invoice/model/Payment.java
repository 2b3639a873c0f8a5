/*
 * Holds one payment of a sale and turns it into the forms other code reads: Gson fields under
 * snake_case names, a JSON tree from SalePaymentSerializer, and objects whose values are
 * placeholder paths. The numeric payment code comes from paymentMethodId when that is positive and
 * otherwise from the method string. isMoney, getPaymentType, prepareForSubmit and isValid all
 * build on that code. When a TefOperation is attached, the NFC-e card getters fall back to it and
 * prepareForSubmit copies its card details onto the payment. The amount is stored as a Double but
 * read and written as text, and falls back to the sum of the installments when no amount is set.
 */
package core.invoice.model;

import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

import core.annotations.ExportedField;
import core.annotations.FieldOption;
import core.annotations.IndexedField;
import core.annotations.ReadOnlyField;
import core.json.SalePaymentSerializer;
import core.model.JsonModel;
import core.integration2.IntegrationProvider;
import app.system.FormatUtils;

public class Payment implements JsonModel<Payment> {

    /**
     * This is the JsonModel key. prepareForSubmit replaces it with a fresh random UUID on every
     * call, so a payment prepared twice gets two different keys.
     */
    @IndexedField
    @ExportedField
    @FieldOption
    @SerializedName(value = "unique_id")
    private String uniqueId;

    /**
     * Only a value above zero counts in getPaymentCode; null or zero falls through to the method
     * string. prepareForSubmit fills it in for online payments.
     */
    @IndexedField
    @ExportedField
    @SerializedName(value = "payment_method_id")
    private Integer paymentMethodId;

    @ExportedField
    @SerializedName(value = "user_id")
    private String userId;

    @ExportedField
    @SerializedName(value = "user_name")
    private String userName;

    @ExportedField
    @SerializedName(value = "user_cancel_id")
    private String userCancelId;

    @ExportedField
    @SerializedName(value = "user_cancel_name")
    private String userCancelName;

    @ExportedField
    @SerializedName(value = "app_id")
    private String appId;

    @ExportedField
    @SerializedName(value = "app_name")
    private String appName;

    @ExportedField
    @SerializedName(value = "app_cancel_id")
    private String appCancelId;

    @ExportedField
    @SerializedName(value = "app_cancel_name")
    private String appCancelName;

    /**
     * getPaymentType tries this text code first through PaymentMethod.fromCode, and the switch in
     * getPaymentCode reads it too. prepareAndSetType rewrites it to the enum's code.
     */
    @IndexedField
    @ExportedField
    @SerializedName(value = "method")
    private String method;

    @IndexedField
    @ExportedField
    @SerializedName(value = "payment_method")
    private String paymentMethod;

    @IndexedField
    @ExportedField
    @SerializedName(value = "payment_method_name")
    private String paymentMethodName;

    @IndexedField
    @ExportedField
    @SerializedName(value = "payment_settings_id")
    private Integer paymentSettingsId;

    @IndexedField
    @ExportedField
    @SerializedName(value = "payment_settings")
    private String paymentSettings;

    @IndexedField
    @ExportedField
    @SerializedName(value = "card_provider_id")
    private String cardProviderId;

    @IndexedField
    @ExportedField
    @SerializedName(value = "card_provider_name")
    private String cardProviderName;

    @IndexedField
    @ExportedField
    @SerializedName(value = "card_brand_id")
    private Integer cardBrandId;

    @IndexedField
    @ExportedField
    @SerializedName(value = "card_brand_name")
    private String cardBrandName;

    @IndexedField
    @ExportedField
    @SerializedName(value = "card_brand")
    private String cardBrand;

    @IndexedField
    @ExportedField
    @SerializedName(value = "card_authorization")
    private String cardAuthorization;

    @IndexedField
    @ExportedField
    @SerializedName(value = "card_receipt")
    private String cardReceipt;

    /**
     * May be null after deserialization. getInstallments replaces null with an empty list, and
     * isValid requires at least one entry.
     */
    @IndexedField
    @ExportedField
    @SerializedName(value = "installments")
    private List<Installment> installments;

    /**
     * When present, its card values fill the NFC-e getters whose own field is empty.
     * prepareForSubmit also copies its gateway, authorization, receipt, brand and provider names
     * onto this payment.
     */
    @IndexedField
    @ExportedField
    @SerializedName(value = "tefOperation")
    private TefOperation tefOperation;

    /**
     * Stored as a Double but exposed as text through getValue and setValue. Null means the
     * installments total is reported instead.
     */
    @ReadOnlyField
    @IndexedField
    @ExportedField
    @SerializedName(value = "value")
    private Double value;

    @IndexedField
    @ExportedField
    @SerializedName(value = "nfe_code")
    private String nfeCode;

    @IndexedField
    @ExportedField
    @SerializedName(value = "gateway")
    private String gateway;

    /**
     * isOnline and isOffline compare this against the exact strings ONLINE and OFFLINE, so any
     * other value makes both false.
     */
    @IndexedField
    @ExportedField
    @SerializedName(value = "type")
    private String type;

    @IndexedField
    @ExportedField
    @SerializedName(value = "reference_id")
    private String referenceId;

    @IndexedField
    @ExportedField
    @SerializedName(value = "card_identifier")
    private String cardIdentifier;

    @IndexedField
    @ExportedField
    @SerializedName(value = "card_password")
    private String cardPassword;

    @IndexedField
    @ExportedField
    @SerializedName(value = "card_transaction_id")
    private String cardTransactionId;

    @IndexedField
    @ExportedField
    @SerializedName(value = "card_confirm_transaction_id")
    private String cardConfirmTransactionId;

    @IndexedField
    @ExportedField
    @SerializedName(value = "sale_devolution_id")
    private String saleDevolutionId;

    @ExportedField
    @SerializedName(value = "type_discount")
    private String typeDiscount;

    /**
     * These three NFC-e card fields are read through getters that fall back to the TefOperation
     * when the field is empty text.
     */
    @ExportedField
    @SerializedName(value = "nfce_card_cnpj")
    private String nfceCardCnpj;

    @ExportedField
    @SerializedName(value = "nfce_card_tbrand")
    private String nfceCardTbrand;

    @ExportedField
    @SerializedName(value = "nfce_card_caut")
    private String nfceCardCaut;

    @IndexedField
    @ExportedField
    @SerializedName(value = "created_at")
    private String createdAt;

    /**
     * Any non-empty text here makes isDeleted return true.
     */
    @IndexedField
    @ExportedField
    @SerializedName(value = "deleted_at")
    private String deletedAt;

    @Override
    public String getKey() {
        return uniqueId;
    }

    public Integer getPaymentMethodId() {
        return paymentMethodId;
    }

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    public void setPaymentMethodId(Integer paymentMethodId) {
        this.paymentMethodId = paymentMethodId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserCancelId() {
        return userCancelId;
    }

    public void setUserCancelId(String userCancelId) {
        this.userCancelId = userCancelId;
    }

    public String getUserCancelName() {
        return userCancelName;
    }

    public void setUserCancelName(String userCancelName) {
        this.userCancelName = userCancelName;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getAppCancelId() {
        return appCancelId;
    }

    public void setAppCancelId(String appCancelId) {
        this.appCancelId = appCancelId;
    }

    public String getAppCancelName() {
        return appCancelName;
    }

    public void setAppCancelName(String appCancelName) {
        this.appCancelName = appCancelName;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public String getPaymentMethodName() {
        return paymentMethodName;
    }

    public void setPaymentMethodName(String paymentMethodName) {
        this.paymentMethodName = paymentMethodName;
    }

    public String getPaymentMethod() {
        return paymentMethod;
    }

    public void setPaymentMethod(String paymentMethod) {
        this.paymentMethod = paymentMethod;
    }

    public Integer getPaymentSettingsId() {
        return paymentSettingsId;
    }

    public String getPaymentSettings() {
        return paymentSettings;
    }

    public String getCardProviderId() {
        return cardProviderId;
    }

    public Integer getCardBrandId() {
        return cardBrandId;
    }

    public void setCardBrandId(Integer cardBrandId) {
        this.cardBrandId = cardBrandId;
    }

    public String getCardBrand() {
        return cardBrand;
    }

    public void setCardBrand(String cardBrand) {
        this.cardBrand = cardBrand;
    }

    public String getCardBrandName() {
        return cardBrandName;
    }

    public void setCardBrandName(String cardBrandName) {
        this.cardBrandName = cardBrandName;
    }

    public String getCardProviderName() {
        return cardProviderName;
    }

    public void setCardProviderName(String cardProviderName) {
        this.cardProviderName = cardProviderName;
    }

    public String getInstallmentsTotal() {
        // Sums every installment value with BigDecimal, starting from zero. An empty list yields
        // "0", and values 10.5 and 5.25 give "15.75". Calling getInstallments here also replaces a
        // null list with an empty one.
        BigDecimal decimal = new BigDecimal(0);
        for (Installment installment : getInstallments()) {
            decimal = decimal.add(new BigDecimal(installment.getValue()));
        }
        return decimal.toString();
    }

    public String getCardAuthorization() {
        return cardAuthorization;
    }

    public void setCardAuthorization(String cardAuthorization) {
        this.cardAuthorization = cardAuthorization;
    }

    public String getCardReceipt() {
        return cardReceipt;
    }

    public void setCardReceipt(String cardReceipt) {
        this.cardReceipt = cardReceipt;
    }

    public List<Installment> getInstallments() {
        // The empty list is stored in the field, so additions made through the returned list
        // persist and callers never see null.
        if (installments == null) {
            setInstallments(new ArrayList<>());
        }
        return installments;
    }

    public void setInstallments(List<Installment> installments) {
        this.installments = installments;
    }

    public TefOperation getTefOperation() {
        return tefOperation;
    }

    public String getNfeCode() {
        return nfeCode;
    }

    public void setNfeCode(String nfeCode) {
        this.nfeCode = nfeCode;
    }

    public String getGateway() {
        return gateway;
    }

    public void setGateway(String gateway) {
        this.gateway = gateway;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getReferenceId() {
        return referenceId;
    }

    public void setReferenceId(String referenceId) {
        this.referenceId = referenceId;
    }

    public String getCardTransactionId() {
        return cardTransactionId;
    }

    public void setCardTransactionId(String cardTransactionId) {
        this.cardTransactionId = cardTransactionId;
    }

    public String getCardConfirmTransactionId() {
        return cardConfirmTransactionId;
    }

    public void setCardConfirmTransactionId(String cardConfirmTransactionId) {
        this.cardConfirmTransactionId = cardConfirmTransactionId;
    }

    public String getCardIdentifier() {
        return cardIdentifier;
    }

    public void setCardIdentifier(String cardIdentifier) {
        this.cardIdentifier = cardIdentifier;
    }

    public String getCardPassword() {
        return cardPassword;
    }

    public void setCardPassword(String cardPassword) {
        this.cardPassword = cardPassword;
    }

    public String getSaleDevolutionId() {
        return saleDevolutionId;
    }

    public void setSaleDevolutionId(String saleDevolutionId) {
        this.saleDevolutionId = saleDevolutionId;
    }

    public String getTypeDiscount() {
        return typeDiscount;
    }

    public void setTypeDiscount(String typeDiscount) {
        this.typeDiscount = typeDiscount;
    }

    public String getNfceCardCaut() {
        // The payment's own value wins. Only when it is empty text and a TefOperation exists does
        // the TEF value come back instead. The CNPJ and brand getters below follow the same rule.
        if (FormatUtils.isEmptyText(nfceCardCaut) && hasTefOperation()) {
            return getTefOperation().getNfceCardCaut();
        }
        return nfceCardCaut;
    }

    public void setNfceCardCaut(String nfceCardCaut) {
        this.nfceCardCaut = nfceCardCaut;
    }

    public String getNfceCardCnpj() {
        if (FormatUtils.isEmptyText(nfceCardCnpj) && hasTefOperation()) {
            return getTefOperation().getNfceCardCnpj();
        }
        return nfceCardCnpj;
    }

    public void setNfceCardCnpj(String nfceCardCnpj) {
        this.nfceCardCnpj = nfceCardCnpj;
    }

    public String getNfceCardTbrand() {
        if (FormatUtils.isEmptyText(nfceCardTbrand) && hasTefOperation()) {
            return getTefOperation().getNfceCardTbrand();
        }
        return nfceCardTbrand;
    }

    public void setNfceCardTbrand(String nfceCardTbrand) {
        this.nfceCardTbrand = nfceCardTbrand;
    }

    // Numeric payment code: the explicit id when set, otherwise derived from the method name
    public String getPaymentCode() {
        // Example: paymentMethodId 7 returns "7". With the id null or 0 and method "DEBIT", the
        // switch returns "4".
        if (paymentMethodId != null && paymentMethodId > 0) {
            return paymentMethodId.toString();
        }
        // A null method becomes empty text because switching on a null String throws
        // NullPointerException. Empty text then ends at "0".
        String methodCode = "";
        if (method != null) {
            methodCode = method;
        }
        switch (methodCode) {
            case "MONEY":
                return "1";
            case "CREDIT":
                return "3";
            case "DEBIT":
                return "4";
            case "VOUCHER":
                return "10";
            case "STORE_CREDIT":
                return "12";
        }
        // Unknown names also end here, such as lowercase "credit", because the switch matches
        // case-sensitively.
        return "0";
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public String getDeletedAt() {
        return deletedAt;
    }

    public void setDeletedAt(String deletedAt) {
        this.deletedAt = deletedAt;
    }

    public boolean isMoney() {
        // True for paymentMethodId 1, or for method MONEY when no positive id is set. A positive
        // id other than 1 takes precedence over MONEY.
        return "1".equals(getPaymentCode());
    }

    public boolean isOffline() {
        return "OFFLINE".equals(getType());
    }

    public boolean isPix() {
        // Goes through getPaymentType, so either a matching method code or the numeric fallback
        // can make this true.
        return core.enums.PaymentMethod.PIX.equals(getPaymentType());
    }

    public boolean isLoyaltyPoints() {
        return core.enums.PaymentMethod.LOYALTY_POINTS.equals(getPaymentType());
    }

    public boolean isOnline() {
        return "ONLINE".equals(getType());
    }

    public boolean hasTefOperation() {
        return !FormatUtils.isNull(getTefOperation());
    }

    public core.enums.PaymentMethod getPaymentType() {
        // The text method code takes priority. The numeric code from getPaymentCode is consulted
        // only when the method is null or fromCode finds nothing, and a code of "0" is still
        // passed on to fromNumericCode.
        if (getMethod() != null) {
            final core.enums.PaymentMethod paymentType = core.enums.PaymentMethod.fromCode(getMethod());
            if (paymentType != null) {
                return paymentType;
            }
        }
        return core.enums.PaymentMethod.fromNumericCode(FormatUtils.parseIntegerOrNull(getPaymentCode()));
    }

    public boolean isDeleted() {
        return !FormatUtils.isEmptyText(getDeletedAt());
    }

    @Override
    public JsonElement toJsonElement() {
        // The no-argument form serializes with relationships included.
        return toJsonElement(false);
    }

    public JsonElement toJsonElement(boolean skipRelationships) {
        return (new SalePaymentSerializer(skipRelationships)).toJson(this, null, null);
    }

    public String toJsonString(boolean includeTransientFields) {
        return FormatUtils.toJsonDefault(this, includeTransientFields);
    }

    public String toJsonString3() {
        // Gives the same output as toJsonString(true).
        return FormatUtils.toJsonDefault(this, true);
    }

    public void prepareForSubmit() {
        // A new random UUID replaces any earlier id each time this runs.
        setUniqueId(UUID.randomUUID().toString());

        if (isOnline()) {
            // For online payments the resolved code is pinned into paymentMethodId.
            // Integer.valueOf gets only digits from getPaymentCode, but it stores 0 when neither
            // the id nor the method yields a code.
            setPaymentMethodId(Integer.valueOf(getPaymentCode()));
            if (FormatUtils.isEmptyText(getPaymentMethod())) setPaymentMethod("PAGAMENTO ONLINE");
        }

        // Drop due dates that cannot be parsed
        for (Installment installment : getInstallments()) {
            Date date = null;
            try {
                date = FormatUtils.parseDateOnly(installment.getDueDate());
            } catch (Exception ignored) {
            }
            // A parse that throws and one that returns null both leave date null, so the due date
            // is cleared either way; valid dates stay as they are.
            if (FormatUtils.isNull(date)) {
                installment.setDueDate(null);
            }
        }

        // Everything below works on the TefOperation, so without one only the new id, the online
        // fields and the due dates have been handled.
        if (!hasTefOperation()) return;

        TefOperation tefOperation = getTefOperation();

        // The TEF brand name is filled first, from the payment's own brand name or else from the
        // payment code, because the copy-back below writes it onto this payment. Reversing the
        // order would copy an empty name back.
        if (FormatUtils.isEmptyText(tefOperation.getCardBrandName())) {
            if (!FormatUtils.isEmptyText(getCardBrandName())) {
                tefOperation.setCardBrandName(getCardBrandName());
            } else {
                tefOperation.setCardBrandName(getPaymentCode());
            }
        }

        // These copies overwrite the payment's own values with whatever the TEF holds, including
        // empty ones.
        setGateway(tefOperation.getGateway());
        setCardAuthorization(tefOperation.getCardAuthorization());
        setCardReceipt(tefOperation.getCardReceipt());
        setCardBrandName(tefOperation.getCardBrandName());
        setCardProviderName(tefOperation.getCardProviderName());
    }

    public void prepareAndSetType() {
        // Normalizes method to the enum's code before prepareForSubmit, so the online branch there
        // derives the payment code from the normalized method. When no type resolves, method is
        // left unchanged.
        core.enums.PaymentMethod paymentType = getPaymentType();

        if (!FormatUtils.isNull(paymentType)) setMethod(paymentType.getCode());
        prepareForSubmit();
    }

    public boolean isCardPayment() {
        return Arrays.asList(IntegrationProvider.TODO_CARTOES.name()).contains(getMethod());
    }

    @Override
    public boolean isValid() {
        // Checks run in order and stop at the first failure. A payment needs either a positive
        // code or a non-empty method; for example, id null with method "PIX" passes here although
        // its code is "0".
        if (Integer.parseInt(getPaymentCode()) <= 0 && (getMethod() == null || getMethod().isEmpty())) return false;
        if (getPaymentSettingsId() != null && getPaymentSettingsId() <= 0) return false;
        // cardProviderId is text parsed as a long, so non-numeric text throws
        // NumberFormatException rather than returning false.
        if (getCardProviderId() != null && Long.parseLong(getCardProviderId()) <= 0) return false;
        // A brand id of zero is accepted, while a settings id must be above zero when present.
        if (getCardBrandId() != null && getCardBrandId() < 0) return false;
        if (getInstallments().isEmpty()) return false;
        for (Installment installment : getInstallments()) {
            if (!installment.isValid()) return false;
        }
        if (getTefOperation() != null && !getTefOperation().isValid()) return false;
        // Card authorization codes longer than 40 characters are rejected.
        if (getCardAuthorization() != null && getCardAuthorization().length() > 40) return false;
        return true;
    }

    // Maps every field to its "$payments.<field>" path
    @Override
    public JSONObject toJsonObject() {
        // Keys come from toJson4, so only fields that method emits get a path. For example, the
        // value field becomes "$payments.value", and the original values are discarded.
        JSONObject paymentObject = new JSONObject(toJson4());
        Iterator<String> keys = paymentObject.keys();

        while (keys.hasNext()) {
            String key = keys.next();
            paymentObject.put(key, "$payments." + key);
        }

        return paymentObject;
    }

    public JSONObject toPaymentJson() {
        // Walks the keys the same way as toJsonObject but with the "$$payment." prefix, for
        // example "$$payment.value".
        JSONObject paymentObject = new JSONObject(toJson4());
        Iterator<String> keys = paymentObject.keys();

        while (keys.hasNext()) {
            String key = keys.next();
            paymentObject.put(key, "$$payment." + key);
        }

        return paymentObject;
    }

    /*
     * Nomes com que os emissores fiscais e os recibos leem o pagamento
     */

    // Valor do pagamento; sem valor informado, a soma das parcelas
    public String getValue() {
        // A stored 1.0E7 reads as "10000000", because toPlainString avoids scientific notation.
        return value == null ? getInstallmentsTotal() : BigDecimal.valueOf(value).toPlainString();
    }

    public void setValue(String value) {
        // Empty text clears the value so reads fall back to the installments. Other text must
        // parse as a BigDecimal, or NumberFormatException is thrown, and it is then narrowed to a
        // double.
        this.value = FormatUtils.isEmptyText(value) ? null : new BigDecimal(value).doubleValue();
    }

    /**
     * getAmount, getAuthorizationCode, getIntegratorCnpj and getAttendant return another getter's
     * result unchanged, including the TEF fallback in getNfceCardCnpj.
     */
    public String getAmount() {
        return getValue();
    }

    public String getAuthorizationCode() {
        return getCardAuthorization();
    }

    public String getIntegratorCnpj() {
        return getNfceCardCnpj();
    }

    // Cartão lido pelo TEF
    public boolean isCardSwipe() {
        return hasTefOperation();
    }

    public String getAttendant() {
        return getUserName();
    }

    public String getUniqueIdValue() {
        // Returns the card identifier, not uniqueId.
        return getCardIdentifier();
    }

    // Pagamento por cartão da integração já autorizado
    public boolean isPrepared() {
        return !FormatUtils.isEmptyText(getCardTransactionId());
    }

    // Autorizado e ainda não confirmado
    public boolean isPending() {
        return isPrepared() && FormatUtils.isEmptyText(getCardConfirmTransactionId());
    }
}
