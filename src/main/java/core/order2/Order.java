/*
 * Builds and tracks a KDS order from either a Sale or a service order sheet. A caller first runs
 * fillFromSale or fillFromServiceOrder, which copy identity, display code, source labels and
 * products and add the first history entry, then initialize (directly or through getOriginal),
 * which assigns an id and timestamps, sets OPENED and runs normalizeItems against the product and
 * combo stores and the POS settings. Status helpers rank the order on a fixed seven-step sequence,
 * and sendEvent announces changes through MessageSender and PasswordPanelSync.
 */
package core.order2;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import app.system.FormatUtils;
import app.system.MessageSender;
import core.annotations.ExportedField;
import core.annotations.IndexedField;
import core.annotations.ReadOnlyField;
import core.data.mongo.AppSessionDao;
import core.data.mongo.ComboRepository;
import core.data.mongo.KdsControlRepository;
import core.data.mongo.ProductDao;
import core.model.JsonModel;
import core.invoice.model.Combo;
import core.invoice.model.Customer;
import core.invoice.model.Product;
import core.invoice.model.Sale;
import core.order.OrderSheet;
import core.beerpass.net.PosSettings;
import core.enums.DocumentKind;
import core.enums.EventType;
import core.enums.ServiceType;
import core.integration.IntegrationFactory;
import core.sync.PasswordPanelSync;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.stream.Collectors;

public class Order implements JsonModel<Order> {

    //<editor-fold defaultstate="collapsed" desc="attributes">
    @ExportedField
    @ReadOnlyField
    @SerializedName("unique_id")
    private String uniqueId;
    @ExportedField
    @IndexedField
    @SerializedName("id_web")
    private Integer idWeb;
    @ExportedField
    @ReadOnlyField
    @SerializedName("preparation_method")
    private String preparationMethod;
    @ExportedField
    @ReadOnlyField
    @SerializedName("origin")
    private String origin;
    @ExportedField
    @ReadOnlyField
    @SerializedName("origin_id")
    private String originId;
    @ExportedField
    @ReadOnlyField
    @SerializedName("source")
    private String source;
    @ExportedField
    @ReadOnlyField
    @SerializedName("source_name")
    private String sourceName;
    @ExportedField
    @ReadOnlyField
    @SerializedName("source_type")
    private String sourceType;
    @ExportedField
    @ReadOnlyField
    @SerializedName("code")
    private String code;
    @ExportedField
    @ReadOnlyField
    @SerializedName("original_code")
    private String originalCode;
    @ExportedField
    @ReadOnlyField
    @SerializedName("table_name")
    private String tableName;
    @ExportedField
    @ReadOnlyField
    @SerializedName("customer_name")
    private String customerName;
    @ExportedField
    @ReadOnlyField
    @SerializedName("status")
    private String status;
    @ExportedField
    @SerializedName("products")
    protected List<Product> products;
    @ExportedField
    @SerializedName("combos")
    private List<Combo> combos;
    @ExportedField
    @SerializedName("history")
    private List<OrderStatusHistory> history;
    @ExportedField
    @SerializedName("from_transfer_id")
    private String fromTransferId;
    @ExportedField
    @SerializedName("from_transfer_name")
    private String fromTransferName;
    @ExportedField
    @SerializedName("pendent_sent_to_cloud")
    protected boolean pendentSentToCloud;
    @ExportedField
    @ReadOnlyField
    @SerializedName("created_at")
    private String createdAt;
    @ExportedField
    @ReadOnlyField
    @SerializedName("updated_at")
    private String updatedAt;

    //</editor-fold>

    public Order() {
        super();
    }

    @Override
    public String getKey() {
        return this.uniqueId;
    }

    //<editor-fold defaultstate="collapsed" desc="getters e setters">
    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    public Integer getIdWeb() {
        return this.idWeb;
    }

    public void setIdWeb(Integer idWeb) {
        this.idWeb = idWeb;
    }

    public String getPreparationMethod() {
        return this.preparationMethod;
    }

    public void setPreparationMethod(String preparationMethod) {
        this.preparationMethod = preparationMethod;
    }

    public String getOrigin() {
        return this.origin;
    }

