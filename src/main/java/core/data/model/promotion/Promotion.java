package core.data.model.promotion;

import com.google.gson.annotations.SerializedName;

import core.model.JsonModel;
import lombok.Getter;
import lombok.Setter;

import java.util.ArrayList;
import java.util.List;

/**
 * Promoção (coleção "promotions"); os campos seguem os filtros de PromotionDao.
 */
@Getter
@Setter
public class Promotion implements JsonModel<Promotion> {

    @SerializedName("id")
    private String id;

    @SerializedName("name")
    private String name;

    @SerializedName("type")
    private String type;

    @SerializedName("active")
    private Boolean active;

    @SerializedName("priority")
    private Integer priority;

    @SerializedName("start_date")
    private String startDate;

    @SerializedName("end_date")
    private String endDate;

    @SerializedName("flg_sync_sale")
    private Boolean flgSyncSale;

    @SerializedName("week_days")
    private List<String> weekDays = new ArrayList<>();

    @SerializedName("products")
    private List<Product> products = new ArrayList<>();

    @SerializedName("selections")
    private List<Selection> selections = new ArrayList<>();

    @SerializedName("discount_target_selections")
    private List<Selection> discountTargetSelections = new ArrayList<>();

    @SerializedName("price_ranges")
    private List<PriceRange> priceRanges = new ArrayList<>();

    @SerializedName("freebies")
    private List<Product> freebies = new ArrayList<>();

    @SerializedName("deleted_at")
    private String deletedAt;

    @Override
    public String getKey() {
        return id;
    }
}
