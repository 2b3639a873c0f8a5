/*
 * Registers a customer through the "addCliente" route with method POST and keeps the remote id
 * returned in the reply.
 */
package core.easychopp.jobs;

import com.google.gson.annotations.SerializedName;

import app.system.JsonUtils;
import core.beerpass.net.PosIntegration;
import core.enums.BackgroundJob;
import core.loyalty.Customer;

import org.json.JSONObject;

public class StoreCustomerJob extends IntegrationJob<StoreCustomerJob> {

    @Override
    public BackgroundJob getJobType() {
        return BackgroundJob.EASYCHOPP_STORE_CUSTOMER;
    }

    public StoreCustomerJob(PosIntegration hub, Customer customer) {
        super(hub, "addCliente", "POST");
        this.customer = customer;
    }

    @SerializedName("customer")
    private Customer customer;

    @SerializedName("idCliente")
    private String idCliente;

    /**
     * Returns null until run has completed.
     */
    public String getIdCliente() {
        return idCliente;
    }

    @Override
    public boolean run() throws Exception {
        JSONObject json = encodeParam(customer.getDocument(), customer.toJson4());
        // Holds whatever the reply carries under "idCliente". If that key is missing, JsonUtils
        // decides what is stored.
        idCliente = JsonUtils.getJSONString(json, "idCliente");
        return true;
    }
}
