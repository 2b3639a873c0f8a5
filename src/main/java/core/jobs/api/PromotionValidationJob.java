/*
 * Asks the remote API to validate one promotion against a restriction, adding the local customer's
 * id when the restriction names a customer. The route is filled with the promotion key at the
 * start of run, so the constructor's template is replaced on every run. A status found in
 * getExpectedStatuses returns true. Any other status reads the response's message: when it is
 * non-empty it becomes the value of getErrorMessage and the text of a ValidationException;
 * otherwise an ApiException carries the status and the raw body.
 */
package core.jobs.api;

import core.data.model.promotion.Promotion;
import core.kds.model.Restriction;
import core.data.repository.customer.CustomerRepository;
import core.enums.BackgroundJob;
import core.jobs.BaseJob;

import exceptions.ApiException;
import exceptions.ValidationException;

import app.system.FormatUtils;

import java.net.HttpURLConnection;

import org.json.JSONObject;

public class PromotionValidationJob extends ApiJob implements BaseJob<PromotionValidationJob> {

    private final Promotion promotion;
    private final Restriction restriction;
    private String errorMessage;

    @Override
    public BackgroundJob getJobType() {
        return BackgroundJob.PROMOTION_VALIDATION;
    }

    public PromotionValidationJob(Promotion promotion, Restriction restriction) {
        super("promotion/%s/validate-restriction", "POST", 200);
        this.promotion = promotion;
        this.restriction = restriction;
    }

    public String getErrorMessage() {
        return this.errorMessage;
    }

    @Override
    public boolean run() throws Exception {
        // Formatting here rather than in the constructor means the promotion key is read when the
        // job runs, not when it is built.
        setRoute(String.format("promotion/%s/validate-restriction", promotion.getKey()));

        final JSONObject json = new JSONObject();

        // With no restriction, or no customer on it, the body stays an empty JSON object and the
        // request is still sent.
        if (!FormatUtils.isNull(restriction) && !FormatUtils.isNull(restriction.getCustomer())) {
            final core.data.model.customer.Customer customer = new CustomerRepository().findById(restriction.getCustomer().getIdentifier());
            if (!FormatUtils.isNull(customer)) {
                json.put("customer_id", customer.getId());
            }
        }

        final HttpURLConnection conn = openConnection(json.toString());
        final int statusCode = conn.getResponseCode();

        final String response = readAndLog(conn, statusCode, json.toString());

        if (getExpectedStatuses().contains(statusCode)) {
            return true;
        }

        // Reached only on an unexpected status, so a body that is not JSON makes this constructor
        // throw before any message is read.
        final JSONObject jsonResponse = new JSONObject(response);
        this.errorMessage = jsonResponse.optString("message");
        if (!FormatUtils.isEmptyText(this.errorMessage)) {
            throw new ValidationException(this.errorMessage);
        } else {
            throw new ApiException(statusCode, response);
        }
    }
}
