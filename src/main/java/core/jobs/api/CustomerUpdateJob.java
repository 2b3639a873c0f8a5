/*
 * Pushes edits of a local customer to the remote API with PUT customer/{id}, then copies the
 * returned first contact value and address values back before saving locally. run() fails when the
 * local customer is missing. When the customer is locked, it returns true without sending
 * anything. The body is the stored data JSON, with the name fields of a legal person rotated.
 */
package core.jobs.api;

import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;

import core.data.repository.customer.CustomerRepository;
import core.enums.BackgroundJob;
import core.jobs.BaseJob;
import core.json.billing.CustomerDeserializer;
import core.data.model.customer.Address;
import core.data.model.customer.Customer;
import core.data.model.customer.CustomerContact;

import java.net.HttpURLConnection;

import org.json.JSONObject;

public class CustomerUpdateJob extends ApiJob implements BaseJob<CustomerUpdateJob> {

    @SerializedName("uniqueId")
    private String uniqueId;

    @SerializedName("data")
    private String data;
    
    @Override
    public BackgroundJob getJobType() {
        return BackgroundJob.CUSTOMER_UPDATE;
    }

    public CustomerUpdateJob() {
        super("customer", "PUT", 200, 409);
    }

    public CustomerUpdateJob(String uniqueId, String data) {

        super("customer", "PUT", 200, 409);
        this.uniqueId = uniqueId;
        this.data = data;
    }

    public String getData() {
        return data;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    @Override
    public boolean run() throws Exception {
        
        CustomerRepository repository = new CustomerRepository();
        Customer customer = repository.findById(getUniqueId());
        
        if(customer == null)
            return false;
        
        // A locked customer makes run() report success with no request and no save.
        if(customer.isLocked())
            return true;

        // The route gets the numeric id, e.g. customer id 31 turns "customer" into "customer/31".
        setRoute(String.format("%s/%s", getRoute(), customer.getId()));

        JSONObject dataJson = new JSONObject(getData());

        // legal persons have their name fields rotated before sending
        if (dataJson.optBoolean("legal_person")) {

            // name is held first because the next put overwrites it: name A, trade_name B and
            // company_name C are sent as B, C and A.
            String originalName = dataJson.optString("name");
            dataJson.put("name", dataJson.optString("trade_name"));
            dataJson.put("trade_name", dataJson.optString("company_name"));
            dataJson.put("company_name", originalName);
        }

        HttpURLConnection connection = openConnection(dataJson.toString());
      
        int httpResponse = connection.getResponseCode();
        String response = readAndLog(connection, httpResponse, dataJson.toString());

        if (!getExpectedStatuses().contains(httpResponse)) {
            return false;
        }

        // A 409 response's data is parsed the same way as a 200, with no tracked-record lookup.
        JSONObject customerJson = new JSONObject(response).getJSONObject("data");

        if (customerJson == null) {
            return false;
        }

        Customer returnedCustomer = new GsonBuilder()
            .registerTypeAdapter(Customer.class, new CustomerDeserializer()).create()
            .fromJson(customerJson.toString(), Customer.class);

        // Only the first contact's value is copied, and only when both sides have at least one
        // contact.
        if (!returnedCustomer.getContacts().isEmpty() && !customer.getContacts().isEmpty()) {
            ((CustomerContact) customer.getContacts().get(0))
                .setValue(((CustomerContact) returnedCustomer.getContacts().get(0)).getValue());
        }

        for (Address returnedAddress : returnedCustomer.getAddresses()) {

            for (Address customerAddress : customer.getAddresses()) {

                // Addresses are matched by type, and every local address of a type ends with the
                // value of the last returned address of that type.
                if (returnedAddress.getType().equals(customerAddress.getType())) {
                    customerAddress.setValue(returnedAddress.getValue());
                }
            }
        }
        
        // The saved record is the locally loaded one plus the copied values; the payload fields
        // are not applied to it.
        repository.save(customer);
        
        return true;
    }
}
