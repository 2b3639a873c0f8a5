/*
 * Posts a customer, given as ready-made JSON text, to newPerson and records the person id found at
 * result.visita.person_id in the response.
 */
package core.beerpass.api.jobs;

import com.google.gson.annotations.SerializedName;

import app.system.JsonUtils;
import core.beerpass.net.PosIntegration;
import core.enums.BackgroundJob;

import org.json.JSONObject;

public class StoreCustomerJob extends AuthenticatedApiJob<StoreCustomerJob> {

    @SerializedName("customer")
    private final String customer;

    @SerializedName("person_id")
    private String personId;

    @Override
    public BackgroundJob getJobType() {
        return BackgroundJob.BEERPASS_STORE_CUSTOMER;
    }

    public StoreCustomerJob(PosIntegration pos, String customer) {
        super(pos, "newPerson", "POST");
        this.customer = customer;
    }

    public String getPersonId() {
        return personId;
    }

    @Override
    public boolean run() throws Exception {
        JSONObject result = JsonUtils.getJSONObject(sendRequest(customer), "result");
        // A missing result or visita object gives false and leaves personId unset.
        if (result == null) return false;
        JSONObject visita = JsonUtils.getJSONObject(result, "visita");
        if (visita == null) return false;

        // The id is stringified whatever its JSON type, e.g. 42 becomes "42". An absent or JSON
        // null value stores null while run still returns true.
        this.personId = visita.has("person_id") && !visita.isNull("person_id") ?  visita.get("person_id").toString() : null;

        return true;
    }
}
