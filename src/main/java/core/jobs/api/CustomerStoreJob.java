/*
 * Creates a customer on the remote API and copies the server's id, first contact value and address
 * values back onto the local customer. With online false, the default, the customer is reloaded
 * from CustomerRepository by uniqueId and saved again at the end. With setOnline(true), the
 * customer given through setCustomer is used, run() fails if none was set, and nothing is saved
 * here. The payload is the stored data JSON, with name fields rotated for legal persons. A
 * conflict response is replaced by the tracked record's data.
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

public class CustomerStoreJob extends ApiJob implements BaseJob<CustomerStoreJob> {

    @SerializedName("uniqueId")
    private String uniqueId;

    @SerializedName("data")
    private String data;

    @SerializedName("online")
    private boolean online;
    
    @SerializedName("customer")
    private Customer customer;
    
    @Override
    public BackgroundJob getJobType() {
        return BackgroundJob.CUSTOMER_STORE;
    }

    public CustomerStoreJob() {
        super("customer", "POST", 201, 409);
    }

    public CustomerStoreJob(String uniqueId, String data) {

        super("customer", "POST", 201, 409);
        this.uniqueId = uniqueId;
        this.data = data;
    }

    public String getData() {
        return data;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    public void setCustomer(Customer customer) {
        this.customer = customer;
    }
    
    public Customer getCustomer() {
        return customer;
    }

    @Override
    public boolean run() throws Exception {
        
        // repository stays null in online mode, and that is what skips the final save.
        CustomerRepository repository = null;
        
        Customer customer = getCustomer();

        if (online == false) {

            repository = new CustomerRepository();
            customer = repository.findById(getUniqueId());
        }

        if (customer == null) {
            return false;
        }

        JSONObject dataJson = new JSONObject(getData());

        // legal persons have their name fields rotated before sending
        if (dataJson.optBoolean("legal_person")) {

            // name is held first because the next put overwrites it: name A, trade_name B and
            // company_name C are sent as name B, trade_name C and company_name A.
            String name = dataJson.optString("name");
            dataJson.put("name", dataJson.optString("trade_name"));
            dataJson.put("trade_name", dataJson.optString("company_name"));
            dataJson.put("company_name", name);
        }

        HttpURLConnection connection = openConnection(dataJson.toString());

        int httpResponse = connection.getResponseCode();
        String response = readAndLog(connection, httpResponse, dataJson.toString());

        if (!getExpectedStatuses().contains(httpResponse)) {
            return false;
        }

        JSONObject customerJson = new JSONObject(response).getJSONObject("data");

        // On a conflict, fetchTracked supplies the existing record, and its inner data object
        // replaces the response data; a null result leads to the failure below.
        if (httpResponse == 409) {
            JSONObject tracked = fetchTracked(customerJson);
            customerJson = tracked == null ? null : tracked.getJSONObject("data");
        }

        if (customerJson == null) {
            return false;
        }

        Customer returnedCustomer = new GsonBuilder()
                .registerTypeAdapter(Customer.class, new CustomerDeserializer()).create()
                .fromJson(customerJson.toString(), Customer.class);

        // The id is read from the JSON itself rather than from returnedCustomer.
        customer.setId(customerJson.getInt("id"));

        // Only the first contact's value is copied, and only when both lists have at least one
        // entry.
        if (!returnedCustomer.getContacts().isEmpty() && !customer.getContacts().isEmpty()) {
            ((CustomerContact) customer.getContacts().get(0))
                    .setValue(((CustomerContact) returnedCustomer.getContacts().get(0)).getValue());
        }

        // Addresses are matched by type. Every local address of a type takes the value of each
        // returned address with that type in turn, so the last match wins.
        for (Address returnedAddress : returnedCustomer.getAddresses()) {

            for (Address customerAddress : customer.getAddresses()) {

                if (returnedAddress.getType().equals(customerAddress.getType())) {
                    customerAddress.setValue(returnedAddress.getValue());
                }
            }
        }
        
        // The local record is saved only in offline mode; it is saved as loaded plus the copied
        // values, and the payload fields are not applied to it.
        if(repository != null)
            repository.save(customer);

        return true;
    }
}
