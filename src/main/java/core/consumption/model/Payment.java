/*
 * Builds the integration payment for one used payment method on a customer credit. The constructor
 * fills and validates in one step, so an instance that is missing its tag or value is never
 * returned.
 */
package core.consumption.model;

import com.google.gson.annotations.SerializedName;

import app.system.FormatUtils;
import app.validation.annotation.Validate;
import core.model.JsonModel;
import core.data.model.customer.CustomerCredit;
import core.enums.FieldType;
import core.integration3.IntegrationException;

import java.math.BigDecimal;

import static app.system.FormatUtils.parseDecimalOrZero;

public class Payment implements JsonModel<Payment> {

    @SerializedName("rfid") private String rfidTag;
    @Validate(required = true, type = FieldType.DOUBLE)
    @SerializedName("value") private Double value;
    @SerializedName("paymentMethod") private String paymentMethod;

    /**
     * Propagates the IntegrationException that fillFrom throws when the payment is invalid.
     */
    public Payment(CustomerCredit payment, core.invoice.model.Payment used, Customer forCustomer)
            throws Exception {

        fillFrom(payment, used, forCustomer);
    }

    public String getRfidTag() {
        return rfidTag;
    }

    public void setRfidTag(String rfidTag) {
        this.rfidTag = rfidTag;
    }

    public Double getValue() {
        return value;
    }

    public void setValue(Double value) {
        this.value = value;
    }

    public String getPaymentMethod() {
        return paymentMethod;
    }

    public void setPaymentMethod(String paymentMethod) {
        this.paymentMethod = paymentMethod;
    }

    public Payment fillFrom(CustomerCredit payment, core.invoice.model.Payment used, Customer forCustomer)
            throws IntegrationException {

        setRfidTag(forCustomer.getLabel2());

        BigDecimal total = parseDecimalOrZero(used.getInstallmentsTotal());
        // Refunds are sent negative. Example: a 50.00 refund is sent as -50.0.
        if (payment.isRefund()) total = total.negate();
        setValue(total.doubleValue());

        // Payment types with no mapping give a null method, which isValid does not check.
        setPaymentMethod(PaymentMethod.codeForType(used.getPaymentType()));

        if (!isValid())
            throw new IntegrationException(
                    "Pagamento inválido para a integração ENJOY.");

        return this;
    }

    @Override
    public boolean isValid() {

        if (FormatUtils.isEmptyText(rfidTag))
            return false;

        if (FormatUtils.isNull((Object) value))
            return false;

        return true;
    }
}
