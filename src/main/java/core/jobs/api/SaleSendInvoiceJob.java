/*
 * Posts an invoice payload for a sale to the remote API. run finds the sale and switches to the
 * SAT route when the sale has a SAT id. It then appends the sale's web id and sends the data
 * string unchanged. Both 200 and 409 count as success, so a send that the server reports as a
 * conflict returns true.
 */
package core.jobs.api;

import com.google.gson.annotations.SerializedName;

import app.system.FormatUtils;
import core.invoice.model.Sale;
import core.data.mongo.SaleDao;
import core.enums.BackgroundJob;
import core.jobs.BaseJob;

import java.net.HttpURLConnection;
import java.util.List;

public class SaleSendInvoiceJob extends ApiJob implements BaseJob<SaleSendInvoiceJob> {

    @SerializedName("unique_id")
    private String uniqueId;
    @SerializedName("data")
    private String data;

    public SaleSendInvoiceJob() {
        super("sale/send/invoice", "POST", 200, 409);
    }

    public SaleSendInvoiceJob(String uniqueId, String data) {
        super("sale/send/invoice", "POST", 200, 409);
        this.uniqueId = uniqueId;
        this.data = data;
    }

    @Override
    public BackgroundJob getJobType() {
        return BackgroundJob.SALE_SEND_INVOICE;
    }

    @Override
    public boolean run() throws Exception {
        SaleDao saleDao = new SaleDao();
        Sale sale = saleDao.findById(uniqueId);
        // With no local sale, run returns true and nothing is sent.
        if (FormatUtils.isNull(sale)) return true;

        if (!FormatUtils.isEmptyText(sale.getSatId())) {
            // setRoute replaces the base route, and the web id is then appended to whichever route
            // was chosen, e.g. sale/send/sat/42.
            setRoute("sale/send/sat");
        }

        setRoute(getRoute() + "/" + sale.getSaleIdWeb());

        HttpURLConnection c = openConnection(data);

        int responseCode = c.getResponseCode();
        readAndLog(c, responseCode, data);

        List<Integer> expectedStatuses = getExpectedStatuses();
        return expectedStatuses.contains(responseCode);
    }
}
