/*
 * A sale item measured by volume, where the JSON "ml" field holds millilitres. The quantity and
 * price accessors scale by 1000 so that the shared populate and apply code works in units of 1000
 * ml. isValid requires a sku and a positive volume.
 */
package core.mytapp.sale2;

import com.google.gson.annotations.SerializedName;
import core.model.JsonModel;
import core.enums.FieldType;
import app.system.FormatUtils;
import app.validation.annotation.Validate;

import java.util.Optional;

public class VolumeSaleItem extends SaleItem implements JsonModel<VolumeSaleItem> {

    @SerializedName("ml")
    @Validate(required = true, type = FieldType.DOUBLE)
    private Double volumeMl;

    @Override
    public String getQuantity() {
        // Divides the volume by 1000, so 500 ml reads as quantity 0.5; a null volume gives null.
        return Optional
            .ofNullable(this.volumeMl)
            .map(v -> FormatUtils
                .doubleToDecimalOrZero(v)
                .multiply(FormatUtils.parseDecimalOrZero("0.001"))
                .toPlainString()
            )
            .orElse(null);
    }

    @Override
    public void setQuantity(String quantity) {
        // Reverses getQuantity: quantity 0.5 stores 500 ml, and null or empty text clears the
        // volume.
        this.volumeMl = (quantity == null || quantity.isEmpty()) ? null : FormatUtils.parseDecimalOrZero(quantity).multiply(FormatUtils.integerToDecimalOrZero(1000)).doubleValue();
    }

    @Override
    public String getPrice() {
        // Scales the stored price up by 1000 to match the quantity's scale, so 0.02 becomes 20; a
        // null or empty price gives null.
        return Optional
            .ofNullable(super.getPrice())
            .filter(p -> ! p.isEmpty())
            .map(p -> FormatUtils.parseDecimalOrZero(p).multiply(FormatUtils.integerToDecimalOrZero(1000)).toPlainString())
            .orElse(null);
    }

    @Override
    public boolean isValid() {
        if (! this.hasSku()) {
            return false;
        }

        if (! FormatUtils.isPositiveDouble(this.volumeMl)) {
            return false;
        }

        return true;
    }

}
