/*
 * Downloads the customers registered for a given date from the "getClientes" route. The date is
 * sent as "dtCadastro". Its first ten characters, reduced by FormatUtils.digitsOnly, become the
 * document for the request key. Each element of the reply's "Clientes" array is parsed into a
 * Customer and read back through getCustomers.
 */
package core.easychopp.jobs;

import com.google.gson.annotations.SerializedName;

import app.system.FormatUtils;
import app.system.JsonUtils;
import core.beerpass.net.PosIntegration;
import core.enums.BackgroundJob;
import core.loyalty.Customer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CustomerSyncJob2 extends IntegrationJob<CustomerSyncJob2> {

    @Override
    public BackgroundJob getJobType() {
        return BackgroundJob.EASYCHOPP_CUSTOMER_INDEX;
    }

    public CustomerSyncJob2(PosIntegration hub, String date) {
        super(hub, "getClientes", "GET");
        this.date = date;
    }


    @SerializedName("date")
    private String date;

    @SerializedName("customers")
    private List<Customer> customers;

    /**
     * Created lazily, so callers never receive null.
     */
    public List<Customer> getCustomers() {
        if (customers == null)
            customers = new ArrayList<>();
        return customers;
    }


    @Override
    public boolean run() throws Exception {
        JSONObject req = new JSONObject()
                .put("dtCadastro", this.date);

        // Only the first ten characters of the date feed the key. A date shorter than ten
        // characters makes substring throw before any request is sent.
        String doc = FormatUtils.digitsOnly(date.substring(0, 10));
        JSONObject json = encodeParam(doc, req.toString());
        JSONArray items = JsonUtils.getJSONArray(json, "Clientes");
        // A reply without a "Clientes" array yields false rather than an exception.
        if (items == null)
            return false;

        for (Object o : items)
            getCustomers().add((Customer) new Customer().fromJson2(o.toString()));

        return true;
    }
}
