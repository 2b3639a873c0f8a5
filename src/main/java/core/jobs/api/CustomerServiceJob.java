/*
 * Sends a prepared customer-service payload to the remote API and records the returned web id on
 * the local order. run() loads the ungrouped order by unique id and returns true without a request
 * when it already has a web id. Otherwise it posts data unchanged and takes the id from the
 * created response, or from fetchTrackedId on a conflict. The id is stored with a fresh updated-at
 * timestamp through updateWebId.
 */
package core.jobs.api;

import com.google.gson.annotations.SerializedName;

import core.data.mongo.CustomerServiceDao;
import core.enums.BackgroundJob;
import core.jobs.BaseJob;
import core.order.Order;

import app.system.FormatUtils;

import java.net.HttpURLConnection;
import java.util.Date;

import org.json.JSONObject;

public class CustomerServiceJob extends ApiJob implements BaseJob<CustomerServiceJob> {

    @SerializedName("uniqueId")
    private String uniqueId;
    
    @SerializedName("data")
    private String data;
    
    @Override
    public BackgroundJob getJobType() {
        return BackgroundJob.CUSTOMER_SERVICE;
    }

    public CustomerServiceJob() {
        super("customer-service", "POST", 201, 409);
    }

    public CustomerServiceJob(String uniqueId, String data) {

        super("customer-service", "POST", 201, 409);
        this.uniqueId = uniqueId;
        this.data = data;
    }
    
    public String getErrorMessage() {
        return "Houve um erro ao tentar realizar a operação.";
    }

    @Override
    public boolean run() throws Exception {

        CustomerServiceDao dao = new CustomerServiceDao();

        Order p = dao.findUngroupedById(uniqueId);

        // An unknown order fails the job before any request is made.
        if (p == null) {
            return false;
        }

        // A non-empty web id means the order already has a remote counterpart, so run() reports
        // success without posting again.
        if (!(p.getWebId() == null || p.getWebId().isEmpty())) {
            return true;
        }

        HttpURLConnection connection = openConnection(data);

        int cod = connection.getResponseCode();
        String resposta = readAndLog(connection, cod, data);

        if (!getExpectedStatuses().contains(cod)) {
            return false;
        }

        JSONObject dadosJson = new JSONObject(resposta).getJSONObject("data");

        String id;

        if (cod == 409) {
            id = fetchTrackedId(dadosJson);
        } else {
            id = dadosJson.optString("id");
        }

        // optString yields an empty string when id is absent, and fetchTrackedId may return null;
        // both fail the job before anything is written.
        if (FormatUtils.isEmptyText(id)) {
            return false;
        }

        p.setWebId(id);
        // The timestamp uses the current time at millisecond precision and is saved together with
        // the web id.
        p.setUpdatedAt(FormatUtils.formatDateTimeMillis(new Date(System.currentTimeMillis())));

        dao.updateWebId(p);

        return true;
    }
}
