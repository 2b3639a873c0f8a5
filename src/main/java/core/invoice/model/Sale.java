/*
 * Models a sale as a Gson-mapped document whose annotated fields carry its JSON keys, plus the
 * money, item, payment and integration logic that runs around saving it. A new sale goes through
 * initializeNewSale, which numbers the items and picks the sale code. It then goes through
 * validate, which runs ModelValidator before isValid, while stampCreation and stampUpdate fill the
 * timestamps. Items and payments live in lazily created lists that most methods share, and derived
 * views such as getExpandedProducts, splitItems and the clone helpers build new lists from them.
 * Gift-card items and prepared payments are pushed to IntegrationProvider by persistAllItems and
 * persistPayments, and cancellations that fail are queued as IntegrationTransactionRemoveJob jobs.
 */
package core.invoice.model;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import core.annotations.ExportedField;
import core.annotations.FieldFlag;
import core.annotations.FieldOption;
import core.annotations.IndexedField;
import core.annotations.ReadOnlyField;
import core.data.mongo.AppSessionDao;
import core.data.mongo.CouponRepository;
import core.data.mongo.InvoiceSettingsRepository;
import core.data.mongo.PointOfSaleRepository;
import core.data.mongo.PrintPointDao;
import core.data.mongo.SaleDao;
import core.data.mongo.PromotionDao;
import core.data.mongo.UserDao;
import core.deserializers.SaleDeserializer;
import core.model.JsonModel;
import core.beerpass.net.Address;
import core.beerpass.net.CompanyConfig;
import core.config.model.User;
import core.company.Serie;
import core.data.model.pos.PointOfSale;
import core.data.model.pos.PosStatus;
import core.printer.model.PrintPoint;
import core.json.SaleSerializer;
import core.enums.DeliveryPlatform;
import core.enums.ProcessingStatus;
import core.enums.TransactionType;
import core.integration.IntegrationFactory;
import core.integration2.Capability;
import core.integration2.IntegrationProvider;
import core.jobs.api.IntegrationTransactionRemoveJob;
import core.queue.JobSubmitter;
import core.sync.runner.PlainAction;
import core.sync.runner.PlainRunner;
import exceptions.ApiException;
import exceptions.ValidationException2;
import functional.JsonConsumer;
import app.system.FormatUtils;
import app.system.JsonUtils;
import app.system.MessageSender;
import app.validation.ModelValidator;

import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * getKey serves uniqueId to the JsonModel contract. The hook methods near the end map lookup to
 * parseJson, requireInstance to stampUpdate and getOriginal to stampCreation.
 */
public class Sale implements JsonModel {

    //<editor-fold defaultstate="collapsed" desc="Fields">
    @FieldFlag
    @ReadOnlyField
    @ExportedField
    @SerializedName("unique_id")
    private String uniqueId;

    @FieldFlag
    @ReadOnlyField
    @ExportedField
    @SerializedName("external_code")
    private String externalCode;

    @FieldFlag
    @ReadOnlyField
    @ExportedField
    @SerializedName("external_validation_code")
    private String externalValidationCode;

    @FieldFlag
    @ReadOnlyField
    @ExportedField
    @SerializedName("external_complement")
    private String externalComplement;

    @FieldFlag
    @SerializedName("saleIdWeb")
    @IndexedField
    @ExportedField
    @FieldOption
    private String saleIdWeb;

    @FieldFlag
    @SerializedName("saleOrderIdWeb")
    @ExportedField
    @FieldOption
    private String saleOrderIdWeb;

    @FieldFlag
    @SerializedName("send_to_cloud")
    @IndexedField
    @ExportedField
    @FieldOption
    private boolean sendToCloud;

    @FieldFlag
    @SerializedName("sale")
    @ExportedField
    @FieldOption
    private boolean sale;

    @FieldFlag
    @SerializedName("app_key")
    @ExportedField
    private String appKey;

    @FieldFlag
    @ReadOnlyField
    @ExportedField
    @SerializedName("app_id")
    private Integer appId;

    @FieldFlag
    @SerializedName("app_name")
    @ExportedField
    private String appName;

    /**
     * Compared with "TOTEM" and "POS-A" by isTotem and isPosA, which decide printing, fiscal
     * issue, sale type and manager approval.
     */
    @FieldFlag
    @SerializedName("app_type")
    @ExportedField
    private String appType;

    @FieldFlag
    @ReadOnlyField
    @ExportedField
    @SerializedName("user_id")
    private String userId;

    @ReadOnlyField
    @ExportedField
    @SerializedName("seller_id")
    private String sellerId;

    @IndexedField
    @ExportedField
    @FieldOption
    @SerializedName("pos_status_id")
    private String posStatusId;

    @FieldFlag
    @ReadOnlyField
    @ExportedField
    @FieldOption
    @SerializedName("pos_id")
    private String posId;

    @ReadOnlyField
    @ExportedField
    @SerializedName("carrier_id")
    private String carrierId;

    @ReadOnlyField
    @ExportedField
    @SerializedName("carrier_name")
    private String carrierName;

    @ExportedField
    @SerializedName("carrier_phone")
    private String carrierPhone;

    @ExportedField
    @SerializedName("carrier_photo")
    private String carrierPhoto;

    /**
     * Compared as text: isStatusOpen checks "1", isStatusClosed "2" and isStatusCanceled "3". When
     * present, isValid requires it to parse as a long greater than zero.
     */
    @ReadOnlyField
    @ExportedField
    @SerializedName("status_id")
    private String statusId;

    @ReadOnlyField
    @ExportedField
    @SerializedName("status_detail_id")
    private String statusDetailId;

    @ReadOnlyField
    @IndexedField
    @ExportedField
    @SerializedName("take_away")
    private Boolean takeAway;

    @ReadOnlyField
    @ExportedField
    @SerializedName("flg_received")
    private Boolean flgReceived;

    @ReadOnlyField
    @FieldFlag
    @ExportedField
    @SerializedName("flg_delivery")
    private boolean flgDelivery;

    @ReadOnlyField
    @ExportedField
    @SerializedName("delivery_end_after")
    private Boolean deliveryEndAfter;

    @ReadOnlyField
    @ExportedField
    @SerializedName("delivery_date")
    private String deliveryDate;

    @ExportedField
    @SerializedName("delivery_date_hook")
    private boolean deliveryDateHook;

    /**
     * Stored change amount as text. When it is not empty, getChangeValue returns it as is instead
     * of computing change from exchangeFor.
     */
    @ReadOnlyField
    @ExportedField
    @SerializedName("exchange")
    private String exchange;

    @IndexedField
    @ReadOnlyField
    @ExportedField
    @SerializedName("discount")
    private Double discount;

    /**
     * splitItems uses this instead of discount when useGeneralDiscount is true.
     */
    @IndexedField
    @ExportedField
    @SerializedName("general_discount")
    private Double generalDiscount;

    @IndexedField
    @ExportedField
    @SerializedName("discount_percentage")
    private Double discountPercentage;

    /**
     * isValid requires it and rejects a negative value or one outside FormatUtils.isWithinLimit.
     */
    @IndexedField
    @ReadOnlyField
    @ExportedField
    @SerializedName("total_value")
    private Double totalValue;

    /**
     * getIncreaseText returns this value as text.
     */
    @IndexedField
    @ReadOnlyField
    @ExportedField
    @SerializedName("delivery_tax")
    private Double deliveryTax;

    /**
     * getServiceFeeText and setServiceFee read and write this field.
     */
    @ReadOnlyField
    @ExportedField
    @SerializedName("tax_value")
    private Double taxValue;

    @ExportedField
    @SerializedName("total_value_to_tax")
    private Double totalValueToTax;

    /**
     * When present, it must be the exact name of a TransactionType constant. isDelivery compares
     * it with DELIVERY.
     */
    @ReadOnlyField
    @ExportedField
    @SerializedName("delivery_type")
    private String deliveryType;

    @FieldFlag
    @ReadOnlyField
    @ExportedField
    @FieldOption
    @SerializedName("registration_date")
    private String registrationDate;

    /**
     * isValid requires both saleStart and saleEnd to parse with FormatUtils.parseDateTimeNoMillis.
     */
    @FieldFlag
    @ExportedField
    @FieldOption
    @SerializedName("sale_start")
    private String saleStart;

    @ExportedField
    @FieldOption
    @SerializedName("sale_end")
    private String saleEnd;

    /**
     * isValid caps it at 400 characters, and initializeNewSale appends the payload map keys to it.
     */
    @ReadOnlyField
    @ExportedField
    @FieldOption
    @SerializedName("observation")
    private String observation;

    /**
     * isValid caps it at 150 characters.
     */
    @FieldFlag
    @ExportedField
    @SerializedName("contingency_code")
    private String contingencyCode;

    @ExportedField
    @SerializedName("payments")
    private List<Payment> payments;

    @ExportedField
    @SerializedName("products")
    private List<Product> products;

    @ExportedField
    @SerializedName("combos")
    private List<Combo> combos;

    @ReadOnlyField
    @ExportedField
    @SerializedName("customer")
    private Customer customer;

    @ExportedField
    @SerializedName("address")
    private Address address;

    /**
     * Any non-null value makes isStatusCanceled true whatever statusId holds, and isValid then
     * checks it with its own isValid.
     */
    @FieldFlag
    @ExportedField
    @SerializedName("canceled")
    private SaleCancellation canceled;

    @FieldFlag
    @ExportedField
    @FieldOption
    @SerializedName("fiscal_status")
    private String fiscalStatus;

    @FieldFlag
    @ExportedField
    @FieldOption
    @SerializedName("invoice")
    private FiscalInvoice invoice;

    @FieldFlag
    @ReadOnlyField
    @ExportedField
    @FieldOption
    @SerializedName("number")
    private Integer number;

    @FieldFlag
    @ReadOnlyField
    @ExportedField
    @SerializedName("table_name")
    private String tableName;

    /**
     * initializeNewSale sets it from the DAV series or, failing that, from SaleDao.newSaleId, and
     * copies the final value into offlineCode.
     */
    @FieldFlag
    @ReadOnlyField
    @ExportedField
    @FieldOption
    @SerializedName("code")
    private String code;

    /**
     * assignItemNumbers never hands an item a code equal to this value.
     */
    @FieldFlag
    @ExportedField
    @FieldOption
    @SerializedName("offline_code")
    private String offlineCode;

