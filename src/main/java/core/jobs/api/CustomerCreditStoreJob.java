/*
 * Posts a locally recorded customer credit to the remote API and stores the server-assigned id and
 * balance back locally. run() replaces the credit's customer reference with the customer's numeric
 * id. When the credit is not yet synced, it checks that its point-of-sale status exists, then
 * sends the credit as JSON. A created response supplies the id and optional balance, a conflict is
 * resolved through fetchTrackedId, and a 422 turns the server's error text into message. The
 * original pos status unique id is restored before CustomerCreditRepository saves the result.
 */
package core.jobs.api;

import com.google.gson.annotations.SerializedName;

import core.data.mongo.CustomerCreditRepository;
import core.data.mongo.PointOfSaleRepository;
import core.data.repository.customer.CustomerRepository;
import core.enums.BackgroundJob;
import core.jobs.BaseJob;
import core.data.model.customer.Customer;
import core.data.model.customer.CustomerCredit;
import core.data.model.pos.PosStatus;

import app.system.FormatUtils;

import java.net.HttpURLConnection;

import org.json.JSONObject;

public class CustomerCreditStoreJob extends ApiJob implements BaseJob<CustomerCreditStoreJob> {

    @SerializedName("customer_credit")
    private CustomerCredit customerCredit;

    @SerializedName("message")
    private String message;

    public CustomerCreditStoreJob() {
        super("customer-credit", "POST", 201, 409, 422);
    }

    public CustomerCreditStoreJob(CustomerCredit customerCredit) {

        super("customer-credit", "POST", 201, 409, 422);
        this.customerCredit = customerCredit;
    }

    @Override
    public BackgroundJob getJobType() {
        return BackgroundJob.CUSTOMER_CREDIT_STORE;
    }

    public CustomerCredit getCustomerCredit() {
        return customerCredit;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public boolean run() throws Exception {

        // customerId starts as the local unique id. If the customer is found, it becomes the
        // numeric id as text, or null when that customer has no id. A missing customer leaves it
        // unchanged.
        Customer customer = new CustomerRepository().findById(customerCredit.getCustomerId());

        if (customer != null) {

            String customerUniqueId = customer.getId() == null ? null : customer.getId().toString();
            customerCredit.setCustomerId(customerUniqueId);
        }

        String posStatusUniqueId = customerCredit.getPosStatusUniqueId();
        PosStatus posStatus = null;

        // The lookup is skipped when there is no pos status id or the credit is already synced.
        // posStatus then stays null and is passed as null to saveCustomerCreditId.
        if (!FormatUtils.isEmptyText(posStatusUniqueId) && !customerCredit.isSynced()) {

            posStatus = new PointOfSaleRepository().findPosStatus(posStatusUniqueId);

            if (posStatus == null) {

                message = "pos status not found";
                return false;
            }

            // The found status's unique id goes into the payload; the value read above is put back
            // before saving.
            customerCredit.setPosStatusUniqueId(posStatus.getUniqueId());
        }

        HttpURLConnection connection = openConnection(getCustomerCredit().toJson());

        int httpResponse = connection.getResponseCode();
        String response = readAndLog(connection, httpResponse, getCustomerCredit().toJson());

        if (!getExpectedStatuses().contains(httpResponse)) {

            message = "Houve um erro ao tentar realizar a operação.";
            return false;
        }

        JSONObject body = new JSONObject(response);
        JSONObject data = body.getJSONObject("data");

        // This branch is reachable because 422 is among the codes given to the constructor. The
        // data's error text is used when it is non-empty, otherwise the generic message.
        if (httpResponse == 422) {

            message = data.optString("error").isEmpty() ? "Houve um erro ao tentar realizar a operação." :
                data.getString("error");
            return false;
        }

        String webId = null;
        String balance = null;

        if (httpResponse == 409) {

            // On a conflict the id comes from fetchTrackedId, and a null result fails the job
            // without touching local data.
            webId = fetchTrackedId(data);
            if (webId == null) return false;

        } else {

            webId = String.valueOf(data.getLong("id"));

            if (data.has("properties")) {

                JSONObject properties = data.getJSONObject("properties");

                if (properties.has("balance")) {
                    // balance stays null when properties or balance is absent, and on every 409
                    // path, so setBalance receives null in those cases.
                    balance = String.valueOf(properties.getDouble("balance"));
                }
            }
        }

        customerCredit.setWebId(webId);
        customerCredit.setBalance(balance);
        customerCredit.setPosStatusUniqueId(posStatusUniqueId);

        new CustomerCreditRepository().saveCustomerCreditId(posStatus, customerCredit);

        return true;
    }
}
