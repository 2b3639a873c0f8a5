/*
 * Models a table whose status moves between FREE, BUSY and AWAITING_RELEASE, stored as QueueState
 * strings. occupy marks it BUSY and records the opening time, and getOriginal goes through occupy;
 * release clears the per-occupation fields and returns the table to FREE or, when the app settings
 * ask for attendance waiting, to AWAITING_RELEASE. toJsonWithServices reloads the open orders for
 * this table id from CustomerServiceDao, refills the id list and the transient order list, and
 * embeds each order's ticket in the JSON. The send methods push a payload carrying the table id
 * through MessageSender.
 */
package core.order;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import app.system.FormatUtils;
import app.system.MessageSender;
import core.annotations.ExportedField;
import core.beerpass.net.PosSettings;
import core.data.mongo.AppSessionDao;
import core.data.mongo.CustomerServiceDao;
import core.enums.CashRegisterStatus;
import core.enums.QueueState;
import core.kds.model.PosOrderFilter;
import core.model.JsonModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;

public class Table implements JsonModel<Table> {
    @ExportedField
    @SerializedName("id")
    private Integer id;

    @ExportedField
    @SerializedName("unique_id")
    private String uniqueId;

    @ExportedField
    @SerializedName("name")
    private String name;

    @ExportedField
    @SerializedName("name_order")
    private String nameOrder;

    @SerializedName("app_id")
    private Integer appId;

    @SerializedName("app_name")
    private String appName;

    @ExportedField
    @SerializedName("status")
    private String status;

    @ExportedField
    @SerializedName("seller_name")
    private String sellerName;

    @ExportedField
    @SerializedName("customer_service_ids")
    private List<String> customerServiceIds;

    @ExportedField
    @SerializedName("codes")
    private Integer codes;

    @ExportedField
    @SerializedName("opened_at")
    private String openedAt;

    @ExportedField
    @SerializedName("last_order_at")
    private String lastOrderAt;

    @ExportedField
    @SerializedName("deleted_at")
    private String deletedAt;

    /**
     * transient, so Gson skips it in default serialization; toJsonWithServices adds the orders to
     * its JSON by hand.
     */
    @ExportedField
    @SerializedName("customerServices")
    private transient List<Order> customerServices;

    @ExportedField
    @SerializedName("total")
    private Double total;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    @Override
    public String getKey() {
        return this.uniqueId;
    }

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNameOrder() {
        return nameOrder;
    }

    public void setNameOrder(String nameOrder) {
        this.nameOrder = nameOrder;
    }

    public Integer getAppId() {
        return appId;
    }

