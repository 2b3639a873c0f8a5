/*
 * Refreshes a customer's balance data in place. It GETs the rfids or tabs entry for the customer's
 * label2, then copies plan, balance, consumption-limit flag, rfid, uid and the nested customer's
 * name onto the held Customer.
 */
package core.enjoy.request;

import com.google.gson.annotations.SerializedName;

import core.enums.BackgroundJob;
import core.consumption.model.Customer;

import org.json.JSONObject;

public class CustomerBalanceRequest extends EnjoyRequest<CustomerBalanceRequest> {
    @Override
    public BackgroundJob getJobType() { return BackgroundJob.ENJOY_CUSTOMER_BALANCE; }

    @SerializedName("customer")
    private Customer customer;

    public CustomerBalanceRequest(final Customer customer) {
        super("rfids/%s", "tabs/%s", "GET");
        this.customer = customer;
    }

    public Customer getCustomer() {
        return customer;
    }

    @Override
    public boolean run() throws Exception {
        setRoute(String.format(getRoute(), getCustomer().getLabel2()));
        var balance = new JSONObject(fetchResponse());
        // The nested customer is parsed only to take its name; this local variable shadows the
        // field, so the updates below go through this.customer.
        var customer = (Customer) new Customer().fromJson2(balance.optString("customer"));

        this.customer.setPlan(balance.optString("plan"));
        this.customer.setBalance(balance.optDouble("accountBalance"));
        this.customer.setHasConsumptionLimit(balance.optBoolean("hasConsumptionLimit"));
        this.customer.setRfidTag(balance.optString("rfid"));
        this.customer.setCustomerName(customer.getCustomerName());
        this.customer.setCustomerId(balance.optString("uid"));

        return true;
    }
}
