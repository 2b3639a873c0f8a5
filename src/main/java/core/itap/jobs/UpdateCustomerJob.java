/*
 * Posts a prebuilt customer JSON string to the newPerson route and reads the person id from
 * result.credito.person_id. getPersonId exposes that id after run.
 */
package core.itap.jobs;

import com.google.gson.annotations.SerializedName;

import core.beerpass.net.PosIntegration;
import core.enums.BackgroundJob;

import org.json.JSONObject;

import app.system.JsonUtils;

public class UpdateCustomerJob extends ItapJob<StoreCustomerJob> {

    @SerializedName("customer")
    private final String customer;

    @SerializedName("person_id")
    private String personId;

    public UpdateCustomerJob(PosIntegration tapSettings, String customer) {
        super(tapSettings, "newPerson", "POST");

        this.customer = customer;
    }

    @Override
    public BackgroundJob getJobType() {
        return BackgroundJob.ITAP_UPDATE_CUSTOMER;
    }

    public String getPersonId() {
        return personId;
    }

    @Override
    public boolean run() throws Exception {
        // The customer text goes out as-is, with no bar id added.
        JSONObject jsonReturn = JsonUtils.getJSONObject(executeRequest(customer), "result");

        // A missing result or credito object makes run return false, leaving personId null.
        if (jsonReturn == null) {
            return false;
        }

        JSONObject jsonCredit = JsonUtils.getJSONObject(jsonReturn, "credito");

        if (jsonCredit == null) {
            return false;
        }

        // A person_id of any type is kept as text, so 42 becomes "42". An absent or JSON-null
        // value sets null, but run still returns true.
        personId = jsonCredit.has("person_id") && !jsonCredit.isNull("person_id") ? jsonCredit.get("person_id").toString() : null;

        return true;
    }

}
