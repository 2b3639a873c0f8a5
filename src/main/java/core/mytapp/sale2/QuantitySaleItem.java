/*
 * A sale item with a numeric quantity, kept as a Double under the JSON key "quantity". It
 * overrides the base class's quantity accessors, which keep nothing, so the shared populate and
 * apply methods carry the amount. isValid accepts the item only with a non-empty sku and a
 * quantity that FormatUtils.isPositiveDouble accepts.
 */
package core.mytapp.sale2;

import com.google.gson.annotations.SerializedName;
import core.model.JsonModel;
import core.enums.FieldType;
import app.system.FormatUtils;
import app.validation.annotation.Validate;

public class QuantitySaleItem extends SaleItem implements JsonModel<QuantitySaleItem> {

    @SerializedName("quantity")
    @Validate(required = true, type = FieldType.DOUBLE)
    private Double quantity;

    @Override
    public String getQuantity() {
        return (this.quantity == null) ? null : FormatUtils.formatDoubleText(this.quantity);
    }

    @Override
    public void setQuantity(String quantity) {
        this.quantity = (quantity == null) ? null : FormatUtils.parseDoubleOrZero(quantity);
    }

    @Override
    public boolean isValid() {
        if (! this.hasSku()) {
            return false;
        }

        if (! FormatUtils.isPositiveDouble(this.quantity)) {
            return false;
        }

        return true;
    }

}
