/*
 * Settings for one integration as read from JSON: names, endpoints, merchant and seller ids, order
 * number bounds, flags and a list of machines. The getters for the two lists create and store
 * empty lists when absent, and the order number bounds read as 0 when absent. Callers therefore
 * need no null checks for those values.
 */
package core.beerpass.net;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import core.model.JsonModel;
import app.system.FormatUtils;

public class IntegrationConfig implements JsonModel<IntegrationConfig> {

    @SerializedName("name")
    private String name;

    @SerializedName("url")
    private String url;

    /**
     * May hold several ids; the getter never returns null.
     */
    @SerializedName("merchant_ids")
    private List<String> merchantIds;

    /**
     * Boxed in storage; getOrderNumberStart and getOrderNumberEnd report 0 for a missing value.
     */
    @SerializedName("order_number_start")
    private Integer orderNumberStart;

    @SerializedName("order_number_end")
    private Integer orderNumberEnd;

    /**
     * Boolean flags stay false when their keys are missing from the JSON.
     */
    @SerializedName("auto_accept_order")
    private boolean autoAcceptOrder;

    @SerializedName("shipping_on_sale")
    private boolean shippingOnSale;

    @SerializedName("payment_method_id")
    private String paymentMethodId;

    @SerializedName("seller_id")
    private String sellerId;

    @SerializedName("require_shipping_code")
    private boolean requireShippingCode;

    @SerializedName("integration_token")
    private String integrationToken;

    @SerializedName("default_pos_delivery_id")
    private String defaultPosDeliveryId;

    /**
     * Each machine carries its own channels and print points.
     */
    @SerializedName("machines")
    private List<Machine> machines;

    @SerializedName("cnpj_ifood")
    private String cnpjIfood;

    @SerializedName("delivery_fee_charged")
    private boolean deliveryFeeCharged;

    @SerializedName("shop_code")
    private String shopCode;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Stores the new empty list through setMerchantIds, so items the caller adds stay on the
     * object.
     */
    public List<String> getMerchantIds() {
        if (this.merchantIds == null) {
            this.setMerchantIds(new ArrayList<>());
        }
        return merchantIds;
    }

    public void setMerchantIds(List<String> merchantIds) {
        this.merchantIds = merchantIds;
    }

    /**
     * A missing start and a missing end both read as 0, so an unset range appears as 0 to 0.
     */
    public Integer getOrderNumberStart() {
        return this.orderNumberStart == null ? 0 : this.orderNumberStart;
    }

    public void setOrderNumberStart(Integer orderNumberStart) {
        this.orderNumberStart = orderNumberStart;
    }

    public Integer getOrderNumberEnd() {
        return this.orderNumberEnd == null ? 0 : this.orderNumberEnd;
    }

    public void setOrderNumberEnd(Integer orderNumberEnd) {
        this.orderNumberEnd = orderNumberEnd;
    }

    public boolean isAutoAcceptOrder() {
        return autoAcceptOrder;
    }

    public boolean isShippingOnSale() {
        return shippingOnSale;
    }

    public void setShippingOnSale(boolean shippingOnSale) {
        this.shippingOnSale = shippingOnSale;
    }

    public String getPaymentMethodId() {
        return paymentMethodId;
    }

    public String getSellerId() {
        return sellerId;
    }

    public void setSellerId(String sellerId) {
        this.sellerId = sellerId;
    }

    public boolean isRequireShippingCode() {
        return requireShippingCode;
    }

    public String getIntegrationToken() {
        return integrationToken;
    }

    /**
     * Returns the stored id unchanged, including null, empty or "0"; no default is substituted.
     */
    public String getDefaultPosDeliveryId() {
        if (FormatUtils.isEmptyText(this.defaultPosDeliveryId) || "0".equals(this.defaultPosDeliveryId)) {
            return this.defaultPosDeliveryId;
        }
        return this.defaultPosDeliveryId;
    }

    public void setDefaultPosDeliveryId(String defaultPosDeliveryId) {
        this.defaultPosDeliveryId = defaultPosDeliveryId;
    }

    /**
     * Same lazy creation as getMerchantIds: a missing machines key becomes an empty list stored on
     * this object, and later calls return that same list.
     */
    public List<Machine> getMachines() {
        if (FormatUtils.isNull(this.machines)) {
            this.setMachines(new ArrayList<>());
        }
        return machines;
    }

    public void setMachines(List<Machine> machines) {
        this.machines = machines;
    }

    public String getCnpjIfood() {
        return cnpjIfood;
    }

    public void setCnpjIfood(String cnpjIfood) {
        this.cnpjIfood = cnpjIfood;
    }

    public boolean isDeliveryFeeCharged() {
        return deliveryFeeCharged;
    }

    public String getShopCode() {
        return shopCode;
    }

    /**
     * Passes the raw value through FormatUtils.digitsOnly and leaves the stored value untouched.
     */
    public String getCnpjIfoodDigits() {
        return FormatUtils.digitsOnly(this.getCnpjIfood());
    }
}
