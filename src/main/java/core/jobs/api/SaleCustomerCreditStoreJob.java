/*
 * Sends a sale to the API and writes the ids the server returns back into the same Sale object the
 * job holds. Before sending, it replaces the local customer, address and devolution references
 * with ids found in the local repositories. It then builds the body with toDeepJson, wrapping it
 * under sale_order and switching the route when the sale has a consigned order. When the status is
 * not in getExpectedStatuses it fills getMessage with the server's data.error or a fixed fallback
 * text and returns false. On success or a 409 it stores the returned id as the sale id or the
 * sale-order id and copies any balance to the customer.
 */
package core.jobs.api;

import com.google.gson.annotations.SerializedName;

import app.system.FormatUtils;

import core.data.model.customer.Customer;
import core.invoice.model.Devolution;
import core.invoice.model.Sale;
import core.data.mongo.PointOfSalesDevolutionRepository;
import core.data.repository.customer.CustomerRepository;
import core.enums.BackgroundJob;
import core.jobs.BaseJob;

import java.net.HttpURLConnection;

import org.json.JSONObject;

public class SaleCustomerCreditStoreJob extends ApiJob implements BaseJob<SaleCustomerCreditStoreJob> {

    @Override
    public BackgroundJob getJobType() {
        return BackgroundJob.SALE_CUSTOMER_CREDIT_STORE;
    }

    /**
     * run changes this Sale in place, so callers read the web ids and the customer balance from
     * getSale afterwards.
     */
    @SerializedName("sale")
    private Sale mSale;

    @SerializedName("message")
    private String mMessage;

    public SaleCustomerCreditStoreJob() {
        super("sale", "POST", 201, 409);
    }

    public SaleCustomerCreditStoreJob(Sale sale) {
        super("sale", "POST", 201, 409);
        this.mSale = sale;
    }

    public Sale getSale() {
        return mSale;
    }

    public String getMessage() {
        return mMessage;
    }

    @Override
    public boolean run() throws Exception {

        // The customer id becomes the local record's id as a string; when no local customer is
        // found, the customer is left unchanged.
        if (getSale().getCustomer() != null) {
            final Customer customer = new CustomerRepository().findById(getSale().getCustomer().getIdentifier());
            if (customer != null) {
                getSale().getCustomer().setId(customer.getId().toString());
                if (getSale().getCustomer().getDocument() != null) {
                    // Each address entry maps a key to a value. When the sale's address id equals
                    // an entry's key, the address id is replaced by that entry's value: a sale
                    // address id "abc" with an entry abc→42 ends up as "42". This is done only
                    // when the customer has a document.
                    customer.getAddresses().forEach(address -> {
                        if (getSale().getAddress() != null
                                && getSale().getAddress().getId().equals(address.getKey()) && address.getValue() != null) {
                            if (getSale().getAddress() != null) {
                                getSale().getAddress().setId(address.getValue().toString());
                            }
                        }
                    });
                }
            }
        }

        final PointOfSalesDevolutionRepository posDeolutionRepository = new PointOfSalesDevolutionRepository();
        // A payment that references a devolution by unique id gets the devolution's id as a string
        // instead. Blank references and devolutions that are not found keep their current value.
        getSale().getPayments().forEach(payment -> {
            if (FormatUtils.isEmptyText(payment.getSaleDevolutionId())) {
                return;
            }
            Devolution devolution = posDeolutionRepository.findByUniqueId(payment.getSaleDevolutionId());
            if (FormatUtils.isNull(devolution)) {
                return;
            }
            payment.setSaleDevolutionId(FormatUtils.integerToStringOrNull(devolution.getId()));

        });

        // Built only after the id rewrites, so the payload carries the rewritten ids.
        String payload = getSale().toDeepJson();

        if (getSale().hasConsignedOrder()) {
            setRoute("consigned-orders");
            // The sale is serialized again, then customer_id is set from the identifier and
            // open_datetime from saleEnd, parsed without milliseconds and formatted with them.
            JSONObject jsonSale = new JSONObject(getSale().toDeepJson())
                    .put("customer_id", getSale().getCustomer().getIdentifier())
                    .put("open_datetime", FormatUtils.formatDateTimeMillis(FormatUtils.parseDateTimeNoMillis(getSale().getSaleEnd())));
            payload = new JSONObject().put("sale_order", jsonSale).toString();
        }

        final HttpURLConnection conn = openConnection(payload);
        final int statusCode = conn.getResponseCode();

        String response = readAndLog(conn, statusCode, payload);
        JSONObject data = null;

        // A body that is not JSON, or has no data object, only logs and leaves data null; the
        // status still decides what follows.
        try {
            JSONObject jsonObject = new JSONObject(response);
            data = jsonObject.getJSONObject("data");
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (!getExpectedStatuses().contains(statusCode)) {

            if (data != null && data.has("error") && !data.isNull("error")) {
                try {
                    mMessage = data.getString("error");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (FormatUtils.isEmptyText(mMessage)) {
                mMessage = "Houve um erro ao tentar realizar a venda.";
            }

            return false;
        }

        String balance = null;
        String saleId;

        // A null getDeliveryEndAfter counts as false, so the id is stored as a sale id.
        boolean isOrder = getSale().getDeliveryEndAfter() != null && getSale().getDeliveryEndAfter();

        if (statusCode == 409) {
            // On a conflict the id comes from fetchTrackedId and balance stays null.
            saleId = fetchTrackedId(data);

            if (saleId == null) {
                return false;
            }
        } else {
            // When the specific key is missing or empty, the generic id is used instead: a
            // response without sale_id but with id 77 yields "77".
            saleId = isOrder ? data.optString("sale_order_id") : data.optString("sale_id");

            if (FormatUtils.isEmptyText(saleId)) {
                saleId = data.optString("id");
            }

            if (data.has("balance")) {
                // The balance is read as a double and kept as its string: 12.5 becomes "12.5".
                balance = String.valueOf(data.getDouble("balance"));
            }
        }

        if (isOrder) {
            getSale().setSaleOrderIdWeb(saleId);
        } else {
            getSale().setSaleIdWeb(saleId);
        }

        if (getSale().getCustomer() != null) {
            // This runs even when balance is null, as after a 409, which clears any earlier
            // balance on the customer.
            getSale().getCustomer().setBalance(balance);
        }
        return true;
    }
}
