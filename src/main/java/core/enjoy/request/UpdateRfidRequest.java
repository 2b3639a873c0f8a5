/*
 * Moves a customer from one identifier to another with a PUT whose body names the current and the
 * new label2. The route is the bare rfid or tab path chosen in setSettings, with no placeholders.
 */
package core.enjoy.request;

import com.google.gson.annotations.SerializedName;

import core.enums.BackgroundJob;
import core.consumption.model.Customer;
import app.system.FormatUtils;

import org.json.JSONObject;

public class UpdateRfidRequest extends EnjoyRequest<UpdateRfidRequest> {
    @Override
    public BackgroundJob getJobType() { return BackgroundJob.ENJOY_UPDATE_RFID; }

    @SerializedName("current_customer")
    private final Customer currentCustomer;

    @SerializedName("new_customer")
    private final Customer newCustomer;

    public UpdateRfidRequest(final Customer currentCustomer, final Customer newCustomer) {
        super(
                "rfid",
                "tab",
                "PUT");

        this.currentCustomer = currentCustomer;
        this.newCustomer = newCustomer;
    }

    public Customer getNewCustomer() {
        return newCustomer;
    }

    @Override
    public boolean run() throws Exception {
        var rfidUpdateJson = new JSONObject();

        // Body keys follow the new customer, not the settings: a new customer with a tab id sends
        // currentIdTab and newIdTab, otherwise currentRfid and newRfid. label2 supplies the values
        // in both cases.
        if(!FormatUtils.isEmptyText(newCustomer.getTabId())) {
            rfidUpdateJson.put("currentIdTab", currentCustomer.getLabel2());
            rfidUpdateJson.put("newIdTab", newCustomer.getLabel2());
        } else {
            rfidUpdateJson.put("currentRfid", currentCustomer.getLabel2());
            rfidUpdateJson.put("newRfid", newCustomer.getLabel2());
        }

        String requestJson = rfidUpdateJson.toString();
        parseResponse(requestJson);
        return true;
    }
}