    public void setAppId(Integer appId) {
        this.appId = appId;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    /**
     * A null status reads as FREE without being stored, so isFree is true for a new table while
     * the field stays null.
     */
    public String getStatus() {
        if (this.status == null)
            return QueueState.FREE.toString();
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getSellerName() {
        return sellerName;
    }

    public void setSellerName(String sellerName) {
        this.sellerName = sellerName;
    }

    public List<String> getCustomerServiceIds() {
        if (this.customerServiceIds == null) {
            this.customerServiceIds = new ArrayList<>();
        }
        return customerServiceIds;
    }

    public void setCustomerServiceIds(List<String> customerServiceIds) {
        this.customerServiceIds = customerServiceIds;
    }

    /**
     * Unlike getStatus, this stores the default 0 in the field when it reads null.
     */
    public Integer getCodes() {
        if (this.codes == null) this.codes = 0;
        return codes;
    }

    public void setCodes(Integer codes) {
        this.codes = codes;
    }

    public String getOpenedAt() {
        return openedAt;
    }

    public void setOpenedAt(String openedAt) {
        this.openedAt = openedAt;
    }

    public String getLastOrderAt() {
        return lastOrderAt;
    }

    public void setLastOrderAt(String lastOrderAt) {
        this.lastOrderAt = lastOrderAt;
    }

    public String getDeletedAt() {
        return deletedAt;
    }

    public void setDeletedAt(String deletedAt) {
        this.deletedAt = deletedAt;
    }

    public List<Order> getCustomerServices() {
        if (this.customerServices == null) {
            this.customerServices = new ArrayList<>();
        }
        return customerServices;
    }

    public void setCustomerServices(List<Order> customerServices) {
        this.customerServices = customerServices;
    }

    public Double getTotal() {
        return total;
    }

    public void setTotal(Double total) {
        this.total = total;
    }

    /**
     * Sets BUSY and stamps openedAt with the current time; returns this for chaining.
     */
    public Table occupy() {
        this.status = QueueState.BUSY.toString();
        this.openedAt = FormatUtils.nowDateTimeMillis();
        return this;
    }

    public boolean isFree() {
        return this.getStatus().equals(QueueState.FREE.toString());
    }

    public boolean isBusy() {
        return this.getStatus().equals(QueueState.BUSY.toString());
    }

    public boolean isAwaitingRelease() {
        return this.getStatus().equals(QueueState.AWAITING_RELEASE.toString());
    }


    /**
     * Both lists are reset first, so repeated calls do not pile up duplicates; the filter asks
     * only for orders with this table id and the OPEN status.
     */
    public JSONObject toJsonWithServices() {
        this.setCustomerServiceIds(new ArrayList<>());
        this.setCustomerServices(new ArrayList<>());
        PosOrderFilter filter = new PosOrderFilter();
        filter.setTableId(this.getId());
        filter.setStatusIds(Collections.singletonList(CashRegisterStatus.OPEN.getValue()));
        CustomerServiceDao dao = new CustomerServiceDao();
        for (Order customerService: dao.findAllByFilter(filter)) {
            this.getCustomerServices().add(customerService);
            this.getCustomerServiceIds().add(customerService.getKey());
        }

        // toJson4 runs after the lists are filled, so the id list holds the loaded keys; the
        // customerServices entry is then set to one JSONObject per order, built from formatTicket.
        JSONObject tableObj = new JSONObject(this.toJson4());
        tableObj.put("customerServices", this.getCustomerServices().stream().map(customerService -> new JSONObject(customerService.formatTicket())).collect(Collectors.toList()));
        return tableObj;
    }


    /**
     * Reads the settings flags before clearing anything; id, name, unique id, total and the loaded
     * order list are left unchanged. With attendance waiting on, the table goes to
     * AWAITING_RELEASE instead of FREE.
     */
    public Table release() {
        PosSettings preferences = new AppSessionDao().getSettingsFlags();
        this.setCustomerServiceIds(new ArrayList<>());
        this.setSellerName(null);
        this.setOpenedAt(null);
        this.setLastOrderAt(null);
        this.setCodes(null);
        this.setStatus(preferences.isAttendanceWaiting() ? QueueState.AWAITING_RELEASE.toString() : QueueState.FREE.toString());
        return this;
    }

    /**
     * The payload holds only the table id; title and message go to MessageSender.sendTable.
     */
    public void sendNotification(String title, String message) {
        JsonObject payload = new JsonObject();
        payload.addProperty("table_id", this.id);
        MessageSender.sendTable(title, message, payload);
    }

    /**
     * kind and a payload holding only the table id go to MessageSender.sendCustomerServiceWave,
     * with null as its first argument.
     */
    public void sendRequest(String kind) {
        JsonObject payload = new JsonObject();
        payload.addProperty("table_id", this.id);

        MessageSender.sendCustomerServiceWave(null, kind, payload);
    }

    public String toJsonString2() {
        return FormatUtils.toJsonDefault(this, true);
    }


    /**
     * The flag goes straight to FormatUtils.toJsonDefault, and toJsonString2 is this call with
     * true.
     */
    public String toJson(boolean isMinimized) {
        return FormatUtils.toJsonDefault(this, isMinimized);
    }

    /**
     * Occupies the table: each call sets BUSY and a new openedAt.
     */
    @Override
    public Table getOriginal() {
        return this.occupy();
    }
}
