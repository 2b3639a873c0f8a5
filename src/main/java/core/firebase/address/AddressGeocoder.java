/*
 * Resolves addresses by posting JSON to a maps integration endpoint through ApiClient and picking
 * one result from the returned list; completeAddress builds that JSON from an existing Address.
 * Every failure raises ApiException, and exceptions thrown during the request are also recorded
 * through LogDao.
 */
package core.firebase.address;

import core.beerpass.net.Address;
import core.data.mongo.LogDao;
import core.model2.TransferRecord;

import app.system.ApiClient;

import exceptions.ApiException;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class AddressGeocoder {

    public Address lookupAddress(String json) throws ApiException {
        // 409 is the status reported when no response code was obtained, for example when opening
        // the connection or writing the body fails.
        int code = 409;
        HttpURLConnection conn = null;
        try {
            conn = ApiClient.openConnection("integrations/maps", "POST");
            OutputStream os = conn.getOutputStream();
            os.write(json.getBytes(StandardCharsets.UTF_8));
            os.flush();
            os.close();
            code = conn.getResponseCode();
            if (code == 200) {
                JSONObject response = new JSONObject(ApiClient.readStream(conn.getInputStream()));
                List<Address> addresses = new ArrayList<>();
                // Returns the first candidate whose isComplete is true. If none is complete, the
                // first candidate is used, and an empty list falls through to the exception.
                for (Object data : response.optJSONArray("data")) {
                    Address address = (Address) (new Address()).fromJson(data.toString());
                    if (address.isComplete()) {
                        return address;
                    }
                    addresses.add(address);
                }
                if (!addresses.isEmpty()) {
                    return addresses.get(0);
                }
            }
        } catch (Exception e) {
            // Only exceptions reach this logging; a non-200 response skips it and just throws with
            // its status. The saved record holds the endpoint, method, request body, status and
            // error body.
            e.printStackTrace();
            try {
                if (conn != null) {
                    String body = ApiClient.readStream(conn.getErrorStream());
                    List<String> args = new ArrayList<String>();
                    args.add("integrations/maps");
                    args.add("POST");
                    args.add(json);
                    TransferRecord transferRecord = new TransferRecord("API", args, String.valueOf(code), body).stamp();
                    new LogDao().save(transferRecord);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        // Reached by every path that did not return, including non-200 responses and an empty
        // result list.
        throw new ApiException(code, "Erro ao recuperar endere\u00e7o [" + json + "].");
    }

    public Address lookupAddressFromJson(JSONObject entity) throws ApiException {
        return lookupAddress(entity.toString());
    }

    public Address completeAddress(Address address) throws ApiException {
        String json = new AddressJsonSerializer().serializeAddress(address, null, null).toString();
        Address result = lookupAddress(json);
        return result;
    }

}
