/*
 * Creates a sale on the remote API from a locally stored JSON payload, then stores the id the
 * server returns. Before sending, run swaps local ids in the payload for web ids: POS status,
 * customer and customer address. It also copies the sale's address state into the payload and
 * strips product attributes that carry a grid_id. With automatic invoicing, the constructor takes
 * the accepted statuses from AppConfig, and run stores a transmitted or contingency invoice from
 * the response. A successful run always ends by starting an InvoiceThread for the sale.
 */
package core.jobs.api;

import config.AppConfig;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;

import app.system.FormatUtils;
import core.async.InvoiceThread;
import core.deserializers.InvoiceDeserializer;
import core.data.model.customer.Address;
import core.data.model.customer.Customer;
import core.data.model.pos.PosStatus;
import core.invoice.model.FiscalInvoice;
import core.invoice.model.Sale;
import core.data.mongo.PointOfSaleRepository;
import core.data.mongo.SaleDao;
import core.data.repository.customer.CustomerRepository;
import core.enums.BackgroundJob;
import core.jobs.BaseJob;

import java.net.HttpURLConnection;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import static app.system.FormatUtils.isEmptyText;
import static app.system.FormatUtils.isNull;

public class SaleStoreJob extends ApiJob implements BaseJob<SaleStoreJob> {

    @SerializedName("uniqueId")
    private String uniqueId;
    @SerializedName("data")
    private String data;
    /**
     * When true, run posts to sale/invoice and parses the response data as a FiscalInvoice.
     */
    @SerializedName("automatic_invoice")
    private boolean automaticInvoice;

    /**
     * Set only when the invoice in an automatic-invoice response is transmitted or in contingency;
     * otherwise it stays null.
     */
    @SerializedName("invoice")
    private FiscalInvoice invoice;

    public SaleStoreJob() {
        // The default accepts 200, 201 and 409; run handles a 409 by reading the tracked id from
        // the response data.
        super("sale", "POST", 200, 201, 409);
    }

    public SaleStoreJob(String uniqueId, String data) {
        super("sale", "POST", 200, 201, 409);
        this.uniqueId = uniqueId;
        this.data = data;
    }

    public SaleStoreJob(String uniqueId, String data, boolean automaticInvoice) {
        super("sale", "POST", 200, 201, 409);
        this.uniqueId = uniqueId;
        this.data = data;
        this.automaticInvoice = automaticInvoice;
        // Without automatic invoicing, the route and statuses from the super call stay in place.
        if (!automaticInvoice) return;
        setExpectedStatusArray(AppConfig.AUTOMATIC_INVOICE_STATUSES);
        setRoute(AppConfig.AUTOMATIC_INVOICE_ROUTE);
    }

    @Override
    public BackgroundJob getJobType() {
        return BackgroundJob.SALE_STORE;
    }