    /**
     * Together with sourceType, it resolves a DeliveryPlatform. sendEvent also uses it as the
     * event destination, with "PDV" when it is null.
     */
    @FieldFlag
    @ReadOnlyField
    @IndexedField
    @ExportedField
    @SerializedName("source")
    private String source;

    /**
     * cancelRemotely calls the integration only when this is not empty.
     */
    @IndexedField
    @FieldFlag
    @ReadOnlyField
    @ExportedField
    @SerializedName("source_sale")
    private String sourceSale;

    @ReadOnlyField
    @ExportedField
    @SerializedName("source_status")
    private String sourceStatus;

    @FieldFlag
    @ReadOnlyField
    @ExportedField
    @SerializedName("source_code")
    private String sourceCode;

    /**
     * Any non-null value makes hasSourceTap true, which exempts the sale from manager approval.
     * Only a non-empty value counts toward requiresFiscalIssue.
     */
    @FieldFlag
    @ReadOnlyField
    @ExportedField
    @FieldOption
    @SerializedName("source_tap")
    private String sourceTap;

    @FieldFlag
    @ReadOnlyField
    @ExportedField
    @SerializedName("is_tap")
    private Boolean isTap;

    @FieldFlag
    @ExportedField
    @SerializedName("consumption_tap")
    private boolean consumptionTap;

    @FieldFlag
    @ExportedField
    @SerializedName("confirm_automatic_tap")
    private boolean confirmAutomaticTap;

    @FieldFlag
    @ExportedField
    @FieldOption
    @SerializedName("createdAt")
    private String createdAt;

    @FieldFlag
    @ReadOnlyField
    @ExportedField
    @FieldOption
    @SerializedName("updatedAt")
    private String updatedAt;

    /**
     * A non-null value also counts as canceled in isStatusCanceled.
     */
    @FieldFlag
    @IndexedField
    @ExportedField
    @FieldOption
    @SerializedName("deletedAt")
    private String deletedAt;

    /**
     * mergeCashPayments sets it to the summed cash before any change is taken off the merged
     * payment.
     */
    @FieldFlag
    @ExportedField
    @FieldOption
    @SerializedName("originalValueReceivedCash")
    private String originalValueReceivedCash;

    @ExportedField
    @SerializedName("printPointIdCustomer")
    private String printPointIdCustomer;

    @ExportedField
    @SerializedName("printPointIdGeneral")
    private String printPointIdGeneral;

    @ExportedField
    @SerializedName("fiscal_contingency")
    private Boolean fiscalContingency;

    /**
     * Amount handed over by the customer, as text. getChangeValue subtracts the cash payments from
     * it.
     */
    @ReadOnlyField
    @ExportedField
    @SerializedName("exchange_for")
    private String exchangeFor;

    @ExportedField
    @SerializedName("sat_id")
    private String satId;

    @FieldFlag
    @ExportedField
    @FieldOption
    @SerializedName("received_offline")
    private boolean receivedOffline;

    /**
     * isValid rejects a sale with flgDelivery set that lists any id here. generateUnits produces
     * no coupons when ids are present but hasCustomerService is not true.
     */
    @FieldFlag
    @ExportedField
    @SerializedName("customer_service_ids")
    private List<String> customerServiceIds;

    @FieldFlag
    @FieldOption
    @ExportedField
    @SerializedName("customer_service_names")
    private List<String> customerServiceNames;

    /**
     * isSourceLogisticOwn holds when this equals source.
     */
    @FieldFlag
    @ReadOnlyField
    @ExportedField
    @SerializedName("source_logistic")
    private String sourceLogistic;

    @FieldFlag
    @ExportedField
    @SerializedName("logistic_id")
    private String logisticId;

    @FieldFlag
    @ExportedField
    @SerializedName("logistic_external_code")
    private String logisticExternalCode;

    @FieldFlag
    @ReadOnlyField
    @ExportedField
    @SerializedName("logistic_status")
    private String logisticStatus;

    @FieldFlag
    @ExportedField
    @SerializedName("logistic_merchant")
    private String logisticMerchant;

    @FieldFlag
    @ExportedField
    @SerializedName("estimated_delivery_at")
    private String estimatedDeliveryAt;

    @FieldFlag
    @ExportedField
    @SerializedName("has_customer_service")
    private Boolean hasCustomerService;

    @ExportedField
    @SerializedName("pending_cancel")
    private Boolean pendingCancel;

    /**
     * buildPayloadMap maps voucherCode to voucherOrigin. The origin therefore joins the card
     * transaction ids that isValid requires to agree.
     */
    @ExportedField
    @SerializedName("voucher_code")
    private String voucherCode;

    @ExportedField
    @SerializedName("voucher_percentage")
    private Boolean voucherPercentage;

    @ExportedField
    @SerializedName("voucher_origin")
    private String voucherOrigin;

    @ExportedField
    @SerializedName("flg_cumulative_promotion")
    private Boolean flgCumulativePromotion;

    @ExportedField
    @SerializedName("promotion_id")
    private String promotionId;

    @ExportedField
    @SerializedName("promotion_name")
    private String promotionName;

    @ExportedField
    @SerializedName("num_people")
    private Integer numPeople;

    /**
     * initializeNewSale sets it to true when invoice settings are enabled.
     */
    @FieldFlag
    @ExportedField
    @FieldOption
    @SerializedName("type_sc")
    private boolean typeSc;

    /**
     * Set by initializeNewSale to the current DAV series number, but only when requiresFiscalIssue
     * holds. getDavNumber returns it.
     */
    @FieldFlag
    @ExportedField
    @FieldOption
    @SerializedName("sc_external_code")
    private String scExternalCode;

    @ExportedField
    @SerializedName("is_invalid")
    private boolean isInvalid;

    @ExportedField
    @SerializedName("source_company")
    private String sourceCompany;

    @ExportedField
    @SerializedName("source_type")
    private String sourceType;

    @ExportedField
    @SerializedName("disable_print")
    private boolean disablePrint;

    /**
     * A JSON object kept as text. The integration addinfo accessors parse it on every read, and
     * putIntegrationAddinfoObject rewrites it whole.
     */
    @ExportedField
    @SerializedName("integration_addinfo")
    private String integrationAddinfo;

    /**
     * Carries no export annotation and is read only by needsOnlineInvoice.
     */
    @FieldOption
    @SerializedName("auto_online_invoice")
    private boolean autoOnlineInvoice;

    /**
     * Counts toward requiresManagerApproval and makes isDevolutionPending false.
     */
    @FieldFlag
    @ReadOnlyField
    @ExportedField
    @SerializedName("flg_consigned")
    private boolean flgConsigned;

    @FieldFlag
    @ReadOnlyField
    @ExportedField
    @SerializedName("consigned_order_id")
    private String consignedOrderId;

    @FieldFlag
    @ReadOnlyField
    @ExportedField
    @SerializedName("expected_devolution_date")
    private String expectedDevolutionDate;

    /**
     * A non-empty value makes isReturned true and isDevolutionPending false.
     */
    @FieldFlag
    @ReadOnlyField
    @ExportedField
    @SerializedName("devolution_date")
    private String devolutionDate;

    //</editor-fold>

    @Override
    public String getKey() {
        return uniqueId;
    }

    //<editor-fold defaultstate="collapsed" desc="Getters and Setters">
    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    public String getExternalCode() {
        return externalCode;
    }

    public void setExternalCode(String externalCode) {
        this.externalCode = externalCode;
    }

    public String getExternalValidationCode() {
        return externalValidationCode;
    }

    public void setExternalValidationCode(String externalValidationCode) {
        this.externalValidationCode = externalValidationCode;
    }

    public String getExternalComplement() {
        return externalComplement;
    }

    public void setExternalComplement(String externalComplement) {
        this.externalComplement = externalComplement;
    }

    public String getSaleIdWeb() {
        return saleIdWeb;
    }

    public void setSaleIdWeb(String saleIdWeb) {
        this.saleIdWeb = saleIdWeb;
    }

    public String getSaleOrderIdWeb() {
        return saleOrderIdWeb;
    }

    public void setSaleOrderIdWeb(String saleOrderIdWeb) {
        this.saleOrderIdWeb = saleOrderIdWeb;
    }

    public boolean isSendToCloud() {
        return sendToCloud;
    }

    public void setSendToCloud(boolean sendToCloud) {
        this.sendToCloud = sendToCloud;
    }

    public boolean isSale() {
        return sale;
    }

    public void setSale(boolean sale) {
        this.sale = sale;
    }

