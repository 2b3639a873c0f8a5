/*
 * Posts a customer string to the "newPerson" route and reads the returned person id from
 * result.credito.person_id, exposed through getPersonId. It works like StoreCustomerJob except for
 * the nested object the id is read from.
 */
package core.remote.jobs;

import com.google.gson.annotations.SerializedName;

import app.system.JsonUtils;
import core.beerpass.net.PosIntegration;
import core.enums.BackgroundJob;

import org.json.JSONObject;

public class UpdateCustomerJob extends RemoteJob<StoreCustomerJob> {
    @Override
    public BackgroundJob getJobType() {
        return BackgroundJob.MYTAPP_UPDATE_CUSTOMER;
    }

    @SerializedName("customer")
    private String customer;

    @SerializedName("person_id")
    private String personId;

    public String getPersonId() {
        return personId;
    }

    public UpdateCustomerJob(PosIntegration settings, String customer){
        super(settings,"newPerson", "POST");

        this.customer = customer;
    }

    @Override
    public boolean run() throws Exception {
        // The body is the customer string exactly as given.
        JSONObject response = send(customer);

        JSONObject result = JsonUtils.getJSONObject(response, "result");
        if(result == null)
            return false;

        JSONObject credito = JsonUtils.getJSONObject(result, "credito");
        // A missing "result" or "credito" object makes run return false and leaves personId unset.
        if(credito == null)
            return false;

        // A null person_id gives null while run still returns true; any other value is kept in its
        // string form.
        personId = credito.has("person_id") && !credito.isNull("person_id") ? credito.get("person_id").toString() : null;

        return true;
    }
}
