/*
 * Loads a customer's transaction history. run picks one identifier from the held customer and
 * encodes it as a small JSON object, which toQueryString turns into a query on the fixed
 * transactions/users path. It then GETs that route and converts each element of the reply's
 * transactions array into a Transaction in the lazily created movements list.
 */
package core.enjoy.request;

import com.google.gson.annotations.SerializedName;

import core.kds.model.DateRangeFilter;
import core.enums.BackgroundJob;
import core.consumption.model.Customer;
import core.consumption.model.Transaction;
import app.system.FormatUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class CustomerHistoryRequest extends EnjoyRequest<CustomerHistoryRequest> {
    @Override
    public BackgroundJob getJobType() { return BackgroundJob.ENJOY_CUSTOMER_HISTORY; }

    @SerializedName("filter")
    private final DateRangeFilter filter;

    @SerializedName("customer")
    private final Customer customer;

    @SerializedName("movements")
    private List<Transaction> movements;

    public CustomerHistoryRequest(final DateRangeFilter filter, final Customer customer) {
        super("transactions/users", "transactions/users", "GET");
        this.filter = filter;
        this.customer = customer;
    }

    /**
     * Never returns null; an empty list means run has added nothing.
     */
    public List<Transaction> getMovements() {
        if (movements == null) {
            movements = new ArrayList<>();
        }

        return movements;
    }

    @Override
    public boolean run() throws Exception {
        JSONObject customerJson = new JSONObject();
        String method = "";
        String value = "";
        String key = "";

        // Identifier priority is tab id, then label2, then cellphone, with the reference value as
        // last resort; the first non-empty one wins. Example: no tab id and label2 "A1" give
        // method "rfid" with key "rfid" set to "A1".
        if(!FormatUtils.isEmptyText(this.customer.getTabId())) {
            value = this.customer.getTabId();
            method = "tab";
            key = "idTab";
        } else if(!FormatUtils.isEmptyText(this.customer.getLabel2())) {
            value = this.customer.getLabel2();
            method = "rfid";
            key = "rfid";
        } else if(!FormatUtils.isEmptyText(this.customer.getCellphone())) {
            value = this.customer.getCellphone();
            method = "phone";
            key = "phone";
        } else {
            value = this.customer.getCustomerReferenceValue();
            method = "reference";
            key = "reference";
        }

        customerJson.put("method", method);
        customerJson.put(key, value);

        var route = getRoute();

        // Appends to the route set by setSettings; both templates are the same path, so only the
        // query differs between rfid and tab setups.
        route += toQueryString(customerJson.toString());
        setRoute(route);

        var movementsResult = new JSONObject(fetchResponse());
        var movementsArray = movementsResult.optJSONArray("transactions");

        for(Object jsonMovement : movementsArray){
            var movement = new Transaction().fromJson2(jsonMovement.toString());
            getMovements().add(movement);
        }

        return true;
    }
}