    public String getAppKey() {
        return appKey;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public Integer getAppId() {
        return appId;
    }

    public void setAppId(Integer appId) {
        this.appId = appId;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getAppType() {
        return appType;
    }

    public void setAppType(String appType) {
        this.appType = appType;
    }

    public String getUserId() {
        return userId;
    }

    public String getSellerId() {
        return sellerId;
    }

    public void setSellerId(String sellerId) {
        this.sellerId = sellerId;
    }

    public String getPosStatusId() {
        return posStatusId;
    }

    public void setPosStatusId(String posStatusId) {
        this.posStatusId = posStatusId;
    }

    public String getPosId() {
        return posId;
    }

    public void setPosId(String posId) {
        this.posId = posId;
    }

    public String getCarrierId() {
        return carrierId;
    }

    public void setCarrierId(String carrierId) {
        this.carrierId = carrierId;
    }

    public String getCarrierName() {
        return carrierName;
    }

    public void setCarrierName(String carrierName) {
        this.carrierName = carrierName;
    }

    public String getCarrierPhone() {
        return carrierPhone;
    }

    public void setCarrierPhone(String carrierPhone) {
        this.carrierPhone = carrierPhone;
    }

    public String getCarrierPhoto() {
        return carrierPhoto;
    }

    public void setCarrierPhoto(String carrierPhoto) {
        this.carrierPhoto = carrierPhoto;
    }

    public String getStatusId() {
        return statusId;
    }

    public void setStatusId(String statusId) {
        this.statusId = statusId;
    }

    public String getStatusDetailId() {
        return statusDetailId;
    }

    public void setStatusDetailId(String statusDetailId) {
        this.statusDetailId = statusDetailId;
    }

    public Boolean getTakeAway() {
        return takeAway;
    }

    public boolean isTakeAway() {
        return takeAway != null && takeAway;
    }

    public void setTakeAway(Boolean takeAway) {
        this.takeAway = takeAway;
    }

    /**
     * A totem sale always returns true. Any other sale returns true only when it is flagged for
     * delivery and its source and sourceType resolve to a DeliveryPlatform that reports itself as
     * integrated, so counter sales return false.
     */
    public boolean isPrintable() {
        if (isTotem()) {
            return true;
        }
        if (!isFlgDelivery()) {
            return false;
        }
        if (!needsExternalDelivery()) {
            return false;
        }
        DeliveryPlatform deliveryPlatform = DeliveryPlatform.resolve(getSource(), getSourceType());
        return !FormatUtils.isNull(deliveryPlatform) && deliveryPlatform.isIntegrated();
    }

    /**
     * Compares with the enum constant name, so the case must match exactly.
     */
    public boolean isDelivery() {
        return TransactionType.DELIVERY.name().equals(getDeliveryType());
    }

    public Boolean getFlgReceived() {
        return flgReceived;
    }

    public void setFlgReceived(Boolean flgReceived) {
        this.flgReceived = flgReceived;
    }

    public boolean isFlgDelivery() {
        return flgDelivery;
    }

    public void setFlgDelivery(boolean flgDelivery) {
        this.flgDelivery = flgDelivery;
    }

    public Boolean getDeliveryEndAfter() {
        return deliveryEndAfter;
    }

    public boolean isDeliveryEndAfter() {
        return deliveryEndAfter != null && deliveryEndAfter;
    }

    public void setDeliveryEndAfter(Boolean deliveryEndAfter) {
        this.deliveryEndAfter = deliveryEndAfter;
    }

    public String getDeliveryDate() {
        return deliveryDate;
    }

    public void setDeliveryDate(String deliveryDate) {
        this.deliveryDate = deliveryDate;
    }

    public boolean hasDeliveryDate() {
        return getDeliveryDate() != null;
    }

    public boolean isDeliveryDateHook() {
        return deliveryDateHook;
    }

    public void setDeliveryDateHook(boolean deliveryDateHook) {
        this.deliveryDateHook = deliveryDateHook;
    }

    /**
     * A stored exchange value wins. Otherwise change is computed when exchangeFor is given or the
     * total is missing. With no exchangeFor and a total present, whatever exchange holds, empty or
     * null, is returned.
     */
    public String getChangeValue() {
        if (!FormatUtils.isEmptyText(exchange)) return exchange;

        // Change is derived from the amount handed over minus the cash payments
        if (!FormatUtils.isEmptyText(getExchangeFor()) || FormatUtils.isEmptyText(getTotalValueText())) {
            // Only payments reporting isMoney count. Example: exchangeFor "50" and cash
            // installments totalling 42.50 give "7.50".
            BigDecimal payed = getPayments().stream()
                    .filter(Payment::isMoney)
                    .map(p -> FormatUtils.parseDecimalOrZero(p.getInstallmentsTotal()))
                    .reduce(BigDecimal.ZERO, BigDecimal::add);

            BigDecimal change = FormatUtils.parseDecimalOrZero(getExchangeFor())
                    .subtract(payed);

            // Cash above the handed amount yields null rather than a negative change, for example
            // exchangeFor "40" with 42.50 in cash.
            if (FormatUtils.isNegativeDecimal(change)) return null;

            return change.toPlainString();

        }
        return exchange;
    }

    public void setExchange(String exchange) {
        this.exchange = exchange;
    }

    public String getDiscountText() {
        if (discount != null) {
            return discount.toString();
        }
        return null;
    }

    public void setDiscount(Double discount) {
        this.discount = discount;
    }

    public Double getGeneralDiscount() {
        return generalDiscount;
    }

    public void setGeneralDiscount(Double generalDiscount) {
        this.generalDiscount = generalDiscount;
    }

    public Double getDiscountPercentage() {
        return discountPercentage;
    }

    public void setDiscountPercentage(Double discountPercentage) {
        this.discountPercentage = discountPercentage;
    }

    public String getTotalValueText() {
        if (totalValue != null) {
            return totalValue.toString();
        }
        return null;
    }

    public void setTotalValue(Double totalValue) {
        this.totalValue = totalValue;
    }

    public String getDeliveryTaxText() {
        if (deliveryTax != null) {
            return deliveryTax.toString();
        }
        return null;
    }

    public void setDeliveryTax(Double deliveryTax) {
        this.deliveryTax = deliveryTax;
    }

    public String getTaxValueText() {
        if (taxValue != null) {
            return taxValue.toString();
        }
        return null;
    }

    public void setTaxValue(Double taxValue) {
        this.taxValue = taxValue;
    }

    public Double getTotalValueToTax() {
        return totalValueToTax;
    }

    public void setTotalValueToTax(Double totalValueToTax) {
        this.totalValueToTax = totalValueToTax;
    }

    public String getDeliveryType() {
        return deliveryType;
    }

    public void setDeliveryType(String deliveryType) {
        this.deliveryType = deliveryType;
    }

    public String getSaleStart() {
        return saleStart;
    }

    public void setSaleStart(String saleStart) {
        this.saleStart = saleStart;
    }

    public String getSaleEnd() {
        return saleEnd;
    }

    public void setSaleEnd(String saleEnd) {
        this.saleEnd = saleEnd;
    }

    public String getObservation() {
        return observation;
    }

    public void setObservation(String observation) {
        this.observation = observation;
    }

    public String getContingencyCode() {
        return contingencyCode;
    }

    /**
     * Never returns null. A missing list is replaced by a new empty ArrayList stored on the sale,
     * so items added to the returned list belong to the sale. The product, combo and customer
     * service getters work the same way.
     */
    public List<Payment> getPayments() {
        if (payments == null) {
            setPayments(new ArrayList<>());
        }
        return payments;
    }

    public void setPayments(List<Payment> payments) {
        this.payments = payments;
    }

    public List<Product> getProducts() {
        if (products == null) {
            setProducts(new ArrayList<>());
        }
        return products;
    }

    public void setProducts(List<Product> products) {
        this.products = products;
    }

    public List<Combo> getCombos() {
        if (combos == null) {
            setCombos(new ArrayList<>());
        }
        return combos;
    }

    public void setCombos(List<Combo> combos) {
        this.combos = combos;
    }

    /**
     * Builds a new list with combos first and loose products after, without the products inside
     * combos. Changing this list leaves the sale's lists as they were, though the items are the
     * same objects.
     */
    public List<SaleItem<?>> getAllItems() {
        List<SaleItem<?>> allItems = new ArrayList<>();
        allItems.addAll(getCombos());
        allItems.addAll(getProducts());
        return allItems;
    }

    public Customer getCustomer() {
        return customer;
    }

    public void setCustomer(Customer customer) {
        this.customer = customer;
    }

    public Address getAddress() {
        return address;
    }

    public void setAddress(Address address) {
        this.address = address;
    }

    public String getFiscalStatus() {
        return fiscalStatus;
    }

    public void setFiscalStatus(String fiscalStatus) {
        this.fiscalStatus = fiscalStatus;
    }

    public String getRegistrationDate() {
        return registrationDate;
    }

    public void setRegistrationDate(String registrationDate) {
        this.registrationDate = registrationDate;
    }

    public Integer getNumber() {
        return number;
    }

    public void setNumber(Integer number) {
        this.number = number;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public FiscalInvoice getInvoice() {
        return invoice;
    }

    public void setInvoice(FiscalInvoice invoice) {
        this.invoice = invoice;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getOfflineCode() {
        return offlineCode;
    }

    public void setOfflineCode(String offlineCode) {
        this.offlineCode = offlineCode;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getSourceSale() {
        return sourceSale;
    }

    public void setSourceSale(String sourceSale) {
        this.sourceSale = sourceSale;
    }

    public String getSourceStatus() {
        return sourceStatus;
    }

    public void setSourceStatus(String sourceStatus) {
        this.sourceStatus = sourceStatus;
    }

    public String getSourceCode() {
        return sourceCode;
    }

    public void setSourceCode(String sourceCode) {
        this.sourceCode = sourceCode;
    }

    public String getSourceTap() {
        return sourceTap;
    }

    public void setSourceTap(String sourceTap) {
        this.sourceTap = sourceTap;
    }

    public boolean hasSourceTap() {
        return getSourceTap() != null;
    }

    public boolean isConsumptionTap() {
        return consumptionTap;
    }

    public void setConsumptionTap(boolean consumptionTap) {
        this.consumptionTap = consumptionTap;
    }

    public boolean isConfirmAutomaticTap() {
        return confirmAutomaticTap;
    }

    public void setConfirmAutomaticTap(boolean confirmAutomaticTap) {
        this.confirmAutomaticTap = confirmAutomaticTap;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }

    public String getDeletedAt() {
        return deletedAt;
    }

    public void setDeletedAt(String deletedAt) {
        this.deletedAt = deletedAt;
    }

    public String getOriginalValueReceivedCash() {
        return originalValueReceivedCash;
    }

    public void setOriginalValueReceivedCash(String originalValueReceivedCash) {
        this.originalValueReceivedCash = originalValueReceivedCash;
    }

    public String getPrintPointIdCustomer() {
        return printPointIdCustomer;
    }

    public void setPrintPointIdCustomer(String printPointIdCustomer) {
        this.printPointIdCustomer = printPointIdCustomer;
    }

    public String getPrintPointIdGeneral() {
        return printPointIdGeneral;
    }

    public void setPrintPointIdGeneral(String printPointIdGeneral) {
        this.printPointIdGeneral = printPointIdGeneral;
    }

    public Boolean getFiscalContingency() {
        return fiscalContingency;
    }

    public String getExchangeFor() {
        return exchangeFor;
    }

    public void setExchangeFor(String exchangeFor) {
        this.exchangeFor = exchangeFor;
    }

    public boolean isReceivedOffline() {
        return receivedOffline;
    }

    public void setReceivedOffline(boolean receivedOffline) {
        this.receivedOffline = receivedOffline;
    }

    public List<String> getCustomerServiceIds() {
        if (customerServiceIds == null) {
            setCustomerServiceIds(new ArrayList<>());
        }
        return customerServiceIds;
    }

    public void setCustomerServiceIds(List<String> customerServiceIds) {
        this.customerServiceIds = customerServiceIds;
    }

    public List<String> getCustomerServiceNames() {
        if (customerServiceNames == null) {
            setCustomerServiceNames(new ArrayList<>());
        }
        return customerServiceNames;
    }

    public void setCustomerServiceNames(List<String> customerServiceNames) {
        this.customerServiceNames = customerServiceNames;
    }

    public String getSourceLogistic() {
        return sourceLogistic;
    }

    public void setSourceLogistic(String sourceLogistic) {
        this.sourceLogistic = sourceLogistic;
    }

    public String getLogisticId() {
        return logisticId;
    }

    public void setLogisticId(String logisticId) {
        this.logisticId = logisticId;
    }

    public String getLogisticExternalCode() {
        return logisticExternalCode;
    }

    public void setLogisticExternalCode(String logisticExternalCode) {
        this.logisticExternalCode = logisticExternalCode;
    }

    public String getLogisticStatus() {
        return logisticStatus;
    }

    public void setLogisticStatus(String logisticStatus) {
        this.logisticStatus = logisticStatus;
    }

    public String getLogisticMerchant() {
        return logisticMerchant;
    }

    public void setLogisticMerchant(String logisticMerchant) {
        this.logisticMerchant = logisticMerchant;
    }

    public String getEstimatedDeliveryAt() {
        return estimatedDeliveryAt;
    }

    public void setEstimatedDeliveryAt(String estimatedDeliveryAt) {
        this.estimatedDeliveryAt = estimatedDeliveryAt;
    }

    /**
     * Queries a new PointOfSaleRepository on every call with nothing cached. Unlike
     * getPosStatusDetailInfo, it passes an empty or null posStatusId straight to the repository.
     */
    public PointOfSale getPosStatusInfo() {
        return new PointOfSaleRepository().findPointOfSaleByPosStatusId(posStatusId);
    }

    public PosStatus getPosStatusDetailInfo() {
        return FormatUtils.isEmptyText(posStatusId) ? null : new PointOfSaleRepository().findPosStatus(posStatusId);
    }

    /**
     * A null or empty id returns null without a query. Otherwise PrintPointDao looks up only an
     * active print point, and getPrintPointGeneral does the same.
     */
    public PrintPoint getPrintPointCustomer() {
        if (printPointIdCustomer == null || printPointIdCustomer.isEmpty()) {
            return null;
        }
        return new PrintPointDao().findActive(printPointIdCustomer);
    }

    public PrintPoint getPrintPointGeneral() {
        if (printPointIdGeneral == null || printPointIdGeneral.isEmpty()) {
            return null;
        }
        return new PrintPointDao().findActive(printPointIdGeneral);
    }

    public boolean isTotem() {
        return "TOTEM".equals(appType);
    }

    public boolean isPosA() {
        return "POS-A".equals(appType);
    }

    public boolean isTotemOrPosA() {
        return isTotem() || isPosA();
    }

    /**
     * True only for sales flagged for delivery whose source and sourceType resolve to a
     * DeliveryPlatform. isPrintable, requiresFiscalIssue and getSaleTypeLabel depend on it.
     */
    public boolean needsExternalDelivery() {
        return isFlgDelivery() && !FormatUtils.isNull(DeliveryPlatform.resolve(getSource(), getSourceType()));
    }

    public boolean hasNonEmptySourceTap() {
        return sourceTap != null && !sourceTap.isEmpty();
    }

    public boolean isTapActive() {
        return !FormatUtils.isNull(isTap) && isTap;
    }

    public boolean isStatusOpen() {
        return "1".equals(statusId);
    }

    public boolean isStatusClosed() {
        return "2".equals(statusId);
    }

    /**
     * Any one of three signals counts: status "3", a cancellation record or a deletion timestamp.
     */
    public boolean isStatusCanceled() {
        return "3".equals(statusId) || canceled != null || deletedAt != null;
    }

    public boolean hasSourceLogistic() {
        return !FormatUtils.isEmptyText(getSourceLogistic());
    }

    /**
     * True when a logistic source is set and equals the sale source.
     */
    public boolean isSourceLogisticOwn() {
        return hasSourceLogistic() && getSourceLogistic().equals(getSource());
    }

    public boolean hasInvoice() {
        return !FormatUtils.isNull(getInvoice());
    }

    public SaleCancellation getCanceled() {
        return canceled;
    }

    public void setCanceled(SaleCancellation canceled) {
        this.canceled = canceled;
    }

    /**
     * Looks the seller up through a new UserDao on each call, passing sellerId as it is.
     */
    public User getSeller() {
        return new UserDao().findById(sellerId);
    }

    public String getSatId() {
        return satId;
    }

    public void setSatId(String satId) {
        this.satId = satId;
    }

    public boolean hasCustomerService() {
        return hasCustomerService != null && hasCustomerService;
    }

    public void setHasCustomerService(Boolean hasCustomerService) {
        this.hasCustomerService = hasCustomerService;
    }

    public Boolean getPendingCancel() {
        return pendingCancel;
    }

    public boolean isPendingCancel() {
        return !FormatUtils.isNull(pendingCancel) && pendingCancel;
    }

    public void setPendingCancel(Boolean pendingCancel) {
        this.pendingCancel = pendingCancel;
    }

    /**
     * Checks the expanded list, so a product inside a combo that is marked for automatic
     * production also makes this true.
     */
    public boolean hasTakeAway() {
        for (Product product : getExpandedProducts()) {
            if (product.isAutomaticProduction()) return true;
        }

        return false;
    }

    // Products of the sale plus the products inside combos, scaled by the combo amount
    public List<Product> getExpandedProducts() {
        // Starts from a copy of the loose product list. Combo products are appended as copies, so
        // the combo's own products keep their amounts.
        ArrayList<Product> allProducts = new ArrayList<>(getProducts());

        getCombos().forEach(combo -> {
            combo.getProducts().forEach(product -> {
                Product comboProduct = product.copy();
                // Both amount and total are multiplied by the combo amount. Example: combo amount
                // 2 holding a product with amount 1.5 and total 6 gives the copy amount 3 and
                // total 12.
                BigDecimal finalAmount = FormatUtils.parseDecimalOrZero(comboProduct.getAmount())
                        .multiply(FormatUtils.parseDecimalOrZero(combo.getAmount()));

                comboProduct.setAmount(finalAmount.toPlainString());
                comboProduct.setTotalValue(FormatUtils.parseDecimalOrZero(comboProduct.getTotalValue())
                        .multiply(FormatUtils.parseDecimalOrZero(combo.getAmount()))
                        .toString());

                // A product without its own split group inherits the combo's, so split-group
                // filters treat it like the combo.
                if (FormatUtils.isEmptyText(comboProduct.getSplitGroupId())) {
                    comboProduct.setSplitGroupId(combo.getSplitGroupId());
                }

                allProducts.add(comboProduct);
            });
        });

        return allProducts;
    }

    /**
     * Keeps only stock-controlled entries: each valid expanded product that has stock control,
     * plus each of its stock-controlled additionals. The additionals are turned into Product
     * objects by a JSON round trip through toJson4 and fromJson2. An invalid product is skipped
     * together with its additionals.
     */
    public List<Product> getSplitProducts() {
        ArrayList<Product> products = new ArrayList<>();

        this.getExpandedProducts().forEach(product -> {
            if (!product.isValid()) return;

            if (product.isFlgStockControl()) {
                products.add(product);
            }

            product.getAdditionals().stream()
                    .filter(SaleItem::isFlgStockControl)
                    .forEach(additional -> {
                        products.add((Product) new Product().fromJson2(additional.toJson4()));
                    });
        });

        return products;
    }

    public boolean hasVoucher() {
        return !FormatUtils.isEmptyText(getVoucherCode());
    }

    public String getVoucherCode() {
        return voucherCode;
    }

    public void setVoucherCode(String voucherCode) {
        this.voucherCode = voucherCode;
    }

    public Boolean getVoucherPercentage() {
        return voucherPercentage;
    }

    public void setVoucherPercentage(Boolean voucherPercentage) {
        this.voucherPercentage = voucherPercentage;
    }

    public String getVoucherOrigin() {
        return voucherOrigin;
    }

    public void setVoucherOrigin(String voucherOrigin) {
        this.voucherOrigin = voucherOrigin;
    }

    public Boolean getFlgCumulativePromotion() {
        return flgCumulativePromotion;
    }

    public void setFlgCumulativePromotion(Boolean flgCumulativePromotion) {
        this.flgCumulativePromotion = flgCumulativePromotion;
    }

    public String getPromotionId() {
        return promotionId;
    }

    public void setPromotionId(String promotionId) {
        this.promotionId = promotionId;
    }

    public String getPromotionName() {
        return promotionName;
    }

    public void setPromotionName(String promotionName) {
        this.promotionName = promotionName;
    }

    public Integer getNumPeople() {
        return numPeople;
    }

    public void setNumPeople(Integer numPeople) {
        this.numPeople = numPeople;
    }

    public boolean isTypeSc() {
        return typeSc;
    }

    public void setTypeSc(boolean typeSc) {
        this.typeSc = typeSc;
    }

    public String getScExternalCode() {
        return scExternalCode;
    }

    public void setScExternalCode(String scExternalCode) {
        this.scExternalCode = scExternalCode;
    }

    public boolean isInvalid() {
        return isInvalid;
    }

    public void setInvalid(boolean invalid) {
        isInvalid = invalid;
    }

    public String getSourceCompany() {
        return sourceCompany;
    }

    public void setSourceCompany(String sourceCompany) {
        this.sourceCompany = sourceCompany;
    }

    public String getSourceType() {
        return sourceType;
    }

    public void setSourceType(String sourceType) {
        this.sourceType = sourceType;
    }

    public boolean isDisablePrint() {
        return disablePrint;
    }

    /**
     * True only when autoOnlineInvoice is set, the sale is not consigned and it has no devolution
     * date.
     */
    public boolean needsOnlineInvoice() {
        return autoOnlineInvoice && isDevolutionPending();
    }

    public void setAutoOnlineInvoice(boolean autoOnlineInvoice) {
        this.autoOnlineInvoice = autoOnlineInvoice;
    }

    /**
     * True for a sale that is not consigned and has no devolution date.
     */
    public boolean isDevolutionPending() {
        return !isFlgConsigned() && FormatUtils.isEmptyText(getDevolutionDate());
    }

    public boolean isFlgConsigned() {
        return flgConsigned;
    }

    public void setFlgConsigned(boolean flgConsigned) {
        this.flgConsigned = flgConsigned;
    }

    public String getConsignedOrderId() {
        return consignedOrderId;
    }

    public void setConsignedOrderId(String consignedOrderId) {
        this.consignedOrderId = consignedOrderId;
    }

    public boolean hasConsignedOrder() {
        return isFlgConsigned() && FormatUtils.isEmptyText(getConsignedOrderId());
    }

    public String getExpectedDevolutionDate() {
        return expectedDevolutionDate;
    }

    public void setExpectedDevolutionDate(String expectedDevolutionDate) {
        this.expectedDevolutionDate = expectedDevolutionDate;
    }

    public String getDevolutionDate() {
        return devolutionDate;
    }

    public void setDevolutionDate(String devolutionDate) {
        this.devolutionDate = devolutionDate;
    }

    /**
     * A sale with no payments counts as ready. Otherwise at least one payment must report
     * isOnline.
     */
    public boolean isPaymentsReady() {
        return getPayments().isEmpty() || getPayments().stream().anyMatch(Payment::isOnline);
    }

    /**
     * initializeNewSale uses this to decide whether the DAV number is also stored in
     * scExternalCode.
     */
    public boolean requiresFiscalIssue() {
        return isTotem() || isPosA() || needsExternalDelivery() || hasNonEmptySourceTap();
    }

    public String getIntegrationAddinfo() {
        return integrationAddinfo;
    }

    public void setIntegrationAddinfo(String integrationAddinfo) {
        this.integrationAddinfo = integrationAddinfo;
    }

    /**
     * Parses the stored text through FormatUtils.parseOrgJsonObject on each call. Changes are only
     * kept when written back through putIntegrationAddinfoObject, which reserializes the whole
     * object.
     */
    public JSONObject getIntegrationAddinfoJson() {
        return FormatUtils.parseOrgJsonObject(getIntegrationAddinfo());
    }

    public JSONObject getIntegrationAddinfoObject(String key) {
        JSONObject addinfo = getIntegrationAddinfoJson();
        if (FormatUtils.isNull(addinfo)) return null;

        // optJSONObject gives null when the key is missing or its value is not a JSON object.
        return addinfo.optJSONObject(key);
    }

    public void putIntegrationAddinfoObject(String key, JSONObject object) {
        // Other keys already stored are kept and only the given key is replaced. A new object is
        // started when the parser returns null. With org.json, putting a null object removes the
        // key.
        JSONObject baseObject = getIntegrationAddinfoJson();
        if (FormatUtils.isNull(baseObject)) {
            baseObject = new JSONObject();
        }

        baseObject.put(key, object);

        setIntegrationAddinfo(baseObject.toString());
    }
    //</editor-fold>

    // Collapses all cash payments (code "1") into a single MONEY payment
    public void mergeCashPayments() {
        // Walks every payment once. Payments with code "1" add all their installment values into
        // cashValue, and the nfeCode of the last one is kept. Every other payment goes into
        // removePayments, which despite its name is the list that survives.
        BigDecimal cashValue = new BigDecimal(0);
        List<Payment> removePayments = new ArrayList<>();
        String nfeCode = null;

        for (Payment payment : getPayments()) {
            // prepareForSubmit runs on every payment, cash or not, before its code is read.
            payment.prepareForSubmit();

            if (payment.getPaymentCode().equals("1")) {
                for (Installment installment : payment.getInstallments()) {
                    cashValue = cashValue.add(new BigDecimal(installment.getValue()));
                }

                nfeCode = payment.getNfeCode();
            } else {
                removePayments.add(payment);
            }
        }

        // compareTo below 1 means the cash sum is zero or less. The cash payments are then dropped
        // and only the other payments remain.
        if (cashValue.compareTo(new BigDecimal(0)) < 1) {
            this.setPayments(removePayments);
            return;
        }

        // getChangeValue still reads the old payment list here, cash payments included. With a
        // change amount, the received cash keeps the full sum, and the change is taken off the
        // merged payment only when the other payments plus the remaining cash still cover the
        // total.
        if (getChangeValue() != null && !getChangeValue().isEmpty()) {
            setOriginalValueReceivedCash(cashValue.toString());

            BigDecimal current = new BigDecimal(getChangeValue());

            if (current.compareTo(cashValue) < 0) {
                BigDecimal diff = cashValue.subtract(current);
                for (Payment payment : removePayments) {
                    diff = diff.add(new BigDecimal(payment.getInstallmentsTotal()));
                }

                // Example: total 40, cash 50, change 10 and no other payment give diff 40, which
                // is not below 40. The merged cash becomes 40 while originalValueReceivedCash
                // stays 50.
                if (diff.compareTo(new BigDecimal(getTotalValueText())) > -1) {
                    cashValue = cashValue.subtract(current);
                }
            }
        }

        // The merged payment has a single installment and is appended after the non-cash payments,
        // so it ends up last whatever the original order was.
        List<Installment> installments = new ArrayList<>();
        installments.add(new Installment(cashValue.doubleValue()));

        Payment cashPayment = new Payment();
        cashPayment.setPaymentMethodId(1);
        cashPayment.setPaymentMethod("Dinheiro");
        cashPayment.setMethod("MONEY");
        cashPayment.setInstallments(installments);
        cashPayment.setNfeCode(nfeCode);

        removePayments.add(cashPayment);

        this.setPayments(removePayments);
    }

    /**
     * Sums top-level product and combo totals without expanding combos. The BigDecimal constructor
     * throws on a null or non-numeric total. getItemsTotal gives the same sum through
     * getTotalValueDecimal.
     */
    public String getItemsTotalValueString() {
        BigDecimal total = BigDecimal.ZERO;

        for (Product product : getProducts()) {
            total = total.add(new BigDecimal(product.getTotalValue()));
        }

        for (Combo combo : getCombos()) {
            total = total.add(new BigDecimal(combo.getTotalValue()));
        }

        return total.toPlainString();
    }

    public BigDecimal getItemsTotal() {
        BigDecimal total = BigDecimal.ZERO;
        for (Product product : getProducts()) {
            total = total.add(product.getTotalValueDecimal());
        }

        for (Combo combo : getCombos()) {
            total = total.add(combo.getTotalValueDecimal());
        }

        return total;
    }

    /**
     * Sums the installment totals of every payment. Each total must be numeric text, or the
     * BigDecimal constructor throws.
     */
    public String getPaymentsTotalString() {
        return getPayments().stream()
                .map(p -> new BigDecimal(p.getInstallmentsTotal()))
                .reduce(BigDecimal.ZERO, BigDecimal::add)
                .toPlainString();
    }

    /**
     * Counts loose product amounts plus each combo product's amount times its combo amount; the
     * combos themselves add nothing. Example: 2 loose units plus a combo of amount 3 holding two
     * products of amount 1 give 8.
     */
    public String getProductsQuantityTotal() {
        BigDecimal total = BigDecimal.ZERO;
        for (Product product : getProducts()) {
            total = total.add(new BigDecimal(product.getAmount()));
        }

        for (Combo combo : getCombos()) {
            for (Product product : combo.getProducts()) {
                total = total.add(new BigDecimal(product.getAmount()).multiply(new BigDecimal(combo.getAmount())));
            }
        }

        return total.toPlainString();
    }

    /**
     * Delivery is checked before totem, so a totem sale flagged for delivery reports a delivery
     * type. A delivery flag with any deliveryType other than DELIVERY, or none, is treated as
     * withdrawal.
     */
    public String getSaleType() {
        if (isFlgDelivery()) {
            if (isDelivery()) {
                return "delivery";
            } else {
                return "delivery_withdrawal";
            }
        } else if (isTotem()) {
            return "totem";
        } else {
            return "point_of_sale";
        }
    }

    /**
     * An external delivery is labelled with the store id that IntegrationFactory resolves for
     * source and sourceType. The other labels follow the same order as getSaleType.
     */
    public String getSaleTypeLabel() {
        if (needsExternalDelivery()) {
            return IntegrationFactory.resolveStoreId(getSource(), getSourceType());
        } else if (isFlgDelivery()) {
            if (isDelivery()) {
                return "Entrega";
            } else {
                return "Retirada";
            }
        } else if (isTotem()) {
            return "Totem";
        }

        return "PDV (Balcão)";
    }

    /**
     * Prepares a sale before its first save and returns this for chaining. Items are numbered
     * first, so every item has a code before the observation and the sale code are set.
     */
    public Sale initializeNewSale() {
        assignItemNumbers();

        // The payload map keys, which are the card identifiers and the voucher code, are joined
        // with commas and appended to the observation after a space.
        List<String> changedFieldNames = new ArrayList<>(buildPayloadMap().keySet());
        String changedFieldsString = String.join(",", changedFieldNames);
        String newObs = FormatUtils.isEmptyText(getObservation()) ? changedFieldsString : getObservation() + " " + changedFieldsString;
        setObservation(newObs);

        fiscalStatus = ProcessingStatus.PENDING.toString();

        InvoiceSettingsRepository invoiceSettingsRepository = new InvoiceSettingsRepository();

        // The DAV series lookup runs inside PlainAction.run. It returns early when no series or no
        // series name comes back, which leaves code as it was.
        if (invoiceSettingsRepository.isEnabled()) {
            setTypeSc(true);

            PlainAction.run(() -> {
                Serie davSerie = invoiceSettingsRepository.nextDavSerie();

                if (FormatUtils.isNull(davSerie) || FormatUtils.isEmptyText(davSerie.getName())) return;

                // The series name is padded to three digits and the current number to nine. Series
                // "7" with number 42 gives "007000000042".
                setCode(String.format("%03d", FormatUtils.parseIntOrZero(davSerie.getName())) + String.format("%09d", davSerie.getCurrentNumber()));

                if (requiresFiscalIssue()) {
                    setScExternalCode(davSerie.getCurrentNumber().toString());
                }
            });
        }

        // Fallback when no series code was produced. A code already present on the sale is kept.
        if (FormatUtils.isEmptyText(code)) {
            code = new SaleDao().newSaleId();
        }

        // offlineCode takes the final code, so later calls to assignItemNumbers through
        // stampUpdate avoid reusing it.
        this.offlineCode = code;
        this.registrationDate = FormatUtils.nowDateTimeMillis();

        return this;
    }

    /**
     * Sets createdAt and updatedAt to the same instant.
     */
    public Sale stampCreation() {
        createdAt = FormatUtils.nowDateTimeMillis();
        updatedAt = createdAt;

        return this;
    }

    /**
     * Also numbers any item still lacking a code, so items added after creation get codes on each
     * update.
     */
    public Sale stampUpdate() {
        assignItemNumbers();
        updatedAt = FormatUtils.nowDateTimeMillis();

        return this;
    }

    /**
     * Returns a new Sale built by Gson with SaleDeserializer. The receiver only supplies its class
     * and is left unchanged.
     */
    public Sale parseJson(String value) {
        return new GsonBuilder()
                .registerTypeAdapter(getClass(), new SaleDeserializer())
                .create().fromJson(value, getClass());
    }

    @Override
    public String toPrettyJson() {
        return toJsonWithOptions(false);
    }

    /**
     * Null fields are written out. addOptions is handed to SaleSerializer, and toPrettyJson passes
     * false.
     */
    public String toJsonWithOptions(boolean addOptions) {
        return new GsonBuilder()
                .registerTypeAdapter(getClass(), new SaleSerializer(addOptions))
                .serializeNulls().create().toJson(this);
    }

    /**
     * Returns false at the first failed rule instead of collecting errors. validate calls it after
     * ModelValidator has passed.
     */
    @Override
    public boolean isValid() {
        boolean valid = true;

        if (getKey() == null || getKey().isEmpty()) return false;
        if (getAppKey() == null || getAppKey().isEmpty()) return false;

        // When present, each id must be numeric text greater than zero. Non-numeric text makes
        // Long.parseLong throw NumberFormatException, which is not caught at this point.
        if (getUserId() != null && Long.parseLong(getUserId()) <= 0) return false;
        if (getSellerId() != null && Long.parseLong(getSellerId()) <= 0) return false;
        if (getCarrierId() != null && Long.parseLong(getCarrierId()) <= 0) return false;

        if (getStatusId() != null && Long.parseLong(getStatusId()) <= 0) return false;
        if (getStatusDetailId() != null && Long.parseLong(getStatusDetailId()) <= 0) return false;

        try {
            // Change is read through getChangeValue, so a computed change is checked as well. The
            // amounts are parsed with a null default, and only a null total is rejected.
            BigDecimal change = FormatUtils.parseDecimalOrDefault(getChangeValue(), null);
            BigDecimal discount = FormatUtils.parseDecimalOrDefault(getDiscountText(), null);
            BigDecimal total = FormatUtils.parseDecimalOrDefault(getTotalValueText(), null);
            BigDecimal deliveryTax = FormatUtils.parseDecimalOrDefault(getDeliveryTaxText(), null);
            BigDecimal taxValue = FormatUtils.parseDecimalOrDefault(getTaxValueText(), null);
            BigDecimal totalValueToTax = FormatUtils.doubleToDecimal(getTotalValueToTax(), null);

            if (FormatUtils.isNegativeDecimal(change) || !FormatUtils.isWithinLimit(change)) return false;

            if (FormatUtils.isNegativeDecimal(discount) || !FormatUtils.isWithinLimit(discount)) return false;

            if (FormatUtils.isNull(total) || FormatUtils.isNegativeDecimal(total) || !FormatUtils.isWithinLimit(total)) return false;
            if (FormatUtils.isNegativeDecimal(deliveryTax) || !FormatUtils.isWithinLimit(deliveryTax)) return false;
            if (FormatUtils.isNegativeDecimal(taxValue) || !FormatUtils.isWithinLimit(taxValue)) return false;
            if (FormatUtils.isNegativeDecimal(totalValueToTax) || !FormatUtils.isWithinLimit(totalValueToTax)) return false;
        } catch (Exception e) {
            // Any exception raised while parsing or checking the amounts makes the sale invalid.
            e.printStackTrace();
            return false;
        }

        if (getDeliveryType() != null) {
            try {
                // valueOf throws unless deliveryType exactly matches a TransactionType constant
                // name.
                TransactionType.valueOf(getDeliveryType());
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        // Both saleStart and saleEnd are required and must parse in the date-time format without
        // milliseconds.
        if (getSaleStart() == null || FormatUtils.parseDateTimeNoMillis(getSaleStart()) == null) return false;
        if (getSaleEnd() == null || FormatUtils.parseDateTimeNoMillis(getSaleEnd()) == null) return false;

        if (getObservation() != null && getObservation().length() > 400) return false;

        if (getContingencyCode() != null && getContingencyCode().length() > 150) return false;

        for (Payment payment : getPayments()) {
            if (!payment.isValid()) return false;
        }

        // A sale needs at least one loose product or combo, while its payment list may be empty.
        if (getProducts().isEmpty() && getCombos().isEmpty()) return false;

        for (Product product : getProducts()) {
            if (!product.isValid()) return false;
        }

        for (Combo combo : getCombos()) {
            if (!combo.isValid()) return false;
        }

        if (getCustomer() != null && !getCustomer().isValid()) return false;

        if (getCanceled() != null && !getCanceled().isValid()) return false;

        // Sales flagged for delivery may not carry customer service ids.
        if (isFlgDelivery() && !getCustomerServiceIds().isEmpty()) return false;

        // All card transaction ids and the voucher origin must be a single value. Two distinct
        // values in the payload map make the sale invalid, while an empty map or one shared value
        // passes.
        boolean changedCards = buildPayloadMap().values().stream().distinct().count() > 1;
        if (changedCards) return false;

        return valid;
    }

    /**
     * Applies only the keys present in input. The returned JSON object echoes the values that were
     * set, so the caller learns which fields were touched.
     */
    public JSONObject updateFromJson(JSONObject input) {
        JSONObject jsonResponse = new JSONObject();

        if (input.has("pos_status_id")) {
            posStatusId = input.get("pos_status_id").toString();
            jsonResponse.put("pos_status_id", posStatusId);
        }

        if (input.has("status_id")) {
            statusId = input.get("status_id").toString();
            jsonResponse.put("status_id", statusId);
        }

        if (input.has("status_detail_id")) {
            // An explicit JSON null clears status_detail_id, and likewise carrier_id,
            // carrier_name, observation and exchange below.
            statusDetailId = input.isNull("status_detail_id") ? null : input.get("status_detail_id").toString();
            jsonResponse.put("status_detail_id", statusDetailId);
        }

        if (input.has("carrier_id")) {
            carrierId = input.isNull("carrier_id") ? null : input.get("carrier_id").toString();
            jsonResponse.put("carrier_id", carrierId);
        }

        if (input.has("carrier_name")) {
            carrierName = input.isNull("carrier_name") ? null : input.get("carrier_name").toString();
            jsonResponse.put("carrier_name", carrierName);
        }

        if (input.has("observation")) {
            observation = input.isNull("observation") ? null : input.get("observation").toString();
            jsonResponse.put("observation", observation);
        }

        if (input.has("source_status")) {
            // source_status is written and echoed only when it is not null and differs from the
            // current value.
            if (!input.isNull("source_status") && !input.get("source_status").equals(sourceStatus)) {
                sourceStatus = input.get("source_status").toString();
                jsonResponse.put("source_status", sourceStatus);
            }
        }

        if (input.has("exchange")) {
            exchange = input.isNull("exchange") ? null : input.optString("exchange");
            jsonResponse.put("exchange", exchange);
        }

        if (input.has("payments")) {
            JSONArray paymentsJson = input.optJSONArray("payments");

            if (!FormatUtils.isNull(paymentsJson)) {
                // A payments array replaces the whole list, with each entry parsed through
                // fromJson2.
                setPayments(new ArrayList<>());

                paymentsJson.forEach(json -> getPayments().add(new Payment().fromJson2(json.toString())));
            }

            // Cash merging runs whenever the key is present, even when its value is not an array
            // and the old payments stay in place.
            mergeCashPayments();

            // The response lists the payments as they stand after merging.
            if (!FormatUtils.isNull(paymentsJson)) {
                jsonResponse.put("payments", getPayments().stream()
                        .map(p -> new JSONObject(p.toJsonString3()))
                        .collect(Collectors.toList()));
            }
        }

        return jsonResponse;
    }

    /**
     * Creates consumption coupons and also attaches each coupon to the product or combo it came
     * from. Nothing is produced when the company config disables coupons, or when customer service
     * ids exist but hasCustomerService is not true.
     */
    public List<ConsumptionCoupon> generateUnits() {
        List<ConsumptionCoupon> consumptionCoupons = new ArrayList<>();
        CouponRepository couponRepository = new CouponRepository();

        CompanyConfig companyConfig = new AppSessionDao().findCurrent()
                .getGeneralSetting()
                .getCompany()
                .getCompanyConfig();

        if (!companyConfig.isFlgConsumptionCoupon()) return consumptionCoupons;
        if (!getCustomerServiceIds().isEmpty() && !hasCustomerService()) return consumptionCoupons;

        consumptionCoupons.addAll(generateProductUnits(companyConfig, getProducts()));

        getCombos().forEach(combo -> {
            // Combos in a split group are skipped entirely.
            if (combo.getSplitGroupId() != null && !combo.getSplitGroupId().isEmpty()) return;

            double amount = Double.parseDouble(combo.getAmount());
            double value = Double.parseDouble(combo.getUnitaryValue());

            // A non-splittable combo repeats its products' coupons once per pass. The loop runs
            // while i < amount, so amount 2.5 makes three passes.
            if (!combo.isSplittable()) {
                for (int i = 0; i < amount; i++) {
                    consumptionCoupons.addAll(generateProductUnits(companyConfig, combo.getProducts()));
                }
                return;
            }

            // A JSON copy without products serves only to compute the unit name, which leaves the
            // real combo untouched.
            Combo totalsCombo = (Combo) new Combo().fromJson2(combo.toJson4());
            totalsCombo.setProducts(null);

            // A whole amount yields one coupon per unit, each valued at the unitary value, so
            // amount 3 makes three coupons.
            if (amount == Math.floor(amount)) {
                totalsCombo.setAmount("1");

                String unitName = totalsCombo.getUnitName();

                for (int i = 0; i < amount; i++) {
                    ConsumptionCoupon coupon = couponRepository.createCoupon(companyConfig, value, unitName, combo.getCode());

                    combo.getConsumptionCoupons().add(coupon);
                    consumptionCoupons.add(coupon);
                }

                return;
            }

            // A fractional amount yields a single coupon, still valued at the unitary value;
            // amount 1.5 gives one coupon.
            ConsumptionCoupon coupon = couponRepository.createCoupon(companyConfig, value, totalsCombo.getUnitName(), combo.getCode());

            combo.getConsumptionCoupons().add(coupon);
            consumptionCoupons.add(coupon);
        });

        return consumptionCoupons;
    }

    /**
     * Applies the same rules to a product list. Split-group and non-splittable products are
     * skipped, a whole amount gives one coupon per unit and a fractional amount gives one coupon,
     * each valued at the unitary value.
     */
    private List<ConsumptionCoupon> generateProductUnits(CompanyConfig companyConfig, List<Product> products) {
        List<ConsumptionCoupon> consumptionCoupons = new ArrayList<>();
        CouponRepository couponRepository = new CouponRepository();

        products.forEach(product -> {
            if (product.getSplitGroupId() != null && !product.getSplitGroupId().isEmpty()) return;
            if (!product.isSplittable()) return;

            double amount = Double.parseDouble(product.getAmount());
            double value = Double.parseDouble(product.getUnitaryValue());

            // The normalized copy only feeds getUnitName. It is set to amount 1 and given at most
            // one observation per unit.
            Product totalsProduct = product.copy();
            totalsProduct.normalizeAttributes();

            if (amount == Math.floor(amount)) {
                totalsProduct.setAmount("1");

                for (int i = 0; i < amount; i++) {
                    List<String> observations = new ArrayList<>();

                    // The i-th observation goes with the i-th unit, and later units get none.
                    // Example: amount 3 with two observations gives the third unit an empty list.
                    if (product.getObservations().size() > i) {
                        observations.add(product.getObservations().get(i));
                    }

                    totalsProduct.setObservations(observations);

                    ConsumptionCoupon coupon = couponRepository.createCoupon(companyConfig, value, totalsProduct.getUnitName(), product.getCode());

                    product.getConsumptionCoupons().add(coupon);
                    consumptionCoupons.add(coupon);
                }
            } else {
                ConsumptionCoupon coupon = couponRepository.createCoupon(companyConfig, value, totalsProduct.getUnitName(), product.getCode());

                product.getConsumptionCoupons().add(coupon);
                consumptionCoupons.add(coupon);
            }
        });

        return consumptionCoupons;
    }

    /**
     * Gives a code to each loose product, each combo and each product inside a combo that has
     * none. Items that already have a code keep it.
     */
    public void assignItemNumbers() {
        SaleDao saleDao = new SaleDao();

        // Draws codes until one is used neither by the sale nor by any of its items
        JsonConsumer<SaleItem> assignCode = (SaleItem item) -> {
            // A draw equal to the offline code, or to any product, combo or combo product code, is
            // discarded and drawn again.
            while (FormatUtils.isEmptyText(item.getCode())) {
                String random = saleDao.newRandomCode();

                if (random.equals(getOfflineCode())) continue;
                if (getProducts().stream().anyMatch(p -> random.equals(p.getCode()))) continue;
                if (getCombos().stream().anyMatch(c -> random.equals(c.getCode()) ||
                        c.getProducts().stream().anyMatch(p -> random.equals(p.getCode())))) continue;

                item.setCode(random);
                break;
            }
        };

        // Runs the assignments inside PlainRunner.run, products before combos, and each combo
        // before its products.
        PlainRunner.run(() -> {
            getProducts().forEach(assignCode::accept);

            getCombos().forEach(combo -> {
                assignCode.accept(combo);
                combo.getProducts().forEach(assignCode::accept);
            });
        });
    }

    /**
     * Copies products through a Gson round trip using each product's runtime class, so subclasses
     * survive. An empty input is returned as the same list, not a copy.
     */
    public List<Product> cloneProducts(List<Product> products) {
        if (products.isEmpty()) return products;

        List<Product> newProducts = new ArrayList<>();

        for (Product product : products) {
            double amount = Double.parseDouble(product.getAmount());

            String clone = JsonUtils.gson.toJson(product);
            Type type = ((Object) product).getClass();

            // Unitless products with a whole amount become that many single-unit copies, each with
            // a total equal to its unitary value. Amount 3 gives three copies of amount 1.
            if (product.isUnitless() && amount == Math.floor(amount)) {
                for (int i = 0; i < amount; i++) {
                    Product newProduct = JsonUtils.gson.fromJson(clone, type);

                    newProduct.setAmount("1");
                    newProduct.setTotalValue(newProduct.getUnitaryValue());

                    // Observations are spread one per copy, and copies past the last observation
                    // get an empty list. A product without observations leaves the cloned ones as
                    // they are.
                    if (!product.getObservations().isEmpty()) {
                        if (product.getObservations().size() > i) {
                            newProduct.setObservations(Collections.singletonList(product.getObservations().get(i)));
                        } else {
                            newProduct.setObservations(Collections.emptyList());
                        }
                    }

                    newProducts.add(newProduct);
                }
                continue;
            }

            // Other products, including fractional amounts, are copied once without change.
            newProducts.add(JsonUtils.gson.fromJson(clone, type));
        }

        return newProducts;
    }

    public List<Product> copyProducts() {
        return cloneProducts((this.getProducts()));
    }

    /**
     * Applies the same unit splitting to the combo-expanded list, so combo products whose scaled
     * amount is whole are split too.
     */
    public List<Product> copyExpandedProducts() {
        return cloneProducts((this.getExpandedProducts()));
    }

    /**
     * Whole amounts split into single-unit combos valued at the unitary value, and fractional
     * amounts are copied once. With no combos it returns the sale's own list.
     */
    public List<Combo> copyCombos() {
        if (getCombos().isEmpty()) return getCombos();

        List<Combo> newCombos = new ArrayList<>();

        for (Combo combo : getCombos()) {
            double amount = Double.parseDouble(combo.getAmount());

            String clone = JsonUtils.gson.toJson(combo);
            Type type = combo.getClass();

            if (amount != Math.floor(amount)) {
                newCombos.add(JsonUtils.gson.fromJson(clone, type));
                continue;
            }

            for (int i = 0; i < amount; i++) {
                Combo newCombo = JsonUtils.gson.fromJson(clone, type);

                newCombo.setAmount("1");
                newCombo.setTotalValue(newCombo.getUnitaryValue());

                newCombos.add(newCombo);
            }
        }

        return newCombos;
    }

    /**
     * Activates gift cards for tap items and for items carrying a card confirm transaction id, and
     * returns the ones activated. On the first failure, the cards already activated in this call
     * are cancelled before the exception is rethrown.
     */
    public List<SaleItem<?>> persistAllItems() throws Exception {
        List<SaleItem<?>> removeCards = new ArrayList<>();

        for (SaleItem item : getAllItems()) {
            if (item.isTapItem() || !FormatUtils.isEmptyText(item.getCardConfirmTransactionId())) {
                try {
                    IntegrationProvider.activateGiftCard(this, item);
                    removeCards.add(item);
                } catch (Exception e) {
                    cancelGiftCardItems(removeCards);
                    throw e;
                }
            }
        }

        return removeCards;
    }

    /**
     * Redeems prepared payments and payments with a unique id in list order. A failure cancels
     * those already redeemed in this call and rethrows.
     */
    public List<Payment> persistPayments() throws Exception {
        List<Payment> removePayments = new ArrayList<>();

        for (Payment payment : getPayments()) {
            if (payment.isPrepared() || !FormatUtils.isEmptyText(payment.getUniqueIdValue())) {
                try {
                    IntegrationProvider.redeemPayment(this, payment);
                    removePayments.add(payment);
                } catch (Exception e) {
                    cancelPaymentList(removePayments);
                    throw e;
                }
            }
        }

        return removePayments;
    }

    /**
     * Only tap items are selected here, and they are handed to cancelGiftCardItems.
     */
    public void cancelRemovableItems() {
        List<SaleItem<?>> removeCards = new ArrayList<>();

        for (SaleItem item : getAllItems()) {
            if (item.isTapItem()) {
                removeCards.add(item);
            }
        }

        cancelGiftCardItems(removeCards);
    }

    /**
     * A cancellation that throws is not propagated. A removal job carrying the card source, the
     * GIFT_CARD capability, the full sale JSON and the item data goes to the "integration" queue,
     * and the loop moves on.
     */
    public void cancelGiftCardItems(List<SaleItem<?>> items) {
        for (SaleItem item : items) {
            try {
                IntegrationProvider.cancelGiftCard(this, item);
            } catch (Exception e) {
                new JobSubmitter(new IntegrationTransactionRemoveJob(item.getCardSource(), Capability.GIFT_CARD.name(),
                        toJsonString(true), item.formatAll(true)), "integration");
            }
        }
    }

    /**
     * Selects only payments that report isPrepared.
     */
    public void cancelPayments() {
        List<Payment> removePayments = new ArrayList<>();

        for (Payment payment : getPayments()) {
            if (payment.isPrepared()) {
                removePayments.add(payment);
            }
        }

        cancelPaymentList(removePayments);
    }

    /**
     * Failures are queued the same way as for cards, keyed by the payment method and also tagged
     * with the GIFT_CARD capability.
     */
    public void cancelPaymentList(List<Payment> payments) {
        for (Payment payment : payments) {
            try {
                IntegrationProvider.cancelPayment(this, payment);
            } catch (Exception e) {
                new JobSubmitter(new IntegrationTransactionRemoveJob(payment.getMethod(), Capability.GIFT_CARD.name(),
                        toJsonString(true), payment.toJsonString(true)), "integration");
            }
        }
    }

    public Sale persist() throws Exception {
        IntegrationProvider.confirmSale(this);

        return this;
    }

    /**
     * Does nothing for a sale without sourceSale. Integration failures are wrapped in an unchecked
     * RuntimeException.
     */
    public void cancelRemotely() {
        if (FormatUtils.isEmptyText(getSourceSale())) return;

        try {
            IntegrationProvider.cancelSale(this);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The local cancellations run first and absorb their own failures. Only the remote
     * cancellation can make this throw, and only after the local ones have been attempted.
     */
    public void cancelAll() {
        cancelRemovableItems();
        cancelPayments();
        cancelRemotely();
    }

    /**
     * Replaces both lists with new empty ones instead of clearing them, so lists obtained earlier
     * keep their items.
     */
    public void clearItems() {
        setProducts(new ArrayList<>());
        setCombos(new ArrayList<>());
    }

    public void sendEventSimple(String eventType, String status) {
        sendEvent(eventType, status, null);
    }

    /**
     * Sends the sale id, number and pos status id. A null source is sent as "PDV", and the timeout
     * is passed through, with sendEventSimple passing null.
     */
    public void sendEvent(String eventType, String status, Integer timeout) {
        JsonObject json = new JsonObject();

        json.addProperty("sale_id", this.uniqueId);
        json.addProperty("sale_number", this.number);
        json.addProperty("pos_status_id", this.posStatusId);

        MessageSender.sendDeliveryTo(eventType, status, json, source == null ? "PDV" : source, timeout);
    }

    /**
     * Sums costs over the expanded list, combo products included. Unlike amount and total, the
     * cost is not multiplied by the combo amount.
     */
    public BigDecimal getProductsCostTotal() {
        return getExpandedProducts().stream()
                .map(product -> FormatUtils.doubleToDecimalOrZero(product.getCost()))
                .reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    public List<Product> splitItems(boolean included, boolean discountOnly) {
        return splitItems(included, discountOnly, false);
    }

    /**
     * Gathers the sale's totals as decimals, reading missing values through the zero-default
     * parsers. Allocation is left to FormatUtils.allocateItemTotals with the loose products and
     * combos. useGeneralDiscount swaps discount for generalDiscount, and the two-argument form
     * uses discount.
     */
    public List<Product> splitItems(boolean included, boolean discountOnly, boolean useGeneralDiscount) {
        BigDecimal itemsTotalValue = FormatUtils.parseDecimalOrZero(getTotalValueText());
        BigDecimal discount = useGeneralDiscount ? FormatUtils.doubleToDecimalOrZero(getGeneralDiscount()) :
                FormatUtils.parseDecimalOrZero(getDiscountText());

        BigDecimal deliveryTax = FormatUtils.parseDecimalOrZero(getDeliveryTaxText());
        BigDecimal tax = FormatUtils.parseDecimalOrZero(getTaxValueText());
        BigDecimal totalValueToTax = FormatUtils.doubleToDecimalOrZero(getTotalValueToTax());

        return FormatUtils.allocateItemTotals(getProducts(), getCombos(), included, discountOnly,
                itemsTotalValue, discount, deliveryTax, tax, totalValueToTax);
    }

    public boolean hasVoucherPayment() {
        return getPayments().stream().anyMatch(payment -> "12".equals(payment.getPaymentCode()));
    }

    public boolean hasCustomerCredit() {
        return !FormatUtils.isNull(getCustomer()) && getCustomer().isCreditEnabled();
    }

    public boolean hasPendingPayment() {
        return getPayments().stream().anyMatch(Payment::isPending);
    }

    /**
     * The session settings are read only when a payment with code "13" exists, since &&
     * short-circuits.
     */
    public boolean hasOnlineDebitPayment() {
        return getPayments().stream().anyMatch(payment -> "13".equals(payment.getPaymentCode()))
                && new AppSessionDao().getSettingsGroup().getCompanyConfig().isFlgCustomerBillingSetup();
    }

    /**
     * Passes the promotion ids of the sale and of its top-level items, duplicates included, to
     * PromotionDao.existsSynced.
     */
    public boolean hasBlockedTag() {
        return new PromotionDao().existsSynced(collectTags());
    }

    List<String> collectTags() {
        List<String> tags = new ArrayList<>();

        if (!FormatUtils.isEmptyText(getPromotionId())) {
            tags.add(getPromotionId());
        }

        for (SaleItem item : getAllItems()) {
            if (!FormatUtils.isEmptyText(item.getPromotionId())) {
                tags.add(item.getPromotionId());
            }
        }

        return tags;
    }

    /**
     * Maps each card item's identifier to its transaction id and the voucher code to its origin. A
     * repeated key keeps the last value; the voucher goes in after the items, so it overrides an
     * item with the same identifier.
     */
    public Map<String, String> buildPayloadMap() {
        Map<String, String> map = new HashMap<>();

        getAllItems().forEach(item -> {
            if (item.hasCardSource()) {
                map.put(item.getCardIdentifier(), item.getCardTransactionId());
            }
        });

        if (hasVoucher()) {
            map.put(getVoucherCode(), getVoucherOrigin());
        }

        return map;
    }

    /**
     * Tap, totem and POS-A sales never need approval. For other sales, any of the payment,
     * promotion, consignment or credit conditions is enough, and evaluation stops at the first
     * true one, which skips later database lookups.
     */
    public boolean requiresManagerApproval() {
        if (hasSourceTap() || isTotem() || isPosA()) return false;

        return hasVoucherPayment() || hasPendingPayment() || hasOnlineDebitPayment()
                || hasBlockedTag() || isFlgConsigned() || hasCustomerCredit();
    }

    @Override
    public String getLabel() {
        return "sales";
    }

    /**
     * Treats identifier as the sale's JSON text and returns a new parsed Sale.
     */
    @Override
    public Object lookup(String identifier) {
        return parseJson(identifier);
    }

    @Override
    public Object requireInstance() throws ApiException {
        return stampUpdate();
    }

    @Override
    public Object getOriginal() {
        return stampCreation();
    }

    /**
     * ModelValidator runs first. An exception there becomes a 400 error, and reported field errors
     * are thrown with the validator's error list. Only after that does isValid run, failing with a
     * plain 400.
     */
    @Override
    public void validate() throws ValidationException2 {
        ModelValidator validator = new ModelValidator();

        boolean modelValid = true;

        try {
            modelValid = validator.validate(this);
        } catch (Exception e) {
            e.printStackTrace();
            throw new ValidationException2(400);
        }

        if (!modelValid) {
            throw new ValidationException2(validator.getErrors());
        }

        if (!isValid()) {
            throw new ValidationException2(400);
        }
    }

    public String toEscapedJson() {
        return FormatUtils.toJsonDefault(this, true);
    }

    public String toJsonString(boolean ignoreFlag) {
        return FormatUtils.toJsonDefault(this, ignoreFlag);
    }

    /**
     * Normalizes the attributes of every product in the copy, loose and inside combos, before
     * serializing it as escaped JSON.
     */
    public String toDeepJson() {
        Sale copy = (Sale) this.copy();

        for (Product product : copy.getProducts()) {
            product.normalizeAttributes();
        }

        for (Combo combo : copy.getCombos()) {
            for (Product product : combo.getProducts()) {
                product.normalizeAttributes();
            }
        }

        return copy.toEscapedJson();
    }

    /*
     * Nomes com que os emissores fiscais, os recibos e as integrações leem a venda
     */

    public String getId() {
        return getKey();
    }

    public boolean isCanceled() {
        return isStatusCanceled();
    }

    public boolean isClosed() {
        return isStatusClosed();
    }

    public boolean isReturned() {
        return !FormatUtils.isEmptyText(getDevolutionDate());
    }

    // A venda ainda não foi vinculada a um caixa
    public boolean canChangePos() {
        return FormatUtils.isEmptyText(getPosStatusId());
    }

    public String getTotalText() {
        return getTotalValueText();
    }

    public String getServiceFeeText() {
        return getTaxValueText();
    }

    public void setServiceFee(Double serviceFee) {
        setTaxValue(serviceFee);
    }

    public String getIncreaseText() {
        return getDeliveryTaxText();
    }

    public String getDavNumber() {
        return getScExternalCode();
    }

    public Address getDeliveryAddress() {
        return getAddress();
    }

    // Valor pago em cartão
    public Double getCardValue() {
        // Returns null rather than zero when no card or TEF payment exists, so callers can tell
        // the two apart. Matching payments are summed from their value text.
        BigDecimal total = BigDecimal.ZERO;
        boolean found = false;
        for (Payment payment : getPayments()) {
            if (payment.isCardPayment() || payment.hasTefOperation()) {
                total = total.add(FormatUtils.parseDecimalOrZero(payment.getValue()));
                found = true;
            }
        }
        return found ? total.doubleValue() : null;
    }

    public List<Product> splitItemsComputed(boolean included, boolean discountOnly, boolean useGeneralDiscount) {
        return splitItems(included, discountOnly, useGeneralDiscount);
    }

    public String getItemsQuantityString() {
        return getItemsTotal().toPlainString();
    }

    public boolean hasPayments() {
        return !getPayments().isEmpty();
    }

    public boolean hasFiscalContingency() {
        return hasInvoice();
    }

    public boolean hasLogisticIntegration() {
        return hasSourceLogistic();
    }

    // Algum item já está em produção no KDS
    public boolean hasKitchenStatus() {
        // Loose products are checked first, and combo products only when no loose product has a
        // status.
        if (getProducts().stream().anyMatch(product -> !FormatUtils.isEmptyText(product.getKdsStatus()))) {
            return true;
        }
        return getCombos().stream().anyMatch(combo -> combo.getProducts().stream().anyMatch(product -> !FormatUtils.isEmptyText(product.getKdsStatus())));
    }

    // Todos os itens do pedido foram encontrados no cadastro
    public boolean isItemsReady() {
        // A sale with no items is not ready.
        return !getAllItems().isEmpty() && getAllItems().stream().noneMatch(SaleItem::isInvalid);
    }

    // Ajusta os atributos dos itens antes de gravar, como os pedidos de mesa
    public void normalize() {
        getProducts().forEach(Product::normalizeAttributes);
        getCombos().forEach(combo -> combo.getProducts().forEach(Product::normalizeAttributes));
    }

    /**
     * Removes by equals from both lists, so items returned by getAllItems or persistAllItems can
     * be passed back.
     */
    public void removeItems(List<SaleItem<?>> items) {
        getProducts().removeAll(items);
        getCombos().removeAll(items);
    }

    public void removePayments(List<Payment> payments) {
        getPayments().removeAll(payments);
    }

    /**
     * Stamps creation and then update, so updatedAt is taken again after createdAt and any item
     * without a code gets one.
     */
    public Sale toDocument() {
        return stampCreation().stampUpdate();
    }
}
