/*
 * Looks up a customer's pending sale on the "getTransacoesPendentes" route. The customer is
 * identified either by document or by tag, and the parsed reply is stored as a Payment for
 * getSale.
 */
package core.easychopp.jobs;

import com.google.gson.annotations.SerializedName;

import core.beerpass.net.PosIntegration;
import core.enums.BackgroundJob;
import core.loyalty.Customer;
import core.integration3.easychopp.model.Payment;

import org.json.JSONObject;

public class FindSaleJob extends IntegrationJob<FindSaleJob> {

    @Override
    public BackgroundJob getJobType() {
        return BackgroundJob.EASYCHOPP_CONSUMPTION_NO_SYNC_SEARCH;
    }

    public FindSaleJob(PosIntegration hub, Customer customer) {
        super(hub, "getTransacoesPendentes", "GET");
        this.customer = customer;
    }

    @SerializedName("customer")
    private final Customer customer;

    @SerializedName("sale")
    private Payment sale;

    /**
     * Returns null until run has parsed a reply.
     */
    public Payment getSale() {
        return sale;
    }

    @Override
    public boolean run() throws Exception {
        // Exactly one identifier is sent. Without a document, the tag id becomes the key document
        // and the document is cleared; otherwise the tag id is cleared. Either way, the Customer
        // passed to the constructor is modified.
        String doc = customer.getDocument();
        if (doc == null || doc.isEmpty()) {
            doc = customer.getTagId();
            customer.setDocument(null);
        } else
            customer.setTagId(null);

        JSONObject json = encodeParam(doc, customer.toJson4());
        if (json == null)
            return false;

        sale = new Payment().fromJson2(json.toString());
        return true;
    }
}
