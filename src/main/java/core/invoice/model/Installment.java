package core.invoice.model;

import com.google.gson.annotations.SerializedName;

import app.system.FormatUtils;
import core.model.JsonModel;
import lombok.Getter;
import lombok.Setter;

import java.math.BigDecimal;

/**
 * Parcela de um pagamento (sale-payment-installments).
 */
@Getter
@Setter
public class Installment implements JsonModel<Installment> {

    @SerializedName("value")
    private String value;

    @SerializedName("due_date")
    private String dueDate;

    @SerializedName("observation")
    private String observation;

    public Installment() {
    }

    public Installment(double value) {
        setValue(value);
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setValue(double value) {
        this.value = BigDecimal.valueOf(value).toPlainString();
    }

    @Override
    public boolean isValid() {
        BigDecimal decimal = FormatUtils.parseDecimalOrDefault(value, null);
        return !FormatUtils.isNull(decimal) && decimal.signum() >= 0;
    }
}
