/*
 * Marks a local income as received on the remote API with PUT income/set-received and records the
 * result locally. run() checks that the income's point-of-sale status exists. It then sends the
 * income as JSON with its first payment placed under payments, and on success parses the returned
 * entry. When that entry has a payment with a card brand, its payment code is copied to the local
 * income. The income is then saved through updateIncomeId with its original pos status key
 * restored.
 */
package core.jobs.api;

import com.google.gson.annotations.SerializedName;

import core.data.mongo.PointOfSaleRepository;
import core.data.mongo.PointOfSalesIncomeRepository;
import core.enums.BackgroundJob;
import core.invoice.model.Payment;
import core.jobs.BaseJob;
import core.data.model.pos.BillingEntry;
import core.data.model.pos.PosStatus;

import app.system.FormatUtils;

import java.net.HttpURLConnection;

import org.json.JSONObject;

public class IncomeReceiveJob extends ApiJob implements BaseJob<IncomeReceiveJob> {

    @SerializedName("income")
    private BillingEntry income;

    @SerializedName("message")
    private String message;

    @Override
    public BackgroundJob getJobType() {
        return BackgroundJob.INCOME_RECEIVE;
    }

    public IncomeReceiveJob() {
        super("income/set-received", "PUT", 200);
    }

    public IncomeReceiveJob(BillingEntry income) {

        super("income/set-received", "PUT", 200);
        this.income = income;
    }

    public BillingEntry getIncome() {
        return income;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public boolean run() throws Exception {

        final String posStatusUniqueId = getIncome().getPosStatusKey();
        // A missing status ends the job with a message before any request is made.
        PosStatus posStatus = new PointOfSaleRepository().findPosStatus(posStatusUniqueId);

        if (posStatus == null) {

            message = "pos status not found";
            return false;
        }

        // The found status's unique id goes into the payload; the original key is kept in
        // posStatusUniqueId for the local save.
        getIncome().setPosStatusKey(posStatus.getUniqueId());

        final JSONObject data = new JSONObject(getIncome().toJson());
        
        // Only the first payment is sent, and the payments key holds that single object in place
        // of whatever the income's own JSON had there.
        data.put("payments", new JSONObject(((Payment) getIncome().getPayments().get(0)).toJson()));
        
        HttpURLConnection connection = openConnection(data.toString());

        int httpResponse = connection.getResponseCode();
        String response = readAndLog(connection, httpResponse, data.toString());

        if (!getExpectedStatuses().contains(httpResponse)) {

            message = "Houve um erro ao tentar realizar a operação.";
            return false;
        }

        JSONObject body = new JSONObject(response);
        JSONObject dados = body.getJSONObject("data");

        if (httpResponse == 422) {

            message = dados.optString("error").isEmpty() ? "Houve um erro ao tentar realizar a operação."
                : dados.getString("error");
            return false;
        }

        BillingEntry r = new BillingEntry().fromJson(dados.toString());

        if (!FormatUtils.isNull(r)) {

            // The payment code is copied only when the returned payment carries a card brand id;
            // otherwise the local income keeps its own.
            if (!FormatUtils.isNull(r.getPayment()) && !FormatUtils.isNull(r.getPayment().getCardBrandId())) {
                getIncome().setPaymentCode(r.getPayment().getPaymentCode());
            }
        }

        // The key overwritten for the payload is put back before the local save.
        getIncome().setPosStatusKey(posStatusUniqueId);
        new PointOfSalesIncomeRepository().updateIncomeId(posStatus, getIncome());

        return true;
    }
}
