/*
 * Posts a sale devolution to the remote API and copies the server's ids back onto the devolution
 * object. run() fills the customer id, sale and seller transfer from the devolution's sale data,
 * builds the payload, and sends it to sale/{saleId}/devolution. An unexpected status throws. A 422
 * with a body becomes a ValidationException built from its error object, and any other status
 * becomes an ApiException. A conflict is resolved by fetching the tracked record.
 */
package core.jobs.api;

import com.google.gson.annotations.SerializedName;

import core.data.repository.customer.CustomerRepository;
import core.enums.BackgroundJob;
import core.invoice.model.Devolution;
import core.jobs.BaseJob;
import core.data.model.customer.Customer;

import app.system.FormatUtils;
import app.system.JsonUtils;

import exceptions.ApiException;
import exceptions.NotFoundException;
import exceptions.ValidationException;

import java.net.HttpURLConnection;

import org.json.JSONObject;

public class DevolutionStoreJob extends ApiJob implements BaseJob<DevolutionStoreJob> {

    @SerializedName("devolution")
    private Devolution devolution;

    @Override
    public BackgroundJob getJobType() {
        return BackgroundJob.DEVOLUTION_STORE;
    }

    public DevolutionStoreJob(Devolution devolution) {

        // The sale id is formatted into the route at construction, and run() formats the route
        // again with the same id.
        super(String.format("sale/%s/devolution", devolution.getSaleId()), "POST", 201, 409);
        this.devolution = devolution;
    }

    @Override
    public boolean run() throws Exception {

        if (this.devolution.getSaleData().getWebId() != null) {

        	// The local customer is looked up by the sale data's web id, and its numeric id
        	// becomes the devolution's customerId; a missing customer throws NotFoundException
        	// before any request.
        	Customer c = new CustomerRepository().findById(this.devolution.getSaleData().getWebId());

            if (c == null) {
                throw new NotFoundException("customer");
            }

            this.devolution.setCustomerId(FormatUtils.integerToStringOrNull(c.getId()));
        }
        
        devolution.setSale(this.devolution.getSaleData().getSale());
        devolution.setSellerTransferId(this.devolution.getSaleData().getSellerTransferId());
        
        // The payload is built once, after the customer id, sale and seller transfer are assigned,
        // and the same string is both sent and logged.
        final String payload = devolution.toJsonPayload();
        
        setRoute(String.format(getRoute(), devolution.getSaleId()));

        HttpURLConnection response = openConnection(payload);

        int cod = response.getResponseCode();
        String resposta = readAndLog(response, cod, payload);

        if (!getExpectedStatuses().contains(cod)) {
            
            if (cod == 422 && resposta != null) {
                throw new ValidationException(JsonUtils.getJSONObject(
                        new JSONObject(resposta), "error"));
            } else {
                throw new ApiException(cod, resposta);
            }
        }

        JSONObject dadosJson = new JSONObject(resposta).getJSONObject("data");
        if (cod == 409) {
            // On a conflict, the tracked record's data replaces the response data; a null result
            // returns false instead of throwing.
            JSONObject tracked = fetchTracked(dadosJson);
            if (tracked == null) return false;
            dadosJson = tracked.getJSONObject("data");
        }
        
        // Only id, unique id, web id and the sale data's customer id are taken from the parsed
        // response.
        Devolution d2 = devolution.fromJson(dadosJson.toString());

        devolution.setId(d2.getId());
        devolution.getSaleData().setCustomerId(d2.getSaleData().getCustomerId());
        devolution.setUniqueId(d2.getUniqueId());
        devolution.setWebId(d2.getWebId());

        return true;
    }
}
