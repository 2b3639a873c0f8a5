package core.data.model.pricing;

import com.google.gson.annotations.SerializedName;

import core.data.model.customer.CustomerCategory;
import core.invoice.model.Category;
import core.model.JsonModel;
import lombok.Getter;
import lombok.Setter;

import java.util.ArrayList;
import java.util.List;

/**
 * Lista de preço (coleção "priceLists"); os campos seguem os filtros de PriceListDao.
 */
@Getter
@Setter
public class PriceList implements JsonModel<PriceList> {

    @SerializedName("id")
    private String id;

    @SerializedName("name")
    private String name;

    @SerializedName("schedule")
    private boolean schedule;

    @SerializedName("initial_date")
    private String initialDate;

    @SerializedName("end_date")
    private String endDate;

    @SerializedName("order")
    private int order;

    @SerializedName("min_wholesale_value")
    private String minWholesaleValue;

    @SerializedName("available")
    private boolean available;

    @SerializedName("flg_hourly")
    private boolean flgHourly;

    @SerializedName("customer_categories")
    private List<CustomerCategory> customerCategories = new ArrayList<>();

    @SerializedName("product_categories")
    private List<Category> productCategories = new ArrayList<>();

    @SerializedName("modules")
    private List<String> modules = new ArrayList<>();

    @SerializedName("schedules")
    private List<Period> periods = new ArrayList<>();

    @SerializedName("deleted_at")
    private String deletedAt;

    @Override
    public String getKey() {
        return id;
    }
}
