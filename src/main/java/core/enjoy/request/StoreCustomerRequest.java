/*
 * Checks a customer in by POSTing plan, consumption-limit flag, balance and the customer's own
 * JSON as consumer to the checkin path for label2.
 */
package core.enjoy.request;

import com.google.gson.annotations.SerializedName;

import core.enums.BackgroundJob;
import core.consumption.model.Customer;
import app.system.FormatUtils;

import org.json.JSONObject;

public class StoreCustomerRequest extends EnjoyRequest<StoreCustomerRequest>{
    @Override
    public BackgroundJob getJobType() { return BackgroundJob.ENJOY_STORE_CUSTOMER; }

    @SerializedName("customer")
    private final Customer customer;

    public StoreCustomerRequest(final Customer customer) {
        super("rfid/%s/checkin", "tabs/%s/checkin", "POST");
        this.customer = customer;
    }

    public Customer getCustomer() {
        return customer;
    }

    @Override
    public boolean run() throws Exception {
        setRoute(String.format(getRoute(), getCustomer().getLabel2()));

        var requestBody = new JSONObject();
        // Plan follows the integration settings, not the customer: postpaid when the settings say
        // so, else prepaid.
        requestBody.put("plan", settings.isPostpaid() ? "postpaid" : "prepaid");
        // The Object cast selects the null-check overload; a customer with a balance value gets
        // hasConsumptionLimit true, one without gets false.
        requestBody.put("hasConsumptionLimit", !FormatUtils.isNull((Object) getCustomer().getBalanceValue()));
        requestBody.put("balance", getCustomer().getBalanceValue());
        requestBody.put("consumer", new JSONObject(getCustomer().toJsonString()));

        String requestJson = requestBody.toString();

        parseResponse(requestJson);
        return true;
    }
}