    public String getData() {
        return data;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public FiscalInvoice getInvoice() {
        return invoice;
    }

    /**
     * Keeps only attributes whose grid_id is missing or empty, changing the object in place. For
     * example, [{grid_id:""},{grid_id:"7"}] becomes [{grid_id:""}]. Products without an attributes
     * array are left as they are.
     */
    private void filterProductAttributes(JSONObject object) {
        JSONArray products = object.optJSONArray("products");

        if (isNull(products)) return;

        // The double cast lets the JSONArray's Object entries be iterated as JSONObject; an entry
        // that is not an object raises ClassCastException on assignment.
        for (JSONObject product : (Iterable<JSONObject>) (Iterable<?>) products) {
            if (isNull(product)) continue;

            JSONArray attributes = product.optJSONArray("attributes");
            if (isNull(attributes)) continue;

            JSONArray newAttributes = new JSONArray();

            for (JSONObject attribute : (Iterable<JSONObject>) (Iterable<?>) attributes) {
                if (isNull(attribute)) continue;
                if (isEmptyText(attribute.optString("grid_id"))) {
                    newAttributes.put(attribute);
                }
            }

            product.put("attributes", newAttributes);
        }
    }

    /**
     * Each combo is passed to filterProductAttributes, so a products array inside a combo gets the
     * same grid_id filter.
     */
    private void filterComboProducts(JSONObject object) {
        JSONArray combos = object.optJSONArray("combos");

        if (isNull(combos)) return;

        for (JSONObject combo : (Iterable<JSONObject>) (Iterable<?>) combos) {
            if (isNull(combo)) continue;

            filterProductAttributes(combo);
        }
    }

    @Override
    public boolean run() throws Exception {
        SaleDao saleDao = new SaleDao();
        Sale sale = saleDao.findById(getUniqueId());
        // Unlike the other sale jobs here, a missing sale returns false.
        if (sale == null) {
            return false;
        }
        // A sale with a web sale id was already sent, so run returns true without a request.
        if (sale.getSaleIdWeb() != null) {
            return true;
        }

        JSONObject jsonData = new JSONObject(getData());

        // The local POS status id is replaced by its web id; an unknown status fails the job
        // before anything is sent.
        if (sale.getPosStatusId() != null && !sale.getPosStatusId().isEmpty()) {
            PosStatus posStatus = new PointOfSaleRepository().findPosStatus(sale.getPosStatusId());
            if (posStatus == null) {
                return false;
            }
            jsonData.put("pos_status_id", posStatus.getIdWeb());
        }

        if (jsonData.has("customer") && !jsonData.isNull("customer")) {
            JSONObject customer = jsonData.getJSONObject("customer");

            // The payload holds the local customer id. When no local customer is found, the
            // customer object is sent unchanged.
            Customer c = new CustomerRepository().findById(customer.get("id").toString());
            if (c != null) {
                customer.put("id", c.getIdWeb());
                jsonData.put("customer", customer);
                // Starts as null, so a null address_id, or one not found among the customer's
                // addresses, is sent as null.
                String address_id = null;
                if (customer.has("address_id")) {
                    if (!customer.isNull("address_id")) {
                        for (Address address : c.getAddresses()) {
                            // Matching uses the address's local unique id. A match also writes the
                            // web id into the sale's in-memory address.
                            if (customer.optString("address_id").equals(address.getUniqueId())) {
                                address_id = FormatUtils.integerToStringOrNull(address.getIdWeb());
                                if (sale.getAddress() != null && address.getIdWeb() != null) {
                                    sale.getAddress().setId(address.getIdWeb().toString());
                                }
                                break;
                            }
                        }
                    }
                }
                customer.put("address_id", address_id);
            }
        }

        JSONObject address = jsonData.optJSONObject("address");
        // The payload's state is set from the sale's address state only when both the payload and
        // the sale have an address.
        if (!isNull(address) && !isNull((Object) sale.getAddress())) {
            sale.getAddress().setState(sale.getAddress().getState());

            address.put("state", sale.getAddress().getState());
        }

        filterProductAttributes(jsonData);

        filterComboProducts(jsonData);

        // Overrides the route set in the constructor.
        if (automaticInvoice) {
            setRoute("sale/invoice");
        }

        HttpURLConnection c = openConnection(jsonData.toString());

        int responseCode = c.getResponseCode();
        String responseMessage = readAndLog(c, responseCode, jsonData.toString());

        List<Integer> expectedStatuses = getExpectedStatuses();
        if (!expectedStatuses.contains(responseCode)) {
            return false;
        }

        JSONObject response = new JSONObject(responseMessage);
        JSONObject data = response.getJSONObject("data");

        String saleOrderId = null;

        // On a 409 the id comes from fetchTrackedId. If that is empty, run falls back to
        // sale_order_id and then sale_id. For example, data {sale_order_id:"", sale_id:"88"} gives
        // "88".
        if (responseCode == 409) {
            saleOrderId = fetchTrackedId(data);
        }

        if (FormatUtils.isEmptyText(saleOrderId)) {
            saleOrderId = data.optString("sale_order_id");
        }

        if (FormatUtils.isEmptyText(saleOrderId)) {
            saleOrderId = data.optString("sale_id");
        }

        if (FormatUtils.isEmptyText(saleOrderId)) {
            return false;
        }
        // When deliveryEndAfter is true the id is stored as the web order id; when it is false or
        // null, it is stored as the web sale id.
        if (!FormatUtils.isNull(sale.getDeliveryEndAfter()) && sale.getDeliveryEndAfter()) {
            saleDao.setSaleOrderIdWeb(getUniqueId(), saleOrderId);
        } else {
            saleDao.setSaleIdWeb(getUniqueId(), saleOrderId);
        }

        Gson gsonInvoice = new GsonBuilder()
                .registerTypeAdapter(FiscalInvoice.class, new InvoiceDeserializer())
                .create();

        // The invoice is parsed with InvoiceDeserializer. updateInvoiceStatus also receives the
        // sale's SAT id and app id.
        if (automaticInvoice) {
            FiscalInvoice invoice = gsonInvoice.fromJson(data.toString(), FiscalInvoice.class);
            if (invoice.isTransmittedOrContingency()) {
                this.invoice = invoice;
                saleDao.updateInvoiceStatus(getUniqueId(), this.invoice, sale.getSatId(), sale.getAppId());
            }
        }
        // Started for every stored sale, whether or not automatic invoicing was used.
        new InvoiceThread(getUniqueId()).start();

        return true;
    }

}
