package core.invoice.model;

import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;

import core.annotations.ExportedField;
import core.annotations.TransientField;
import core.data.model.pricing.PriceList2;
import core.json.serializer.ComboSerializer;

import app.system.FormatUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Combo (grupo de produtos vendido como um item).
 */
public class Combo extends SaleItem<Combo> {

    @ExportedField
    @SerializedName("products")
    private List<Product> products;

    @ExportedField
    @SerializedName("printPoints")
    private List<String> printPoints;

    @TransientField
    @SerializedName("price_lists")
    private List<PriceList2> priceLists;

    @TransientField
    @SerializedName("consumption_coupon")
    private List<ConsumptionCoupon> consumptionCoupons;

    @ExportedField
    @TransientField
    @SerializedName("justification_cancel")
    private String justificationCancel;

    public List<Product> getProducts() {
        if (products == null) {
            setProducts(new ArrayList<>());
        }
        return products;
    }

    public void setProducts(List<Product> products) {
        this.products = products;
    }

    public List<String> getPrintPoints() {
        if (printPoints == null) {
            setPrintPoints(new ArrayList<>());
        }
        return printPoints;
    }

    public void setPrintPoints(List<String> printPoints) {
        this.printPoints = printPoints;
    }

    public List<String> getPrintPointIds() {
        return getPrintPoints();
    }

    public void setPrintPointIds(List<String> printPointIds) {
        setPrintPoints(printPointIds);
    }

    public List<PriceList2> getPriceLists() {
        if (priceLists == null) {
            setPriceLists(new ArrayList<>());
        }
        return priceLists;
    }

    public void setPriceLists(List<PriceList2> priceLists) {
        this.priceLists = priceLists;
    }

    public List<ConsumptionCoupon> getConsumptionCoupons() {
        if (consumptionCoupons == null) {
            setConsumptionCoupons(new ArrayList<>());
        }
        return consumptionCoupons;
    }

    public void setConsumptionCoupons(List<ConsumptionCoupon> consumptionCoupons) {
        this.consumptionCoupons = consumptionCoupons;
    }

    @Override
    public JsonElement toJsonElement() {
        return new ComboSerializer().toJsonElement(this, null, null);
    }

    @Override
    public boolean isValid() {
        if (!super.isValid()) {
            return false;
        }
        for (Product product : getProducts()) {
            if (!product.isValid()) {
                return false;
            }
        }
        return true;
    }

    public List<Product> getItems() {
        return getProducts();
    }

    public List<Product> getComponents() {
        return getProducts();
    }

    public void setComponents(List<Product> components) {
        setProducts(components);
    }

    public String getComboId() {
        return getId();
    }

    public List<ConsumptionCoupon> getCoupons() {
        return getConsumptionCoupons();
    }

    public void setOptions(List<ConsumptionCoupon> options) {
        setConsumptionCoupons(options);
    }

    // As fichas ficam no combo quando ele é vendido por unidade; senão, nos produtos
    public boolean isCouponOnCombo() {
        return isSplittable();
    }

    public String getJustificationCancel() {
        return justificationCancel;
    }

    public void setJustificationCancel(String justificationCancel) {
        this.justificationCancel = justificationCancel;
    }

    // Produtos do combo para a produção, na quantidade total vendida
    public List<Product> getProductsForOrder() {
        BigDecimal comboAmount = FormatUtils.parseDecimalOrZero(getAmountText());
        List<Product> result = new ArrayList<>();
        for (Product product : getProducts()) {
            Product copy = product.copy();
            copy.setAmountText(FormatUtils.parseDecimalOrZero(product.getAmountText()).multiply(comboAmount).toPlainString());
            result.add(copy);
        }
        return result;
    }

    // Reparte o preço do combo entre os produtos, na proporção do valor de cada um
    public void distributePrice(BigDecimal price) {
        List<Product> products = getProducts();
        if (products.isEmpty()) {
            return;
        }
        BigDecimal base = BigDecimal.ZERO;
        BigDecimal quantities = BigDecimal.ZERO;
        for (Product product : products) {
            BigDecimal amount = FormatUtils.parseDecimalOrZero(product.getAmountText());
            base = base.add(FormatUtils.parseDecimalOrZero(product.getUnitaryValueText()).multiply(amount));
            quantities = quantities.add(amount);
        }
        BigDecimal distributed = BigDecimal.ZERO;
        for (int i = 0; i < products.size(); i++) {
            Product product = products.get(i);
            BigDecimal amount = FormatUtils.parseDecimalOrZero(product.getAmountText());
            if (amount.signum() == 0) {
                continue;
            }
            BigDecimal share;
            if (i == products.size() - 1) {
                share = price.subtract(distributed);
            } else if (base.signum() == 0) {
                share = price.multiply(amount).divide(quantities, 2, RoundingMode.HALF_UP);
            } else {
                BigDecimal value = FormatUtils.parseDecimalOrZero(product.getUnitaryValueText()).multiply(amount);
                share = price.multiply(value).divide(base, 2, RoundingMode.HALF_UP);
            }
            BigDecimal unit = share.divide(amount, 2, RoundingMode.HALF_UP);
            product.setUnitaryValueText(unit.toPlainString());
            distributed = distributed.add(unit.multiply(amount));
        }
    }

    public BigDecimal getDistributedPrice() {
        BigDecimal total = BigDecimal.ZERO;
        for (Product product : getProducts()) {
            total = total.add(FormatUtils.parseDecimalOrZero(product.getUnitaryValueText())
                    .multiply(FormatUtils.parseDecimalOrZero(product.getAmountText())));
        }
        return total;
    }

    // Mesmo combo, mesmo valor e produtos equivalentes, cada um usado uma vez
    public boolean isEquivalentTo(Combo combo) {
        if (getId() == null || !getId().equals(combo.getId())) {
            return false;
        }
        if (getUnitaryValueText() == null || !getUnitaryValueText().equals(combo.getUnitaryValueText())) {
            return false;
        }
        List<Product> others = new ArrayList<>(combo.getProducts());
        if (getProducts().size() != others.size()) {
            return false;
        }
        for (Product product : getProducts()) {
            boolean found = false;
            Iterator<Product> iterator = others.iterator();
            while (iterator.hasNext()) {
                if (product.isEquivalentTo(iterator.next())) {
                    iterator.remove();
                    found = true;
                    break;
                }
            }
            if (!found) {
                return false;
            }
        }
        return true;
    }

    public String toDeepJsonString() {
        return toJson4();
    }

    public Combo toEntity() {
        setUpdatedAt(FormatUtils.nowDateTimeMillis());
        return this;
    }
}
