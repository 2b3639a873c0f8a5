/*
 * Lists accounts by GETting the rfid or tab list restricted to the two named sources, and turns
 * each array element into an Account that carries the current settings. A 404 is among the
 * accepted statuses, so a missing list ends in success with an empty sales list rather than an
 * error.
 */
package core.enjoy.request;

import com.google.gson.annotations.SerializedName;

import core.kds.model.TextPageFilter;
import core.enums.BackgroundJob;
import core.consumption.model.Account;
import app.system.FormatUtils;

import java.util.ArrayList;
import java.util.List;

public class ConsumptionListRequest extends EnjoyRequest<ConsumptionListRequest> {
    @Override
    public BackgroundJob getJobType() { return BackgroundJob.ENJOY_CONSUMPTION_NO_SYNC; }

    @SerializedName("filter")
    private TextPageFilter filter;

    @SerializedName("sales")
    private List<Account> sales;

    public ConsumptionListRequest(final TextPageFilter filter) {
        super(
                "rfid?sources=MIBEZO,enjoy",
                "tabs?sources=MIBEZO,enjoy",
                "GET", new Integer[]{
                        200,
                        201,
                        202,
                        204,
                        404
                });

        this.filter = filter;
    }

    /**
     * Created lazily, so callers get an empty list, never null, when run added nothing.
     */
    public List<Account> getSales() {
        if (sales == null) {
            sales = new ArrayList<>();
        }

        return sales;
    }

    @Override
    public boolean run() throws Exception {
        final var response = fetchResponse();
        var customerArray = FormatUtils.parseJsonArray(response);

        // No array means nothing to add; sales stays empty and the job still reports success.
        if(FormatUtils.isNull(customerArray)){
            return true;
        }

        for(Object jsonCustomer : customerArray){
            var sale = new Account().fromJson2(jsonCustomer.toString());
            sale.setSettings(settings);
            getSales().add(sale);
        }

        return true;
    }
}
