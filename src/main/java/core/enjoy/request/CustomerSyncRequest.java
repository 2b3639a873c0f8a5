/*
 * Pulls the full customer list from the enjoy source and builds one Customer per entry. Each array
 * element is read as a JSON object whose customer field holds the profile as a string, while plan,
 * balance, limit flag, rfid and tab id come from the surrounding entry. A 404 is accepted, so an
 * absent list ends in success with no customers.
 */
package core.enjoy.request;

import com.google.gson.annotations.SerializedName;

import core.enums.BackgroundJob;
import core.consumption.model.Customer;
import app.system.FormatUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class CustomerSyncRequest extends EnjoyRequest<CustomerSyncRequest> {
    @Override
    public BackgroundJob getJobType() { return BackgroundJob.ENJOY_CUSTOMER_SYNC; }

    @SerializedName("customers")
    private List<Customer> customers;

    public CustomerSyncRequest() {
        super(
                "rfid?sources=enjoy",
                "tabs?sources=enjoy",
                "GET", new Integer[]{
                        200,
                        201,
                        202,
                        204,
                        404
                });

    }

    public List<Customer> getCustomers() {
        if(FormatUtils.isNull(customers)) {
            customers = new ArrayList<>();
        }

        return customers;
    }

    @Override
    public boolean run() throws Exception {
        var response = fetchResponse();
        var customerArray = FormatUtils.parseJsonArray(response);

        if(FormatUtils.isNull(customerArray)){
            return true;
        }

        // The double cast lets the raw array be iterated as JSONObjects; an element of another
        // type fails here with ClassCastException.
        for(JSONObject jsonCustomer : (Iterable<JSONObject>) (Iterable) customerArray){
            var customerSalesForce =  (Customer) new Customer().fromJson2(jsonCustomer.optString("customer"));
            // Entries whose profile parses to null are skipped instead of failing the whole sync.
            if(FormatUtils.isNull(customerSalesForce)) {continue;}

            customerSalesForce.setPlan(jsonCustomer.optString("plan"));
            customerSalesForce.setBalance(jsonCustomer.optDouble("accountBalance"));
            customerSalesForce.setHasConsumptionLimit(jsonCustomer.optBoolean("hasConsumptionLimit"));
            customerSalesForce.setRfidTag(jsonCustomer.optString("rfid"));
            customerSalesForce.setTabId(jsonCustomer.optString("idTab"));

            getCustomers().add(customerSalesForce);
        }

        return true;
    }
}
