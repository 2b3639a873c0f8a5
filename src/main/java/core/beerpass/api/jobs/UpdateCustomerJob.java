/*
 * Posts customer JSON text to newPerson, the same route the store job uses, but reads the person
 * id from result.credito.person_id instead of result.visita.
 */
package core.beerpass.api.jobs;

import com.google.gson.annotations.SerializedName;

import app.system.JsonUtils;
import core.beerpass.net.PosIntegration;
import core.enums.BackgroundJob;

import org.json.JSONObject;

public class UpdateCustomerJob extends AuthenticatedApiJob<StoreCustomerJob> {

    @SerializedName("customer")
    private final String customer;

    @SerializedName("person_id")
    private String personId;

    @Override
    public BackgroundJob getJobType() {
        return BackgroundJob.BEERPASS_UPDATE_CUSTOMER;
    }

    public UpdateCustomerJob(PosIntegration pos, String customer) {
        super(pos, "newPerson", "POST");
        this.customer = customer;
    }

    public String getPersonId() {
        return personId;
    }

    @Override
    public boolean run() throws Exception {
        JSONObject result = JsonUtils.getJSONObject(sendRequest(customer), "result");
        if (result == null) return false;
        // A missing result or credito object gives false and leaves personId null.
        JSONObject credito = JsonUtils.getJSONObject(result, "credito");
        if (credito == null) return false;

        // Any JSON type is turned into its string form. An absent or null value becomes null, and
        // run still returns true.
        this.personId = credito.has("person_id") && !credito.isNull("person_id") ?  credito.get("person_id").toString() : null;

        return true;
    }
}