    public void setOrigin(String origin) {
        this.origin = origin;
    }

    public String getOriginId() {
        return this.originId;
    }

    public void setOriginId(String originId) {
        this.originId = originId;
    }

    public String getSource() {
        return this.source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getSourceName() {
        return this.sourceName;
    }

    public void setSourceName(String sourceName) {
        this.sourceName = sourceName;
    }

    public String getSourceType() {
        return sourceType;
    }

    public void setSourceType(String sourceType) {
        this.sourceType = sourceType;
    }

    public String getCode() {
        return this.code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getOriginalCode() {
        return originalCode;
    }

    public void setOriginalCode(String originalCode) {
        this.originalCode = originalCode;
    }

    public String getTableName() {
        return this.tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getCustomerName() {
        return this.customerName;
    }

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    public String getStatus() {
        return this.status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * Lazily stores an empty list in place of null, so callers get a list they can add to;
     * getCombos and getHistory behave the same way.
     */
    public List<Product> getProducts() {
        if (this.products == null)
            this.setProducts(new ArrayList<>());
        return this.products;
    }

    public void setProducts(List<Product> products) {
        this.products = products;
    }

    public List<Combo> getCombos() {
        if (this.combos == null)
            this.setCombos(new ArrayList<>());
        return this.combos;
    }

    public void setCombos(List<Combo> combos) {
        this.combos = combos;
    }

    public List<OrderStatusHistory> getHistory() {
        if (this.history == null)
            this.setHistory(new ArrayList<>());
        return this.history;
    }

    public void setHistory(List<OrderStatusHistory> history) {
        this.history = history;
    }

    public String getFromTransferId() {
        return this.fromTransferId;
    }

    public void setFromTransferId(String fromTransferId) {
        this.fromTransferId = fromTransferId;
    }

    public String getFromTransferName() {
        return this.fromTransferName;
    }

    public void setFromTransferName(String fromTransferName) {
        this.fromTransferName = fromTransferName;
    }

    public String getCreatedAt() {
        return this.createdAt;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public String getUpdatedAt() {
        return this.updatedAt;
    }

    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }

    //</editor-fold>

    public boolean isActive() {
        // A null status is not in the list, so an order with no status counts as active; this is
        // the exact complement of isFinished.
        return !Arrays.asList("CONCLUDED", "DELIVERED", "CANCELED").contains(this.getStatus());
    }

    public boolean isPendingNotification(String status) {
        // Checks only the argument, never this order's own status, e.g. "DOING" gives true and
        // "NOTIFIED" gives false.
        return !Arrays.asList("NOTIFIED", "TRANSFERRED").contains(status);
    }

    public void sendStatusEvent(String uuid) {
        // Switching on a String throws NullPointerException for a null status, so the status must
        // be set first. START, DOING, NOTIFIED and any other value fall to UPDATED.
        switch (this.getStatus()) {
            case "OPENED":
                this.sendEvent(uuid, EventType.NEW);
                break;
            case "CONCLUDED":
                this.sendEvent(uuid, EventType.CLOSED);
                break;
            case "DELIVERED":
                this.sendEvent(uuid, EventType.DELIVERED);
                break;
            case "CANCELED":
                this.sendEvent(uuid, EventType.CANCELED);
                break;
            default:
                this.sendEvent(uuid, EventType.UPDATED);
                break;
        }
    }

    public void sendEvent(String uuid, EventType type_event) {
        JsonObject info = new JsonObject();
        // The KDS message carries only the order key; the full order goes to PasswordPanelSync
        // afterwards.
        info.addProperty("unique_id", this.getKey());
        MessageSender.sendKds(uuid, type_event.toString(), info);
        PasswordPanelSync.pushKdsOrder(this);
    }

    public Order fillFromSale(Sale sale) {
        // Every read below comes from the result of sale.copy(), not from the sale argument.
        Sale cloned = (Sale) sale.copy();
        this.setOrigin(DocumentKind.SALE.name());
        this.setOriginId(cloned.getKey());
        // Delivery sales are always TAKE_AWAY; a take-away sale is TAKE_AWAY only when also
        // printable, so take-away without printing falls back to CONSUME.
        ServiceType serviceType = cloned.isFlgDelivery() || (cloned.isTakeAway() && cloned.isPrintable()) ? ServiceType.TAKE_AWAY : ServiceType.CONSUME;
        this.setPreparationMethod(serviceType.name());
        // A sale without a number gets an empty code rather than the text "null".
        this.setCode(cloned.getNumber() == null ? "" : cloned.getNumber().toString());
        // Copied before the customer-name suffix is appended, so originalCode keeps the bare
        // number, e.g. 42 stays 42 while code may become 42 followed by " - " and the name.
        this.setOriginalCode(this.getCode());
        PosSettings posSettings = new AppSessionDao().getSettingsFlags();
        Customer customer = cloned.getCustomer();
        if (!FormatUtils.isNull(customer) && !FormatUtils.isEmptyText(customer.getName())) {
            // Unregistered customers, totem sales and customers whose name is required get their
            // name shown; a registered customer on a regular sale does not.
            if (!customer.isRegistered() || cloned.isTotem() || customer.isNameRequired()) {
                this.setCustomerName(customer.getName());
            }
        }
        // Needs both the setting and a name chosen above; otherwise code stays the bare number.
        if (posSettings.isKdsShowCustomerName() && !FormatUtils.isEmptyText(this.getCustomerName()))
            this.setCode(this.getCode() + " - " + this.getCustomerName());
        // Branches are tried in order, so external delivery wins over totem, totem over own
        // delivery, and everything else gets the fixed fallback label with source type SALE.
        if (cloned.needsExternalDelivery()) {
            this.setSource(cloned.getSource());
            // The store id resolved from source and source type becomes the display name, with the
            // external complement appended after " - " when present.
            this.setSourceName(IntegrationFactory.resolveStoreId(cloned.getSource(), cloned.getSourceType()));
            this.setSourceType(cloned.getDeliveryType());
            if (!FormatUtils.isEmptyText(cloned.getExternalComplement()))
                this.setSourceName(this.getSourceName() + " - " + cloned.getExternalComplement());
        } else if (cloned.isTotem()) {
            this.setSourceName("Autoatendimento");
            this.setSourceType("TOTEM");
        } else if (cloned.isFlgDelivery()) {
            this.setSourceName("Delivery");
            this.setSourceType(cloned.getDeliveryType());
        } else {
            this.setSourceName("Balcão");
            this.setSourceType(DocumentKind.SALE.name());
        }
        // Combos are flattened: each combo's products for order are appended to the product list
        // taken from the copy, and this order's combos list is never set here.
        this.setProducts(cloned.getProducts());
        cloned.getCombos().forEach(combo -> {
            this.getProducts().addAll(combo.getProductsForOrder());
        });
        OrderStatusHistory history = new OrderStatusHistory();
        history.setAppId(cloned.getAppId());
        history.setAppName(cloned.getAppName());
        history.setAppType(cloned.getAppType());
        // The seller id arrives as a string and is parsed here; null stays null, but a non-numeric
        // value throws NumberFormatException.
        history.setSellerId(cloned.getSellerId() == null ? null : Integer.parseInt(cloned.getSellerId()));
        // This becomes history entry 0, whose status and created_at are left for initialize to
        // fill.
        this.getHistory().add(history);
        return this;
    }

    public Order fillFromServiceOrder(OrderSheet serviceOrder, core.order.Order customerService) {
        this.setOrigin(DocumentKind.CUSTOMER_SERVICE.name());
        this.setOriginId(serviceOrder.getKey());
        // An empty preparation method defaults to CONSUME.
        this.setPreparationMethod(FormatUtils.isEmptyText(serviceOrder.getPreparationMethod()) ? ServiceType.CONSUME.name() : serviceOrder.getPreparationMethod());
        this.setCode(String.valueOf(serviceOrder.getOrder()));
        // Unlike the sale path, originalCode holds the customer service name, not a copy of the
        // code.
        this.setOriginalCode(serviceOrder.getCustomerServiceName());
        // A table name is shown only for a non-unique customer service that has a table id.
        if (!customerService.isUnique() && customerService.hasTableId())
            this.setTableName(serviceOrder.getTableName());
        this.setSourceName(serviceOrder.getDisplayName());
        this.setFromTransferId(serviceOrder.getFromTransferId());
        this.setFromTransferName(serviceOrder.getFromTransferName());
        this.setSourceType(DocumentKind.CUSTOMER_SERVICE.name());
        Customer customer = customerService.getCustomer();
        if (!FormatUtils.isNull(customer) && !FormatUtils.isEmptyText(customer.getName())) {
            // Same rule as for sales but without the totem case.
            if (!customer.isRegistered() || customer.isNameRequired()) {
                this.setCustomerName(customer.getName());
            }
        }
        this.setProducts(serviceOrder.getProducts());
        serviceOrder.getCombos().forEach(combo -> {
            this.getProducts().addAll(combo.getProductsForOrder());
        });
        OrderStatusHistory history = new OrderStatusHistory();
        history.setAppId(serviceOrder.getAppId());
        history.setAppName(serviceOrder.getAppName());
        history.setAppType(serviceOrder.getAppType());
        history.setSellerId(serviceOrder.getSellerId());
        history.setSellerName(serviceOrder.getSellerName());
        this.getHistory().add(history);
        return this;
    }

    public Order normalizeItems() {
        ProductDao productDao = new ProductDao();
        ComboRepository comboRepository = new ComboRepository();
        KdsControlRepository kdsControlRepository = new KdsControlRepository();
        PosSettings posSettings = new AppSessionDao().getSettingsFlags();
        // Shared by top-level products and products inside combos. A product whose id is not found
        // in the product store is left untouched, so it gets no unique id and keeps its own
        // statusName.
        Consumer<Product> productPrepare = product -> {
            Product productFound = productDao.findById(product.getId());
            if (productFound == null) {
                return;
            }
            if (product.getUniqueId() == null || product.getUniqueId().isEmpty())
                product.setUniqueId(UUID.randomUUID().toString());
            // Only products with no KDS history are set to OPENED, so items already tracked keep
            // their current KDS status.
            if (product.getKdsHistory().isEmpty()) {
                product.getKdsHistory();
                product.setKdsStatus("OPENED");
            }
            // statusName comes from the stored product; the filtering below decides on whether it
            // is empty.
            product.setStatusName(productFound.getStatusName());
        };
        this.getProducts().forEach(productPrepare);
        this.getCombos().forEach(combo -> {
            // A combo not found in the combo store is skipped together with its inner products.
            Combo comboFound = comboRepository.findById(combo.getId());
            if (comboFound == null) {
                return;
            }
            if (combo.getUniqueId() == null || combo.getUniqueId().isEmpty())
                combo.setUniqueId(UUID.randomUUID().toString());
            combo.setStatusName(comboFound.getStatusName());
            combo.getProducts().forEach(productPrepare);
        });
        // With sending to every KDS enabled, all items stay on the order and the checks below
        // never change the status.
        if (posSettings.isSendProductAllKds())
            return this;
        // Filtering runs only when KDS is on and kdsControlRepository.hasActive() is true;
        // otherwise items pass through unchanged.
        if (posSettings.isKds() && kdsControlRepository.hasActive()) {
            if (posSettings.isKdsShowProductWithoutKdsInExpedition()) {
                // Starts true, so an order with no products and no combo products ends CONCLUDED.
                boolean allFinished = true;
                for (Product product : this.getProducts()) {
                    if (!FormatUtils.isEmptyText(product.getStatusName())) {
                        allFinished = false;
                        continue;
                    }
                    // Items with an empty statusName are marked CONCLUDED in place; items with a
                    // statusName stay open and clear allFinished.
                    product.setKdsStatus("CONCLUDED");
                }
                for (Combo combo : this.getCombos()) {
                    for (Product product : combo.getProducts()) {
                        if (!FormatUtils.isEmptyText(product.getStatusName())) {
                            allFinished = false;
                            continue;
                        }
                        product.setKdsStatus("CONCLUDED");
                    }
                }
                // The order becomes CONCLUDED only when every item was marked, e.g. two products
                // both without statusName conclude it, while one with a statusName keeps it open.
                if (allFinished)
                    this.setStatus("CONCLUDED");
            } else {
                // These lists hold only items whose statusName is non-empty; combos are judged by
                // the combo's own statusName, and products inside a kept combo are not filtered.
                List<Product> concludedProducts = this.getProducts().stream()
                        .filter(product -> !FormatUtils.isEmptyText(product.getStatusName()))
                        .collect(Collectors.toList());
                List<Combo> concludedCombos = this.getCombos().stream()
                        .filter(combo -> !FormatUtils.isEmptyText(combo.getStatusName()))
                        .collect(Collectors.toList());
                this.setProducts(concludedProducts);
                this.setCombos(concludedCombos);
            }
        }
        return this;
    }

    @Override
    public Order getOriginal() {
        return this.initialize();
    }

    public Order initialize() {
        // Each call draws a new unique id and new timestamps, so calling initialize twice changes
        // the order's key.
        this.setUniqueId(UUID.randomUUID().toString());
        this.setCreatedAt(FormatUtils.nowDateTimeMillis());
        this.setUpdatedAt(this.getCreatedAt());
        this.setStatus("OPENED");
        // Runs after status is set to OPENED, since normalizeItems may change it to CONCLUDED.
        this.normalizeItems();
        // Needs at least one history entry, as added by the fill methods; with an empty history
        // get(0) throws IndexOutOfBoundsException. Reading status after normalizeItems lets entry
        // 0 record CONCLUDED when the order was concluded there.
        this.getHistory().get(0).setCreatedAt(this.getCreatedAt());
        this.getHistory().get(0).setStatus(this.getStatus());
        return this;
    }

    public boolean hasItems() {
        return !this.getProducts().isEmpty() || !this.getCombos().isEmpty();
    }

    public String nextPendingStatus() {
        // Takes the lowest sequence index among top-level products' KDS statuses; combo products
        // are not considered. A status outside the sequence maps to -1, which sorts first, and no
        // order status index is below -1, so the result is then null.
        Integer nextIndex = this.getProducts().stream()
                .map(item -> this.getStatusSequence().indexOf(item.getKdsStatus()))
                .sorted().findFirst().orElse(null);
        // Returns that step only when it lies ahead of the order's status, e.g. order OPENED (0)
        // with products at DOING (2) and CONCLUDED (3) yields DOING, while an order already at
        // DOING yields null; no products also yields null.
        if (!FormatUtils.isNull(nextIndex) && this.getStatusSequence().indexOf(this.getStatus()) < nextIndex)
            return this.getStatusSequence().get(nextIndex);
        return null;
    }

    public List<String> getStatusSequence() {
        // Position in this list is the rank nextPendingStatus compares; each call returns a new
        // fixed-size list, matching the allowed values of OrderStatusHistory.status.
        return Arrays.asList("OPENED", "START", "DOING", "CONCLUDED", "NOTIFIED", "DELIVERED", "CANCELED");
    }

    public boolean isFinished() {
        return Arrays.asList("CONCLUDED", "CANCELED", "DELIVERED").contains(this.getStatus());
    }

    public boolean isDelivered() {
        return "DELIVERED".equals(this.getStatus());
    }

    public boolean isCanceled() {
        return "CANCELED".equals(this.getStatus());
    }

    public boolean isPendentSentToCloud() {
        return this.pendentSentToCloud;
    }

    public void setPendentSentToCloud(boolean pendentSentToCloud) {
        this.pendentSentToCloud = pendentSentToCloud;
    }

    @Override
    public String toJson4() {
        // Serializes with full set to false, whereas OrderStatusHistory.toJson4 passes true.
        return this.toJson(false);
    }

    public String toJson(boolean full) {
        return FormatUtils.toJsonDefault(this, full);
    }

    public String serializeClearingPending() {
        // normalizeAttributes runs on the products of the copy, top-level and inside combos, and
        // the copy is what gets serialized.
        Order orderClone = (Order) this.copy();
        for (Product product : orderClone.getProducts()) {
            product.normalizeAttributes();
        }
        for (Combo combo : orderClone.getCombos()) {
            for (Product product : combo.getProducts()) {
                product.normalizeAttributes();
            }
        }
        return orderClone.toJson4();
    }
}
