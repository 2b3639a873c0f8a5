package core.invoice.model;

import com.google.gson.annotations.SerializedName;

import app.system.FormatUtils;
import core.data.model.customer.CustomerCredit;
import core.data.model.pos.PointOfSale;
import core.data.mongo.PointOfSaleRepository;
import core.data.model.sales.ComboItem;
import core.model.JsonModel;
import lombok.Getter;
import lombok.Setter;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;

/**
 * Devolução em crédito de itens de uma venda, guardada em "posStatus.devolution" do PDV.
 */
@Getter
@Setter
public class Devolution implements JsonModel<Devolution> {

    @SerializedName("id")
    private Integer id;

    @SerializedName("unique_id")
    private String uniqueId;

    @SerializedName("web_id")
    private String webId;

    @SerializedName("sale_id")
    private String saleId;

    @SerializedName("pos_status_id")
    private String posStatusId;

    @SerializedName("app_id")
    private Integer appId;

    @SerializedName("customer_id")
    private String customerId;

    @SerializedName("seller_transfer_id")
    private Integer sellerTransferId;

    @SerializedName("order_code")
    private String orderCode;

    @SerializedName("sale_date")
    private String saleDate;

    @SerializedName("total_value")
    private Double totalValue;

    @SerializedName("created_at")
    private String createdAt;

    @SerializedName("updated_at")
    private String updatedAt;

    @SerializedName("deleted_at")
    private String deletedAt;

    @SerializedName("sale_data")
    private SaleData saleData;

    @SerializedName("sale")
    private Sale sale;

    @SerializedName("customer")
    private Customer customer;

    @SerializedName("customer_credit")
    private CustomerCredit customerCredit;

    @SerializedName("payment")
    private Payment payment;

    @SerializedName("invoice")
    private FiscalInvoice invoice;

    @SerializedName("items")
    private List<ComboItem> items;

    @Override
    public String getKey() {
        return uniqueId;
    }

    public String getPosStatusUniqueId() {
        return posStatusId;
    }

    public String getPosId() {
        return posStatusId;
    }

    // PDV do caixa em que a devolução foi feita
    public PointOfSale getPointOfSale() {
        return new PointOfSaleRepository().findPointOfSaleByPosStatusId(posStatusId);
    }

    public String getDate() {
        return createdAt;
    }

    public Double getValue() {
        return totalValue;
    }

    public SaleData getSaleData() {
        if (saleData == null) {
            setSaleData(new SaleData());
        }
        return saleData;
    }

    public List<ComboItem> getItems() {
        if (items == null) {
            setItems(new ArrayList<>());
        }
        return items;
    }

    public List<ComboItem> getProducts() {
        return getItems().stream().filter(item -> !item.isCombo()).collect(Collectors.toList());
    }

    public List<ComboItem> getCombos() {
        return getItems().stream().filter(ComboItem::isCombo).collect(Collectors.toList());
    }

    public BigDecimal getTotalItems() {
        BigDecimal total = BigDecimal.ZERO;
        for (ComboItem item : getItems()) {
            total = total.add(FormatUtils.parseDecimalOrZero(item.getAmount()));
        }
        return total;
    }

    public String toJsonPayload() {
        return toJson4();
    }

    public Devolution fromJson(String json) {
        return fromJson2(json);
    }

    // Projeção de cada campo a partir de "posStatus.devolution"
    @Override
    public JSONObject toJsonObject() {
        JSONObject projection = new JSONObject();
        for (Field field : getFields()) {
            SerializedName name = field.getAnnotation(SerializedName.class);
            if (name != null) {
                projection.put(name.value(), "$posStatus.devolution." + name.value());
            }
        }
        return projection;
    }

    @Override
    public boolean isValid() {
        return !FormatUtils.isEmptyText(uniqueId) && !FormatUtils.isEmptyText(saleId) && !FormatUtils.isEmptyText(posStatusId);
    }

    /**
     * Dados da venda informados pelo PDV junto com a devolução.
     */
    @Getter
    @Setter
    public static class SaleData implements JsonModel<SaleData> {

        @SerializedName("web_id")
        private String webId;

        @SerializedName("sale")
        private Sale sale;

        @SerializedName("seller_transfer_id")
        private Integer sellerTransferId;

        @SerializedName("customer_id")
        private String customerId;

        @SerializedName("seller_name")
        private String sellerName;
    }
}
