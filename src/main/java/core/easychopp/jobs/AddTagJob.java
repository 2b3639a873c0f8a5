/*
 * Registers a card tag on the "addTAG" route with method GET. The tag's toJson4 data goes out as
 * form-encoded parameters because jsonBody stays false.
 */
package core.easychopp.jobs;

import com.google.gson.annotations.SerializedName;

import core.beerpass.net.PosIntegration;
import core.enums.BackgroundJob;
import core.loyalty.CardRegistration;

public class AddTagJob extends IntegrationJob<AddTagJob> {

    @Override
    public BackgroundJob getJobType() {
        return BackgroundJob.EASYCHOPP_ADD_TAG;
    }

    public AddTagJob(PosIntegration hub, CardRegistration tag) {
        super(hub, "addTAG", "GET");
        this.tag = tag;
    }

    @SerializedName("tag")
    private CardRegistration tag;

    @Override
    public boolean run() throws Exception {
        // Keyed by the tag's document. A rejected reply is thrown from encodeParam rather than
        // returned as false.
        encodeParam(tag.getDocument(), tag.toJson4());
        return true;
    }
}
