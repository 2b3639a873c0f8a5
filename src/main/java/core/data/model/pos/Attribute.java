package core.data.model.pos;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;

import app.system.FormatUtils;
import core.config.model.User;
import core.data.mongo.PointOfSaleRepository;
import core.data.mongo.UserDao;
import core.json.SangriaSerializer;
import core.model.JsonModel;

import java.math.BigDecimal;
import java.util.Arrays;

import org.json.JSONObject;

/**
 * Sangria (PICK) ou reforço (CHANGE) de caixa, gravado dentro do movimento do PDV (posStatus.pickChange).
 */
public class Attribute implements JsonModel<Attribute> {

    @SerializedName("unique_id")
    private String uniqueId;

    @SerializedName("pos_status_id")
    private String posStatusId;

    @SerializedName("type")
    private String type;

    @SerializedName("datetime")
    private String datetime;

    @SerializedName("value")
    private Double value;

    @SerializedName("description")
    private String description;

    @SerializedName("bank_account_id")
    private String bankAccountId;

    @SerializedName("category_id")
    private String categoryId;

    @SerializedName("payment_id")
    private String paymentId;

    @SerializedName("user_id")
    private String userId;

    @SerializedName("app_id")
    private Integer appId;

    @SerializedName("pickChangeIdWeb")
    private String pickChangeIdWeb;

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

    public String getPosId() {
        return posStatusId;
    }

    public String getType() {
        return type;
    }

    public String getDatetime() {
        return datetime;
    }

    public String getTime() {
        return datetime;
    }

    public String getCreatedAt() {
        return datetime;
    }

    public String getValue() {
        return value == null ? null : BigDecimal.valueOf(value).toPlainString();
    }

    public String getDescription() {
        return description;
    }

    public String getNote() {
        return description;
    }

    public String getBankAccountId() {
        return bankAccountId;
    }

    public String getCategoryId() {
        return categoryId;
    }

    public String getPaymentId() {
        return paymentId;
    }

    public String getReference() {
        return paymentId;
    }

    public String getUserId() {
        return userId;
    }

    public User getUser() {
        return FormatUtils.isEmptyText(userId) ? null : new UserDao().findById(userId);
    }

    public Integer getAppId() {
        return appId;
    }

    public String getPickChangeIdWeb() {
        return pickChangeIdWeb;
    }

    public void setIdWeb(String pickChangeIdWeb) {
        this.pickChangeIdWeb = pickChangeIdWeb;
    }

    public PointOfSale getPointOfSale() {
        return new PointOfSaleRepository().findPointOfSaleByPosStatusId(posStatusId);
    }

    @Override
    public boolean isValid() {
        return !FormatUtils.isEmptyText(uniqueId)
                && !FormatUtils.isEmptyText(posStatusId)
                && Arrays.asList("PICK", "CHANGE").contains(type)
                && value != null && value > 0;
    }

    public Attribute stamp() {
        if (FormatUtils.isEmptyText(datetime)) {
            datetime = FormatUtils.nowDateTimeMillis();
        }
        return this;
    }

    public String toJson() {
        return toJson4();
    }

    public Attribute fromJson(String json) {
        return fromJson2(json);
    }

    /**
     * Projeção dos campos da sangria a partir de posStatus.pickChange.
     */
    @Override
    public JSONObject toJsonObject() {
        return FieldProjection.of(this, "$posStatus.pickChange.");
    }

    @Override
    public JsonElement toJsonElement() {
        return new SangriaSerializer().toJson(this, null, null);
    }

    @Override
    public String toPrettyJson() {
        return new GsonBuilder().registerTypeAdapter(getClass(), new SangriaSerializer()).serializeNulls().create().toJson(this);
    }
}
