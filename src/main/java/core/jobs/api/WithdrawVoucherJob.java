/*
 * Withdraws a customer's vouchers through the remote API. run replaces the local customer id with
 * the customer's web id when one is found, then posts the voucher codes with that id. The route
 * depends on the mode values in the vouchers map. A non-200 response throws ValidationException
 * with the server's message instead of returning false.
 */
package core.jobs.api;

import com.google.gson.annotations.SerializedName;

import app.system.FormatUtils;
import core.data.model.customer.Customer;
import core.data.repository.customer.CustomerRepository;
import core.enums.BackgroundJob;
import core.jobs.BaseJob;

import exceptions.ValidationException;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class WithdrawVoucherJob extends ApiJob implements BaseJob<SaleStoreJob> {

    @SerializedName("unique_id")
    private String uniqueId;
    @SerializedName("vouchers")
    private final Map<String, String> vouchers;

    @Override
    public BackgroundJob getJobType() {
        return BackgroundJob.WITHDRAW_VOUCHER;
    }

    public WithdrawVoucherJob(String uniqueId, Map<String, String> vouchers) {
        super("fidelity/voucher/withdraw", "POST", 200);
        this.uniqueId = uniqueId;
        this.vouchers = vouchers;
    }

    @Override
    public boolean run() throws Exception {
        final Customer customer = new CustomerRepository().findById(uniqueId);
        if (customer != null && customer.getIdWeb() != null) {
            // Overwrites the field, so uniqueId holds the web id after run. With no customer or no
            // web id, the local id is sent.
            uniqueId = FormatUtils.integerToStringOrNull(customer.getIdWeb());
        }
        final JSONObject jsonBody = new JSONObject();

        jsonBody.put("vouchers", new ArrayList<>(vouchers.keySet()));
        jsonBody.put("customer_id", uniqueId);

        // findAny takes a single value, so the route is chosen by one voucher's mode. An empty map
        // gives null and keeps the default route.
        final String mode = vouchers.values().stream().findAny().orElse(null);

        // Only this exact mode string switches the route to promotion/voucher/withdraw.
        if ("VOUCHER_MIBEZO".equals(mode)) {
            setRoute("promotion/voucher/withdraw");
        }

        final HttpURLConnection c = openConnection(jsonBody.toString());
        int responseCode = c.getResponseCode();

        String responseMessage = readAndLog(c, responseCode, jsonBody.toString());

        List<Integer> expectedStatuses = getExpectedStatuses();

        if (!expectedStatuses.contains(responseCode)) {
            // The error body is parsed as JSON, and its message field, or an empty string, becomes
            // the exception message.
            final JSONObject body = new JSONObject(responseMessage);
            throw new ValidationException(body.optString("message"));
        }
        return true;
    }
}
