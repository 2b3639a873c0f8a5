package core.invoice.model;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import app.system.FormatUtils;
import core.model.JsonModel;

import java.util.Date;

import org.json.JSONObject;

/**
 * Ficha de consumo (coleção "coupons"), gerada por unidade vendida e consumida pelo código.
 */
public class ConsumptionCoupon implements JsonModel<ConsumptionCoupon> {

    @SerializedName("identifier")
    private String identifier;

    @SerializedName("product_value")
    private Double productValue;

    // Gravado como null quando a ficha não tem detalhes: lido então como JsonNull
    @SerializedName("product_details")
    private JsonElement productDetails;

    @SerializedName("description")
    private String description;

    @SerializedName("offline_sale_product_id")
    private String offlineSaleProductId;

    @SerializedName("expiration_date")
    private String expirationDate;

    @SerializedName("use_date")
    private String useDate;

    @SerializedName("app_key")
    private String appKey;

    @Override
    public String getKey() {
        return identifier;
    }

    public String getId() {
        return identifier;
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public void setCode(String code) {
        setIdentifier(code);
    }

    public Double getProductValue() {
        return productValue;
    }

    public void setProductValue(double productValue) {
        this.productValue = productValue;
    }

    public double getValue() {
        return FormatUtils.isNull(productValue) ? 0 : productValue;
    }

    public void setValue(double value) {
        setProductValue(value);
    }

    public JsonObject getProductDetails() {
        return productDetails instanceof JsonObject ? (JsonObject) productDetails : null;
    }

    public void setProductDetails(JsonObject productDetails) {
        this.productDetails = productDetails;
    }

    public void setOptions(JsonObject options) {
        setProductDetails(options);
    }

    public JsonObject getProductJson() {
        return FormatUtils.isNull(getProductDetails()) ? new JsonObject() : getProductDetails();
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getOfflineSaleProductId() {
        return offlineSaleProductId;
    }

    public void setOfflineSaleProductId(String offlineSaleProductId) {
        this.offlineSaleProductId = offlineSaleProductId;
    }

    public String getExpirationDate() {
        return expirationDate;
    }

    public String getExpiration() {
        return expirationDate;
    }

    public void setExpirationDate(String expirationDate) {
        this.expirationDate = expirationDate;
    }

    public void setExpiresAt(String expiresAt) {
        setExpirationDate(expiresAt);
    }

    public String getUseDate() {
        return useDate;
    }

    public String getUsedDate() {
        return useDate;
    }

    public void setUseDate(String useDate) {
        this.useDate = useDate;
    }

    public int getCopies() {
        return 1;
    }

    public boolean isUsed() {
        return !FormatUtils.isEmptyText(useDate);
    }

    public boolean isWithinValidity() {
        if (FormatUtils.isEmptyText(expirationDate)) {
            return true;
        }
        Date expiration = FormatUtils.parseDateTimeNoMillis(expirationDate);
        return FormatUtils.isNull(expiration) || expiration.after(new Date());
    }

    public ConsumptionCoupon markUsed(String appKey) {
        this.appKey = appKey;
        setUseDate(FormatUtils.nowDateTimeMillis());
        return this;
    }

    // Copia o item de venda de origem dos detalhes do produto, como faz a leitura da nuvem
    public ConsumptionCoupon build() {
        if (FormatUtils.isNull(getProductDetails())) {
            return this;
        }
        if (getProductDetails().has("offline_sale_product_id") && !getProductDetails().get("offline_sale_product_id").isJsonNull()) {
            setOfflineSaleProductId(getProductDetails().get("offline_sale_product_id").getAsString());
        }
        return this;
    }

    @Override
    public String toPrettyJson() {
        return toJson4();
    }

    @Override
    public JSONObject toJsonObject() {
        return new JSONObject(toJson4());
    }
}
