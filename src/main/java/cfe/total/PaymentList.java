/*
 * Wraps the mandatory list of payment entries. The getter creates an empty ArrayList on first use,
 * so it never returns null, even after setPayments(null).
 */
package cfe.total;

import java.util.ArrayList;
import java.util.List;
import xml.binding.XmlField;
import xml.binding.XmlModel;

public class PaymentList extends XmlModel {

    @XmlField(name = "MP", mandatory = true, clearable = false)
    private List<CfePayment> payments;

    public List<CfePayment> getPayments() {
        if(payments == null)
            payments = new ArrayList<>();
        return payments;
    }

    public void setPayments(List<CfePayment> payments) {
        this.payments = payments;
    }

}
