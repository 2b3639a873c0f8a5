/*
 * A sale item whose quantity is a plain Double exchanged as unscaled text; it is valid only with a
 * non-empty sku and a quantity above zero.
 */
package core.integration3.itap.sale.item;

import com.google.gson.annotations.SerializedName;

import app.validation.annotation.Validate;
import core.enums.FieldType;
import core.model.JsonModel;

import java.math.BigDecimal;

public class QuantitySaleItem extends SaleItem implements JsonModel<QuantitySaleItem>  {

    @SerializedName("quantity")
    @Validate(required = true, type = FieldType.DOUBLE)
    private Double quantity;

    @Override
    public String getQuantityText() {
        return quantity == null ? null : quantity.toString();
    }

    @Override
    public void setQuantityText(String quantityText) {
        // Unlike MlSaleItem, empty text is not mapped to null; Double.parseDouble throws
        // NumberFormatException on "" or non-numeric text.
        this.quantity = quantityText == null ? null : Double.parseDouble(quantityText);
    }

    @Override
    public boolean isValid() {
        if(!this.hasSku()) {
            return false;
        }

        // signum must be exactly 1, so null, 0.0 and negative quantities all fail.
        if(quantity == null || new BigDecimal(quantity).signum() != 1) {
            return false;
        }

        return true;
    }
}
