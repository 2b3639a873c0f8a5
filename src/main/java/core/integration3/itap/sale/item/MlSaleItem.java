/*
 * A sale item whose quantity is held in millilitres, while the quantity text it exchanges through
 * SaleItem's load and export methods is in litres, converted by a factor of 1000 each way. The
 * price it reports outward is also multiplied by 1000. It counts as valid only with a non-empty
 * sku and a positive ml value.
 */
package core.integration3.itap.sale.item;

import com.google.gson.annotations.SerializedName;

import app.validation.annotation.Validate;
import app.system.FormatUtils;
import core.enums.FieldType;
import core.model.JsonModel;

public class MlSaleItem extends SaleItem implements JsonModel<MlSaleItem> {

    @SerializedName("ml")
    @Validate(required = true, type = FieldType.DOUBLE)
    private Double ml;

    // Quantity in litres, converted from millilitres.
    @Override
    public String getQuantityText() {
        if(this.ml == null) {
            return null;
        }

        // Multiplies by 0.001, e.g. 500 ml reads as 0.5; toPlainString keeps the text free of
        // exponent notation.
        return FormatUtils.doubleToDecimalOrZero(ml).multiply(FormatUtils.parseDecimalOrZero("0.001")).toPlainString();
    }

    @Override
    public void setQuantityText(String quantityText) {
        // Null or empty text clears ml; otherwise litres become millilitres, e.g. "0.5" is stored
        // as 500.0.
        this.ml = quantityText == null || quantityText.isEmpty() ? null : FormatUtils.parseDecimalOrZero(quantityText).multiply(FormatUtils.integerToDecimalOrZero(1000)).doubleValue();
    }

    @Override
    public String getPrice() {
        String price = super.getPrice();

        if(price == null || price.isEmpty()){
            return null;
        }

        // Only the read is scaled: setPrice stores the text as given, so a stored "0.02" is read
        // back as 20.
        return FormatUtils.parseDecimalOrZero(price).multiply(FormatUtils.integerToDecimalOrZero(1000)).toPlainString();
    }

    @Override
    public boolean isValid() {
        if(!this.hasSku()) {
            return false;
        }

        if(!FormatUtils.isPositiveDouble(ml)) {
            return false;
        }

        return true;
    }
}
