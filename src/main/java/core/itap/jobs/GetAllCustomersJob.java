/*
 * Reads one page of customers from getAllCustomers and parses each entry of the reply's data array
 * into a Customer kept in the customers list. When a page is given, the page size is fixed at
 * fifty in the query. getCustomers creates the list on first use, so it is empty rather than null
 * before run.
 */
package core.itap.jobs;

import com.google.gson.annotations.SerializedName;

import core.beerpass.net.PosIntegration;
import core.enums.BackgroundJob;
import core.itap.sale.Customer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

import app.system.FormatUtils;
import app.system.JsonUtils;

public class GetAllCustomersJob extends ItapJob<GetAllCustomersJob> {

    @SerializedName("customers")
    private List<Customer> customers;

    @SerializedName("page")
    private final Integer page;

    public GetAllCustomersJob(PosIntegration tapSettings, Integer page) {
        super(tapSettings, "getAllCustomers", "GET");

        this.page = page;
    }

    @Override
    public BackgroundJob getJobType() {
        return BackgroundJob.ITAP_GET_ALL_CUSTOMERS;
    }

    public List<Customer> getCustomers() {
        if (customers == null) {
            customers = new ArrayList<>();
        }

        return customers;
    }

    @Override
    public boolean run() throws Exception {
        if (!FormatUtils.isNull((Object) page)) {
            // With a null page no query is added, so the request carries neither page nor
            // per_page.
            setRoute(getRoute() + "?per_page=50&page=" + page);
        }

        JSONArray jsonArray = JsonUtils.getJSONArray(executeRequestWithoutBody(), "data");

        // A reply without a data array makes run return false with nothing added. An empty array
        // still returns true.
        if (jsonArray == null) {
            return false;
        }

        for (Object object : jsonArray) {
            Customer customer = (Customer) new Customer().fromJson2(object.toString());

            getCustomers().add(customer);
        }

        return true;
    }

}
