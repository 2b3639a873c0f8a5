/*
 * Lists the transactions of one rfid or tab, taking its identifier from the filter text, and turns
 * each element of the returned JSON array into a ConsumptionItem in a lazily created list.
 */
package core.enjoy.request;

import com.google.gson.annotations.SerializedName;

import core.kds.model.TextPageFilter;
import core.enums.BackgroundJob;
import core.consumption.model.ConsumptionItem;
import app.system.FormatUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class SearchConsumptionRequest extends EnjoyRequest<SearchConsumptionRequest> {
    @Override
    public BackgroundJob getJobType() { return BackgroundJob.ENJOY_SEARCH_CONSUMPTION; }

    @SerializedName("filter")
    private TextPageFilter filter;

    @SerializedName("transactions")
    private List<ConsumptionItem> transactions;

    public SearchConsumptionRequest(final TextPageFilter filter) {
        super("rfid/%s/transactions",
                "tabs/%s/transactions",
                "GET"
        );
        this.filter = filter;
    }

    public List<ConsumptionItem> getTransactions() {
        if (transactions == null) {
            transactions = new ArrayList<>();
        }

        return transactions;
    }

    @Override
    public boolean run() throws Exception {

        // The placeholder is filled only when a filter with non-empty text exists; otherwise the
        // template is sent unchanged.
        if(!FormatUtils.isNull(filter)
                && !FormatUtils.isEmptyText(filter.getText())){
            setRoute(String.format(getRoute(), filter.getText()));
        }

        var response = fetchResponse();
        // The body must be a JSON array or the JSONArray constructor throws; 404 is not accepted
        // here, so an unknown identifier fails in fetchResponse.
        var transactionsArray = new JSONArray(response);

        for(Object jsonTransaction : transactionsArray) {
            var transaction = new ConsumptionItem().fromJson2(jsonTransaction.toString());
            getTransactions().add(transaction);
        }

        return true;
    }
}
