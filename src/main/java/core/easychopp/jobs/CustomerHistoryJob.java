/*
 * Fetches a customer's transaction history for a date range from the "getTransacoesClienteCPF"
 * route. run merges the customer's toJson4 fields with the filter's start and end dates and a
 * fixed time offset. It sends them through encodeParam and parses each element of the reply's
 * "Transacoes" array into a Transaction. Callers read the results through getTransactions after
 * run.
 */
package core.easychopp.jobs;

import com.google.gson.annotations.SerializedName;

import app.system.JsonUtils;
import core.beerpass.net.PosIntegration;
import core.enums.BackgroundJob;
import core.kds.model.DateRangeFilter;
import core.loyalty.Customer;
import core.loyalty.Transaction;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CustomerHistoryJob extends IntegrationJob<CustomerHistoryJob> {

    @Override
    public BackgroundJob getJobType() {
        return BackgroundJob.EASYCHOPP_CUSTOMER_HISTORY_INDEX;
    }

    public CustomerHistoryJob(PosIntegration hub, Customer customer, DateRangeFilter filter) {
        super(hub, "getTransacoesClienteCPF", "GET");
        this.customer = customer;
        this.filter = filter;
    }

    @SerializedName("customer")
    private Customer customer;

    @SerializedName("transactions")
    private List<Transaction> transactions;

    @SerializedName("filter")
    private DateRangeFilter filter;

    /**
     * Creates the list lazily, so callers get an empty list instead of null, both before run and
     * after a reply without items.
     */
    public List<Transaction> getTransactions() {
        if (transactions == null)
            transactions = new ArrayList<>();
        return transactions;
    }

    @Override
    public boolean run() throws Exception {
        JSONObject req = new JSONObject(customer.toJson4());
        // Both dates are sent exactly as the filter returns them; no format conversion happens
        // here.
        req.put("dtInicial", filter.getDateStart());
        req.put("dtFinal", filter.getDateEnd());
        // Every request carries this fixed offset string, regardless of the device's time zone.
        req.put("HoursLocalTimeOffSet", "-03:00");

        JSONObject json = encodeParam(customer.getDocument(), req.toString());
        JSONArray items = JsonUtils.getJSONArray(json, "Transacoes");
        // A reply without a "Transacoes" array yields false. Other failures are thrown earlier by
        // encodeParam.
        if (items == null)
            return false;

        // Parsed transactions are appended to any already held in the list.
        for (Object o : items)
            getTransactions().add(new Transaction().fromJson2(o.toString()));

        return true;
    }
}
