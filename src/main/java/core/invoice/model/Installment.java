package core.invoice.model;

import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;

import app.system.FormatUtils;
import core.annotations.ExportedField;
import core.json.SalePaymentInstallmentSerializer;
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

    // a number, as the closing aggregations sum it
    @ExportedField
    @SerializedName("value")
    private Double value;

    @ExportedField
    @SerializedName("due_date")
    private String dueDate;

    @ExportedField
    @SerializedName("observation")
    private String observation;

    public Installment() {
    }

    public Installment(double value) {
        setValue(value);
    }

    public String getValue() {
        return value == null ? null : BigDecimal.valueOf(value).toPlainString();
    }

    public void setValue(String value) {
        this.value = FormatUtils.isEmptyText(value) ? null : new BigDecimal(value).doubleValue();
    }

    public void setValue(double value) {
        this.value = value;
    }

    @Override
    public JsonElement toJsonElement() {
        return new SalePaymentInstallmentSerializer().toJson(this, null, null);
    }

    @Override
    public boolean isValid() {
        return !FormatUtils.isNull(value) && value >= 0;
    }
}
