/*
 * Records a balance top-up by POSTing the payment's JSON to the recharges path of the customer
 * identified by label2. A rejected status or an error field in the reply makes parseResponse
 * throw; otherwise run returns true.
 */
package core.enjoy.request;

import com.google.gson.annotations.SerializedName;

import core.enums.BackgroundJob;
import core.consumption.model.Customer;
import core.consumption.model.Payment;

public class CreditUpdateRequest extends EnjoyRequest<CreditUpdateRequest> {
    @Override
    public BackgroundJob getJobType() { return BackgroundJob.ENJOY_CREDIT_UPDATE; }

    @SerializedName("payment")
    private final Payment payment;

    @SerializedName("customer")
    private final Customer customer;

    public CreditUpdateRequest(final Customer customer, final Payment payment) {
        super("rfid/%s/recharges", "tabs/%s/recharges", "POST");
        this.customer = customer;
        this.payment = payment;
    }

    @Override
    public boolean run() throws Exception {
        // Overwrites the template picked in setSettings with the concrete path.
        setRoute(String.format(getRoute(), customer.getLabel2()));

        String paymentJson = payment.toJsonString();

        parseResponse(paymentJson);
        return true;
    }
}
