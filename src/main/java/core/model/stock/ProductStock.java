/*
 * Tracks a product's stock balance, either as one flat number or as per-option entries in
 * attributes, and adjusts it when a Product is consumed or restocked. consume and restock both go
 * through adjustBalance. It uses the flat balance when the product has no attributes, and
 * otherwise finds or creates the StockAttribute whose option set equals the product's selected
 * options. JSON reading and writing use the registered VariantDeserializer and CatalogSerializer,
 * and touch stamps updatedAt, which requireInstance relies on.
 */
package core.model.stock;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import app.system.FormatUtils;
import app.system.MessageSender;
import core.deserializers.VariantDeserializer;
import core.invoice.model.Product;
import core.json.CatalogSerializer;
import core.model.JsonModel;
import exceptions.ApiException;
import lombok.Getter;
import lombok.Setter;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

@Getter
@Setter
public class ProductStock implements JsonModel<ProductStock> {

    @SerializedName("id")
    private String id;

    @SerializedName("balance")
    private Double balance;

    @SerializedName("attributes")
    private List<StockAttribute> attributes;

    @SerializedName("updated_at")
    private String updatedAt;

    @SerializedName("deleted_at")
    private String deletedAt;

    public ProductStock parseJson(String text) {
        return new GsonBuilder().registerTypeAdapter(getClass(), new VariantDeserializer()).create().fromJson(text, getClass());
    }

    @Override
    public String getLabel() {
        return "productStockBalance";
    }

    @Override
    public String getKey() {
        return getId();
    }

    /**
     * Creates the list on first access so adjustBalance can append to it without a null check.
     */
    public List<StockAttribute> getAttributes() {
        if (FormatUtils.isNull(attributes)) setAttributes(new ArrayList<>());
        return attributes;
    }

    public BigDecimal consume(Product product) {
        return adjustBalance(product, true);
    }

    public BigDecimal restock(Product product) {
        return adjustBalance(product, false);
    }

    /**
     * Both branches move the stored balance by the negation of newBalance and return the resulting
     * balance of the entry that changed.
     */
    public BigDecimal adjustBalance(Product product, boolean isConsumed) {
        var newBalance = FormatUtils.parseDecimalOrZero(product.getAmountText());
        if (isConsumed) newBalance = newBalance.negate();

        if (product.getAttributes().isEmpty()) {
            var totalBalance = FormatUtils.doubleToDecimalOrZero(getBalance()).subtract(newBalance);
            setBalance(totalBalance.doubleValue());

            return totalBalance;
        }

        var stockAttribute = new StockAttribute();
        var balanceChange = newBalance;
        // Options of every product attribute are gathered into one StockAttribute, and its balance
        // is set to the same value on each pass.
        product.getAttributes().forEach(attribute -> {
            stockAttribute.setBalance(balanceChange.negate().doubleValue());
            attribute.getOptions().forEach(option -> {
                var stockOption = new StockAttributeOption();
                stockOption.setAttributeId(attribute.getId());
                stockOption.setOptionId(option.getId());
                stockAttribute.getOptions().add(stockOption);
            });
        });

        // Look for the stored entry holding exactly the same set of attribute options.
        for (var attribute : getAttributes()) {
            // Equal sizes plus equal per-option counts make the two option lists equal as
            // multisets, so order does not matter: stored [(a2,o5),(a1,o2)] matches new
            // [(a1,o2),(a2,o5)].
            if (attribute.getOptions().size() != stockAttribute.getOptions().size()) continue;
            var optionExists = stockAttribute.getOptions().stream().allMatch(option -> {
                var countA = stockAttribute.getOptions().stream().filter(value -> value.match(option)).count();
                var countB = attribute.getOptions().stream().filter(value -> value.match(option)).count();
                return countA == countB;
            });

            if (optionExists) {
                var newBalanceValue = FormatUtils.doubleToDecimalOrZero(attribute.getBalance()).add(FormatUtils.doubleToDecimalOrZero(stockAttribute.getBalance()));
                attribute.setBalance(newBalanceValue.doubleValue());

                return newBalanceValue;
            }
        }

        // No stored entry matched, so the new combination becomes its own entry, starting at the
        // change amount.
        getAttributes().add(stockAttribute);

        return FormatUtils.doubleToDecimalOrZero(stockAttribute.getBalance());
    }

    /**
     * Uses only the given stocks, not this instance: each is rendered with toPrettyJson, parsed
     * back to an object and collected under a data array before sending.
     */
    public void exportToFile(String fileName, List<ProductStock> stocks) {
        var dataArray = new JsonArray();
        stocks.forEach(stock -> dataArray.add(FormatUtils.parseJsonObject(stock.toPrettyJson())));

        var jsonObject = new JsonObject();
        jsonObject.add("data", dataArray);

        MessageSender.sendStockUpdated(fileName, jsonObject);
    }

    @Override
    public String toPrettyJson() {
        return new GsonBuilder().registerTypeAdapter(getClass(), new CatalogSerializer()).serializeNulls().create().toJson(this);
    }

    public ProductStock touch() {
        setUpdatedAt(FormatUtils.nowDateTimeUtc());
        return this;
    }

    @Override
    public ProductStock lookup(String text) {
        return parseJson(text);
    }

    @Override
    public ProductStock requireInstance() throws ApiException {
        return touch();
    }
}
