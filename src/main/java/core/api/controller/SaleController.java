/*
 * Serves the REST endpoints that list, create, update and cancel sales on the point of sale,
 * returning a Response with an HTTP code and a JSON body. index pages filtered sales, capped by a
 * configured number of recent sales. store validates a new sale, answers a replayed key with the
 * stored data, closes linked customer services, then takes stock, withdraws vouchers, persists
 * items and payments and saves. Once saved, it queues cloud jobs and printing. If a step fails
 * partway, rollbackSale undoes it using lists that stay null until their step has run. update and
 * destroy apply status, integration and fiscal changes to a loaded sale.
 */
package core.api.controller;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import core.jobs.api.CustomerServiceJob;
import core.jobs.api.SaleCustomerCreditStoreJob;
import core.jobs.api.SaleDestroyJob;
import core.jobs.api.SaleStoreJob;
import core.jobs.api.SaleUpdateJob;
import core.jobs.api.WithdrawVoucherJob;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import app.system.FormatUtils;
import app.system.JsonUtils;
import app.system.MessageSender;
import app.validation.rule.CpfRule;
import core.annotations.FieldOption;
import core.sync.runner.BlockingRunner;
import core.async.CancelItemThread;
import core.async.SalePrintThread;
import core.async.SaleUpdateThread;
import core.connection.Connection;
import core.json.SaleSerializer;
import core.kds.model.PosOrderFilter;
import core.kds.model.SaleFilter2;
import core.order.Order;
import core.data.model.pos.PointOfSale;
import core.data.model.pos.PosStatus;
import core.printer.model.PrintPoint;
import core.invoice.model.Combo;
import core.invoice.model.ConsumptionCoupon;
import core.invoice.model.InvoiceSequence;
import core.invoice.model.Payment;
import core.invoice.model.Product;
import core.invoice.model.Sale;
import core.invoice.model.SaleCancellation;
import core.invoice.model.SaleItem;
import core.beerpass.net.PosSettings;
import core.beerpass.net.StoreSetup;
import core.model.stock.ProductStock;
import core.data.mongo.AppDao;
import core.data.mongo.AppSessionDao;
import core.data.mongo.ComboRepository;
import core.data.mongo.CustomerServiceDao;
import core.data.mongo.CustomerServiceWaveDao;
import core.data.mongo.PointOfSaleRepository;
import core.data.mongo.ProductDao;
import core.data.mongo.SaleDao;
import core.data.mongo.TableDao;
import core.service.ProductService;
import core.enums.CashRegisterStatus;
import core.enums.EventType;
import core.enums.OrderType;
import core.enums.ProcessingStatus;
import core.fiscal.AbstractTaxCalculator;
import core.fiscal.SatException;
import core.fiscal.SatHandlerFactory;
import core.integration.DeliveryIntegration;
import core.integration.IntegrationException;
import core.integration.IntegrationFactory;
import core.logistics.LogisticsIntegrationFactory;
import core.logistics.LogisticsIntegration;
import core.messaging.Response;
import core.queue.JobSubmitter;
import core.sync.OrderManager;
import exceptions.ApiException;
import exceptions.TableNotFoundException;
import exceptions.ValidationException;
import exceptions.ValidationException2;

public class SaleController implements RestResource {

    /**
     * Used for error logs when store or update fails, and for warnings when an integration status
     * change fails.
     */
    private static final Logger logger = LoggerFactory.getLogger("sale-controller");
    /**
     * One DAO instance per controller, shared by every endpoint method below for reads and writes
     * of sales.
     */
    private final SaleDao saleDao = new SaleDao();

    /**
     * The four static synchronized helpers all lock on SaleController.class, so unit generation,
     * item and payment persistence and rollbacks from concurrent requests run one at a time.
     */
    static synchronized List<ConsumptionCoupon> generateUnits(Sale sale) {
        return sale.generateUnits();
    }

    /**
     * Returns the items it persisted, so that a later failure can pass exactly these to
     * rollbackSale for removal.
     */
    static synchronized List<SaleItem<?>> persistAllItems(Sale sale) throws Exception {
        return sale.persistAllItems();
    }

    /**
     * Returns the persisted payments; store and update keep this list so rollbackSale can remove
     * them if a later step fails.
     */
    static synchronized List<Payment> persistPayments(Sale sale) throws Exception {
        return sale.persistPayments();
    }

    // Undoes the side effects of a failed store or update
    static synchronized void rollbackSale(Sale sale, List<ProductStock> updatedStocks, List<Payment> paymentsToRemove, List<SaleItem<?>> persistedItems) {
        // Only sales linked to customer services touch CustomerServiceDao. Callers that pass three
        // nulls, as the customer-service approval failure in store does, get only this step and
        // the remote cancel below.
        if (!sale.getCustomerServiceIds().isEmpty()) {
            new CustomerServiceDao().closeSale(sale.getKey());
        }
        // A null list means stock was never taken, either because restriction was off or because
        // the failure came earlier, so nothing is returned to stock. Otherwise the full split
        // product list goes to takeAllFromStock.
        if (!FormatUtils.isNull(updatedStocks)) {
            new ProductService().takeAllFromStock(sale.getSplitProducts());
        }
        // Null means persistAllItems never returned, so there is nothing to remove.
        if (!FormatUtils.isNull(persistedItems)) {
            sale.removeItems(persistedItems);
        }
        // Null means persistPayments never returned, so no payments are removed.
        if (!FormatUtils.isNull(paymentsToRemove)) {
            sale.removePayments(paymentsToRemove);
        }
        // A failed remote cancel is only printed, so the local undo above still counts as done and
        // callers see their own error, not this one.
        try {
            if (!FormatUtils.isEmptyText(sale.getSourceSale())) {
                sale.cancelRemotely();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public Response index(Connection conn, JSONObject json) throws Exception {
        // When a sale_id is given, filters and paging are skipped and the single sale's JSON is
        // returned.
        String saleId = json.optString("sale_id");
        if (!FormatUtils.isEmptyText(saleId)) {
            return new Response(HttpURLConnection.HTTP_OK, new JSONObject(saleDao.findById(saleId).toJson()));
        }
        SaleFilter2 filter = new SaleFilter2();
        try {
            // A parse exception gives 400 "broken content", and a filter that parses but fails
            // isValid gives 400 "invalid sales filter".
            filter = filter.fromJson2(json.toString());
            if (!filter.isValid()) {
                return new Response(HttpURLConnection.HTTP_BAD_REQUEST, "invalid sales filter");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return new Response(HttpURLConnection.HTTP_BAD_REQUEST, "broken content");
        }
        // The session settings give the cap on recent sales, the delivery day limit and the
        // default delivery notification schedule used below.
        PosSettings settings = new AppSessionDao().getSettingsFlags();
        int dataLimitLastSales = settings.getLimitLastSales();
        List<JSONObject> salesToShow = new ArrayList<>();
        // Missing page and per_page default to page 1 and 30 rows.
        int currentPage = filter.getPage() != null ? filter.getPage() : 1;
        int requestedPageSize = filter.getPerPage() != null ? filter.getPerPage() : 30;
        int pageSize = requestedPageSize;
        int limit;
        // Boxed Boolean that may be null; null is handled the same as false in both limit checks
        // below.
        Boolean isTable = filter.getCriteria().getTable();
        filter.getCriteria().setLimitDays(settings.getLimitDaysDelivery());
        // The request's own schedule limit wins. The settings value is parsed only when the
        // request left it out.
        if (FormatUtils.isMissing(filter.getCriteria().getScheduleLimit())) {
            filter.getCriteria().setScheduleLimit(FormatUtils.parseIntegerOrNull(settings.getDeliveryNotificationSchedule()));
        }
        boolean hideItems = filter.getCriteria().isHideItems();
        // Shrinks the page so the listing never goes past the configured number of recent sales
        if ((isTable != null && isTable) || filter.getCriteria().isUnlimited() || currentPage * requestedPageSize <= dataLimitLastSales) {
            limit = pageSize;
        } else if ((currentPage * requestedPageSize) - requestedPageSize < dataLimitLastSales) {
            limit = dataLimitLastSales - ((currentPage * requestedPageSize) - requestedPageSize);
        } else {
            limit = 0;
        }
        // A limit of 0 skips the query, so data is empty while the meta below still reports total
        // and last_page.
        if (limit != 0) {
            // hideItems goes into SaleSerializer, and serializeNulls keeps null fields in the
            // output as JSON null.
            Gson gson = new GsonBuilder()
                    .registerTypeAdapter(Sale.class, new SaleSerializer(hideItems))
                    .serializeNulls()
                    .create();
            // Both the requested page size and limit are passed; limit can be smaller than
            // requestedPageSize on the page where the cap is reached.
            List<Sale> sales = saleDao.findSales(currentPage, requestedPageSize, limit, filter.getCriteria(), filter.getSorting());
            for (Sale sale : sales) {
                salesToShow.add(new JSONObject(gson.toJson(sale)));
            }
        }
        long from = 0;
        long to = 0;
        // Counted with the same criteria, then capped like the listing unless the filter is for
        // tables or unlimited. Example: 250 matches with a cap of 100 gives total 100, and at 30
        // per page last_page is ceil(100/30) = 4.
        long total = saleDao.countByFilter(filter.getCriteria());
        if (total > dataLimitLastSales && !filter.getCriteria().isUnlimited() && (isTable == null || !isTable)) {
            total = dataLimitLastSales;
        }
        // limit is -1 only when per_page is -1 and the first limit branch kept it. The meta then
        // describes one page holding every row: from 1, to total, per_page total.
        if (limit == -1) {
            from = 1;
            to = total;
            requestedPageSize = (int) total;
        } else if (!salesToShow.isEmpty()) {
            // from and to are 1-based. Example: page 2, 30 per page, total 45 gives from 31 and to
            // 45. Both stay 0 when no sales were returned.
            from = (long) (currentPage - 1) * requestedPageSize + 1;
            to = Math.min((long) requestedPageSize * currentPage, total);
        }
        JSONObject resultMeta = new JSONObject();
        resultMeta.put("current_page", currentPage);
        resultMeta.put("per_page", requestedPageSize);
        resultMeta.put("from", from);
        resultMeta.put("to", to);
        resultMeta.put("last_page", limit == -1 ? 1 : (int) Math.ceil((double) total / requestedPageSize));
        resultMeta.put("total", total);
        // putOpt skips null values, so no path key is written.
        resultMeta.putOpt("path", null);
        JSONObject result = new JSONObject();
        result.put("data", salesToShow);
        result.put("meta", resultMeta);
        return new Response(HttpURLConnection.HTTP_OK, result);
    }

    @Override
    public Response store(Connection conn, JSONObject json) throws Exception {
        Sale sale;
        Sale tempSale = new Sale();
        try {
            // The sale is built from the raw request text. A parse failure gives 400 "broken
            // content"; a failed isValid gives 400 "new sale invalid".
            sale = (Sale) tempSale.fromJson2(json.toString());
            if (!sale.isValid()) {
                return new Response(HttpURLConnection.HTTP_BAD_REQUEST, "new sale invalid");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return new Response(HttpURLConnection.HTTP_BAD_REQUEST, "broken content");
        }
        // For totem sales, missing print points are filled from the catalog. Products and combos
        // that already carry print points are left unchanged.
        if (sale.isTotem()) {
            ProductDao productDao = new ProductDao();
            ComboRepository comboRepo = new ComboRepository();
            sale.getProducts().forEach(p -> {
                if (!p.getPrintPoints().isEmpty()) {
                    return;
                }
                // If the lookup finds no product, its print points stay empty.
                Product product = productDao.findPrintPoints(p.getProductId());
                if (!FormatUtils.isNull(product)) {
                    p.setPrintPoints(product.getPrintPoints());
                }
            });
            sale.getCombos().forEach(complementCombo -> {
                if (!complementCombo.getPrintPoints().isEmpty()) {
                    return;
                }
                // A combo not found in the repository is skipped, and so are the products inside
                // it.
                Combo combo = comboRepo.findWithPrintPoints(complementCombo.getComboId());
                if (FormatUtils.isNull(combo)) {
                    return;
                }
                complementCombo.setPrintPoints(combo.getPrintPoints());
                complementCombo.getProducts().forEach(complementProduct -> {
                    if (!complementProduct.getPrintPoints().isEmpty()) {
                        return;
                    }
                    // Within a found combo, each inner product without print points takes them
                    // from the first stored combo product with the same product id.
                    Product product = (Product) combo.getProducts().stream()
                            .filter(p -> complementProduct.getProductId().equals(p.getProductId()))
                            .findFirst().orElse(null);
                    if (!FormatUtils.isNull(product)) {
                        complementProduct.setPrintPoints(product.getPrintPoints());
                    }
                });
            });
        }
        // A key that already exists is handled as a replay. No stock, voucher or persistence step
        // runs, and the stored sale's data is returned with 201.
        if (saleDao.existsById(sale.getKey())) {
            Sale oldSale = saleDao.findById(sale.getKey());
            if (oldSale == null) {
                return new Response(HttpURLConnection.HTTP_BAD_REQUEST, "sale not found");
            }
            // For sales that are not POS-A and not totem, both sales are normalized through a JSON
            // round trip. They are then compared without FieldOption-annotated fields. Any
            // difference is answered with 409, so a key can only be reused with the same content.
            if (!sale.isPosA() && !sale.isTotem()) {
                sale.normalize();
                oldSale = (Sale) oldSale.fromJson2(oldSale.toJsonString(false));
                Sale newSale = (Sale) sale.fromJson2(sale.toJsonString(false));

                String json1 = FormatUtils.toJsonExcludingAnnotated(FieldOption.class, oldSale, false);
                String json2 = FormatUtils.toJsonExcludingAnnotated(FieldOption.class, newSale, false);

                if (!json1.equals(json2)) {
                    return new Response(HttpURLConnection.HTTP_CONFLICT, "Tentativa de duplicação. Confira seu histórico.");
                }
            }
            // Coupons are gathered from products, then combos, then the products inside each
            // combo. This rebuilds the units list that a first store would have returned.
            Sale basicInfo = (Sale) oldSale.copy();
            List<ConsumptionCoupon> units = new ArrayList<>();
            basicInfo.getProducts().forEach(p -> {
                units.addAll(p.getConsumptionCoupons());
            });
            basicInfo.getCombos().forEach(c -> {
                units.addAll(c.getConsumptionCoupons());
                c.getProducts().forEach(p -> {
                    units.addAll(p.getConsumptionCoupons());
                });
            });
            return new Response(HttpURLConnection.HTTP_CREATED, buildSaleResponse(basicInfo, basicInfo.hasVoucherPayment(), units));
        }
        PosStatus posStatus = null;
        // The POS status is checked only when an id is given and the sale is not POS-A. A missing
        // status gives 400 and a closed one gives 409. The sale then takes its posId from the
        // status.
        if (sale.getPosStatusId() != null && !sale.isPosA()) {
            posStatus = new PointOfSaleRepository().findPosStatus(sale.getPosStatusId());
            if (posStatus == null) {
                return new Response(HttpURLConnection.HTTP_BAD_REQUEST, "pos status not found");
            }
            if (posStatus.getClosedAt() != null) {
                return new Response(HttpURLConnection.HTTP_CONFLICT, "Esse PDV já está fechado.");
            }
            sale.setPosId(posStatus.getPosId());
        }
        // This runs before any local write, so the exceptions thrown here leave nothing to roll
        // back. Consumption-tap sales are confirmed and always sent to the cloud. Other voucher
        // sales follow the automatic-confirm flag when sendSale succeeds.
        if ((!sale.isTotem() || sale.isTapActive()) && sale.hasVoucherPayment()) {
            if (sale.isConsumptionTap()) {
                core.integration3.IntegrationFactory intTap = new core.integration3.IntegrationFactory();
                intTap.confirmSale(sale);
                sale.setSendToCloud(true);
            } else {
                core.integration3.IntegrationFactory intTap = new core.integration3.IntegrationFactory();
                if (intTap.sendSale(sale)) {
                    sale.setSendToCloud(sale.isConfirmAutomaticTap());
                } else if (posStatus == null || posStatus.isOnlineRequired()) {
                    throw new ValidationException("Verifique a conexão de internet no servidor para realizar a operação.");
                } else {
                    FormatUtils.requireCloudConnection();
                }
            }
        } else if (!sale.isPosA()) {
            sale.setSendToCloud(true);
        }
        if (!sale.getCustomerServiceIds().isEmpty() || (sale.isConsumptionTap() && sale.hasPayments())) {
            // This is an alias, not a copy. It is needed because sale is reassigned after the
            // credit job, so it is not effectively final for the lambda.
            final Sale saleClone = sale;
            BlockingRunner.run(() -> {
                CustomerServiceDao customerServiceDao = new CustomerServiceDao();
                TableDao tableDao = new TableDao();
                PosOrderFilter filter = buildFilter(saleClone.getCustomerServiceIds());
                // A consumption tap with payments but no ids selects orders by customer and source
                // tap instead. Otherwise the matched count must equal the number of ids;
                // duplicates or ids outside the filter make them differ and the store is refused.
                if (saleClone.hasPayments() && saleClone.getCustomerServiceIds().isEmpty()) {
                    filter.setCustomerId(saleClone.getCustomer().getId());
                    filter.setSourceTap(saleClone.getSourceTap());
                } else if (saleClone.getCustomerServiceIds().size() != customerServiceDao.countByFilter(filter)) {
                    throw new ValidationException2("Atendimentos inválidos.");
                }
                for (Order customerService : customerServiceDao.findAllByFilter(filter)) {
                    boolean changedOrderState = false;
                    // Only open orders are closed here, with the sale's seller id parsed by
                    // parseIntOrZero and its app id. changedOrderState marks these for the table
                    // and event steps.
                    if (customerService.isOpen()) {
                        customerService.setSellerCloseId(FormatUtils.parseIntOrZero(saleClone.getSellerId()));
                        customerService.setAppCloseId(saleClone.getAppId());
                        customerService.setStatusId(CashRegisterStatus.CLOSED.getValue());
                        changedOrderState = true;
                    }
                    // Every matched order is linked to the sale key and saved, including orders
                    // that were already closed.
                    customerService.setSale(saleClone.getKey());
                    customerServiceDao.updateSaleDetails(customerService);
                    if (changedOrderState) {
                        // Tables are closed, and a SaleUpdateThread started, only for orders this
                        // call closed that have a table.
                        if (customerService.hasTableId()) {
                            tableDao.closeTable(customerService);
                            new SaleUpdateThread(customerService.getTableId()).start();
                        }
                        new CustomerServiceWaveDao().updateReadStatus(customerService);
                    }
                    saleClone.getCustomerServiceNames().add(customerService.getName());
                    // When manager approval is required, the job runs synchronously. A failure or
                    // exception rolls back only the customer-service and remote-cancel parts and
                    // throws, so no stock, voucher or persistence step has run yet. Otherwise the
                    // job is queued on "pos".
                    if (saleClone.requiresManagerApproval()) {
                        CustomerServiceJob job = new CustomerServiceJob(customerService.getKey(), customerService.getPayload());
                        boolean successful = false;
                        try {
                            successful = job.run();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        if (!successful) {
                            rollbackSale(saleClone, null, null, null);
                            throw new TableNotFoundException(job.getErrorMessage());
                        }
                    } else {
                        new JobSubmitter(new CustomerServiceJob(customerService.getKey(), customerService.getPayload()), "pos");
                    }
                    // The close event is sent after the job step, so an order whose approval job
                    // fails never announces its close.
                    if (changedOrderState) {
                        customerService.sendUpdate(conn.getId(), EventType.CLOSED.toString());
                    }
                }
            });
        }
        // These stay null until their step finishes, so rollbackSale knows which steps to undo.
        List<Payment> payments = null;
        List<SaleItem<?>> items = null;
        List<ProductStock> updatedStocks = null;
        List<ConsumptionCoupon> units;
        try {
            StoreSetup storeSettings = new AppSessionDao().currentSettings();
            // A number is drawn from the invoice sequence only when the request had none, using
            // the delivery or normal series.
            if (sale.getNumber() == null) {
                sale.setNumber(InvoiceSequence.nextNumber(storeSettings, sale.isFlgDelivery() ? OrderType.DELIVERY : OrderType.NORMAL));
            }
            sale.normalize();

            // Unless delivery end-after is set, the sale flag is true when there is no source tap,
            // when the tap confirms automatically, or when it is a consumption tap.
            if (sale.getDeliveryEndAfter() == null || !sale.getDeliveryEndAfter()) {
                sale.setSale(!sale.hasSourceTap() || sale.isConfirmAutomaticTap() || sale.isConsumptionTap());
            }
            // Stock is taken only for real sales without a source tap, and only when restriction
            // is active. The second argument comes from the block-sale-at-zero-stock setting.
            if (sale.isSale() && !sale.hasSourceTap()) {
                if (storeSettings.getPosSettings().isStockRestrictionActive()) {
                    updatedStocks = new ProductService().takeFromStock(sale.getSplitProducts(), storeSettings.getPosSettings().isBlockSaleStockZero());
                }
            }
            // Units are generated before item numbering and initialization, and are the coupons
            // returned in the response.
            units = generateUnits(sale);
            sale.assignItemNumbers();
            sale.initializeNewSale();
            Map<String, String> voucherPayloadMap = sale.buildPayloadMap();
            if (!voucherPayloadMap.isEmpty()) {
                if (!sale.isConsumptionTap()) {
                    // This is (sale and sent to cloud) or has a source tap, by operator
                    // precedence. Items and payments are still null here, so a voucher
                    // ApiException rolls back only stock, then returns its own code and message.
                    if (sale.isSale() && sale.isSendToCloud() || sale.hasSourceTap()) {
                        try {
                            WithdrawVoucherJob withdrawVoucherJob = new WithdrawVoucherJob(sale.getCustomer() == null ? null : sale.getCustomer().getId(), voucherPayloadMap);
                            withdrawVoucherJob.run();
                        } catch (ApiException e) {
                            rollbackSale(sale, updatedStocks, payments, items);
                            return new Response(e.getCode(), e.getMessage());
                        }
                    }
                }
            }
            // Items, then payments, then the sale itself are persisted. Each list is assigned only
            // after its call returns, so a failure inside persistPayments leaves payments null for
            // the rollback.
            items = persistAllItems(sale);
            payments = persistPayments(sale);
            sale.persist();
            // A sale needing manager approval must have a POS status, or it gets 422 after
            // rollback. The credit job sees the remote POS status id. Its returned sale replaces
            // the local one, and the local id is then restored.
            if (sale.requiresManagerApproval() && sale.isSale()) {
                if (posStatus == null) {
                    rollbackSale(sale, updatedStocks, payments, items);
                    return new Response(422, "É obrigatório possuir um PDV vinculado.");
                }
                String posStatusId = sale.getPosStatusId();
                sale.setPosStatusId(posStatus.getRemoteId());
                SaleCustomerCreditStoreJob creditJob = new SaleCustomerCreditStoreJob(sale);
                if (!creditJob.run()) {
                    rollbackSale(sale, updatedStocks, payments, items);
                    return new Response(HttpURLConnection.HTTP_CONFLICT, creditJob.getMessage());
                }
                sale = creditJob.getSale();
                sale.setPosStatusId(posStatusId);
            }
            // A customer document that fails the CPF check is cleared, so it is never saved with
            // the sale.
            if (sale.getCustomer() != null && !new CpfRule().isValidCpf(sale.getCustomer().getDocument())) {
                sale.getCustomer().setDocument(null);
            }

            saleDao.saveSale(sale.toDocument());
        } catch (ApiException ex) {
            rollbackSale(sale, updatedStocks, payments, items);
            throw ex;
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
            rollbackSale(sale, updatedStocks, payments, items);
            return new Response(HttpURLConnection.HTTP_INTERNAL_ERROR, new JSONObject());
        }
        // After the save, cloud jobs run only for non-approval sales marked for the cloud. The
        // queued SaleStoreJob always goes. A second, synchronous SaleStoreJob runs only when an
        // online invoice is needed, no SAT id exists and the online series setting is on.
        if (!sale.requiresManagerApproval() && sale.isSale() && sale.isSendToCloud()) {
            new JobSubmitter(new SaleStoreJob(sale.getKey(), sale.toDeepJson()), "pos");
            try {
                if (sale.needsOnlineInvoice() && FormatUtils.isEmptyText(sale.getSatId())) {
                    if (new AppSessionDao().currentSettings().isOnlineInvoiceSerie()) {
                        SaleStoreJob saleStoreJob = new SaleStoreJob(sale.getKey(), sale.toDeepJson(), true);
                        if (saleStoreJob.run()) {
                            // The returned invoice and its fiscal status are set on the in-memory
                            // sale that feeds the response. saleDao is not called again here, and
                            // failures in this block are only printed.
                            if (!FormatUtils.isNull(saleStoreJob.getInvoice())) {
                                sale.setInvoice(saleStoreJob.getInvoice());
                                sale.setFiscalStatus(saleStoreJob.getInvoice().getFiscalStatus());
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        new SalePrintThread(sale).setSocket(conn.getSocket()).start();
        if (sale.isFlgDelivery()) {
            sale.sendEventSimple(conn.getId(), EventType.PDV_NEW_DELIVERY.toString());
        }
        // Stock changes are exported through the first entry, which receives the full list of
        // updated stocks.
        if (!FormatUtils.isNull(updatedStocks) && !updatedStocks.isEmpty()) {
            updatedStocks.get(0).exportToFile(conn.getId(), updatedStocks);
        }
        MessageSender.sendPosStatusUpdate(conn.getId());
        // 201 with sale id, number, offline code and units, plus the voucher balance and fiscal
        // contingency details when they apply.
        return new Response(HttpURLConnection.HTTP_CREATED, buildSaleResponse(sale, sale.hasVoucherPayment(), units));
    }

    private JSONObject buildSaleResponse(Sale sale, boolean hasVoucherPayment, List<ConsumptionCoupon> units) {
        JSONObject data = new JSONObject();
        data.put("sale_id", sale.getKey());
        data.put("sale_number", sale.getNumber());
        data.put("code", sale.getOfflineCode());

        List<JSONObject> unitsToJson = new ArrayList<>();
        for (ConsumptionCoupon co : units) {
            unitsToJson.add(co.toJsonObject());
        }
        data.put("consumption_coupon", unitsToJson);
        if (hasVoucherPayment) {
            // Balance is read from the customer only for voucher sales; both call sites pass the
            // sale's own hasVoucherPayment result.
            data.put("balance", sale.getCustomer().getBalance());
        }
        // Fiscal contingency adds the invoice message, its fiscal status and the full invoice JSON
        // to the data.
        if (sale.hasFiscalContingency()) {
            data.put("message", sale.getInvoice().getMessage());
            data.put("fiscal_status", sale.getInvoice().getFiscalStatus());
            data.put("invoice", new JSONObject(sale.getInvoice().toJson()));
        }
        JSONObject response = new JSONObject();
        response.put("data", data);
        response.put("error", false);
        return response;
    }

    /**
     * Selects orders among the given ids that are not yet marked as sold, with status OPEN or
     * CLOSED. store uses it both to count and to load the orders.
     */
    private PosOrderFilter buildFilter(List<String> customerServiceIds) {
        PosOrderFilter filter = new PosOrderFilter();
        filter.setSale(Boolean.valueOf(false));
        filter.setCustomerServiceIds(customerServiceIds);
        filter.setStatusIds(Arrays.asList(CashRegisterStatus.OPEN.getValue(), CashRegisterStatus.CLOSED.getValue()));
        return filter;
    }

    @Override
    public Response update(Connection conn, JSONObject json) throws Exception {
        // sale_id is required. status_id, pos_status_id and source_logistic are optional but must
        // not be empty when present. payments, when present, must be a JSON array, since
        // optJSONArray yields null for anything else.
        if (!json.has("sale_id") || json.getString("sale_id") == null || json.getString("sale_id").isEmpty()) {
            return new Response(HttpURLConnection.HTTP_BAD_REQUEST, "required sale");
        }
        if (json.has("status_id") && (json.get("status_id") == null || json.get("status_id").toString().isEmpty())) {
            return new Response(HttpURLConnection.HTTP_BAD_REQUEST, "required status");
        }
        if (json.has("pos_status_id") && (json.get("pos_status_id") == null || json.get("pos_status_id").toString().isEmpty())) {
            return new Response(HttpURLConnection.HTTP_BAD_REQUEST, "required pos status");
        }
        if (json.has("source_logistic") && (json.get("source_logistic") == null || json.get("source_logistic").toString().isEmpty())) {
            return new Response(HttpURLConnection.HTTP_BAD_REQUEST, "required pos source logistic");
        }
        if (json.has("payments") && FormatUtils.isNull(json.optJSONArray("payments"))) {
            return new Response(HttpURLConnection.HTTP_BAD_REQUEST, "required payments");
        }
        Sale sale = saleDao.getById(json.getString("sale_id"));
        // A sale that is not open can still take a request carrying payments. Any other change to
        // it gets 409, and invalid sales get 409 before anything is applied.
        if (!sale.isStatusOpen() && !json.has("payments")) {
            return new Response(HttpURLConnection.HTTP_CONFLICT, "Venda cancelada ou finalizada.");
        }
        if (sale.isInvalid()) {
            return new Response(HttpURLConnection.HTTP_CONFLICT, "Pedido inválido é necessário conciliar o pedido antes de realizar esta operação.");

        }
        // modifiers holds what the request changed. It later decides whether payments are
        // persisted, whether a SaleUpdateJob is queued and whether a status update is sent.
        JSONObject modifiers = sale.updateFromJson(json);
        if (!sale.isValid() || sale.isStatusCanceled()) {
            return new Response(HttpURLConnection.HTTP_BAD_REQUEST, "sale invalid");
        }
        // An external-delivery status change is refused for ignored statuses. It is applied with
        // empty data first. On failure, force_update falls back to applyStatus; otherwise the
        // failure's message and code are returned.
        if (sale.needsExternalDelivery() && modifiers.has("source_status")) {
            boolean force_update = json.optBoolean("force_update", false);
            DeliveryIntegration integration;
            String status;
            try {
                integration = IntegrationFactory.createIntegration(sale.getSource(), sale.getSourceType());
                status = modifiers.get("source_status").toString();
                if (integration.isIgnoredStatus(status)) {
                    return new Response(HttpURLConnection.HTTP_BAD_REQUEST, "source status invalid");
                }
                try {
                    sale = integration.applyStatusWithEmptyData(sale, status);
                } catch (IntegrationException ex) {
                    logger.warn("Falha ao atualizar status na integração: ", ex);
                    if (!force_update) {
                        return new Response(HttpURLConnection.HTTP_BAD_REQUEST, ex.getMessage());
                    } else {
                        sale = integration.applyStatus(sale, status);
                    }
                } catch (ApiException ex) {
                    logger.warn("Falha ao atualizar status na integração: ", ex);
                    if (!force_update) {
                        return new Response(ex.getCode(), ex.getMessage());
                    } else {
                        sale = integration.applyStatus(sale, status);
                    }
                } catch (Exception ex) {
                    logger.warn("Falha ao atualizar status na integração: ", ex);
                    if (!force_update) {
                        return new Response(HttpURLConnection.HTTP_BAD_REQUEST, "integration status update failed");
                    } else {
                        sale = integration.applyStatus(sale, status);
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                return new Response(HttpURLConnection.HTTP_CONFLICT, ex.getMessage());
            }
            if (integration.isActiveStatus(status)) {
                // Printing uses a copy rebuilt from JSON, so a print_pos_status_id override
                // changes only the printed copy, not the sale that is saved.
                Sale newSale = (Sale) new Sale().fromJson2(sale.toJson());
                if (json.has("print_pos_status_id") && json.get("print_pos_status_id") != null && !json.get("print_pos_status_id").toString().isEmpty()) {
                    newSale.setPosStatusId(json.get("print_pos_status_id").toString());
                }
                new SalePrintThread(newSale).setSocket(conn.getSocket()).start();
            }
        }
        if (json.has("source_logistic")) {
            // Logistics needs a delivery sale with an address. An empty source_logistic cancels
            // the current integration. A non-empty one is refused with 409 if the sale already has
            // one.
            if (!sale.isDelivery() || FormatUtils.isNull((Object) sale.getAddress())) {
                return new Response(HttpURLConnection.HTTP_CONFLICT, "É necessário um endereço de entrega para integração logística.");
            }
            String source = json.optString("source_logistic");
            if (!FormatUtils.isEmptyText(source) && !FormatUtils.isEmptyText(sale.getSourceLogistic())) {
                return new Response(HttpURLConnection.HTTP_CONFLICT, "A Venda já possui integração logística.");
            }
            try {
                sale.setLogisticMerchant(JsonUtils.getJSONString(json, "logistic_merchant"));
                JSONObject data = new JSONObject();
                data.put("justification", json.optString("justification"));
                data.put("source_code", json.optString("logistic_code"));
                if (FormatUtils.isEmptyText(source)) {
                    // On cancellation, the sale's current logistics source receives the request,
                    // then every logistic field is cleared, including the merchant just set above.
                    LogisticsIntegration integration = LogisticsIntegrationFactory.createIntegration(sale.getSourceLogistic());
                    integration.requestCancellation(sale, data);
                    sale.setSourceLogistic(null);
                    sale.setLogisticExternalCode(null);
                    sale.setLogisticId(null);
                    sale.setLogisticMerchant(null);
                    sale.setLogisticStatus(null);
                } else {
                    LogisticsIntegration integration = LogisticsIntegrationFactory.createIntegration(source);
                    integration.submitOrder(sale, data);
                    sale.setSourceLogistic(source);
                }
                // Carrier details are cleared on both submit and cancel, so stale carrier data
                // never survives a logistics change.
                sale.setCarrierId(null);
                sale.setCarrierName(null);
                sale.setCarrierPhone(null);
                sale.setCarrierPhoto(null);
            } catch (Exception ex) {
                ex.printStackTrace();
                return new Response(HttpURLConnection.HTTP_CONFLICT, ex.getMessage());
            }
        }
        boolean newPendingSale = false;
        List<ProductStock> updatedStocks = null;
        List<SaleItem<?>> persistedItems = null;
        List<Payment> persistedPayments = null;
        try {
            // Items and payments are persisted when a delivery end-after sale is now closed, or
            // when a sale had its payments modified.
            if ((sale.isDeliveryEndAfter() && sale.isStatusClosed()) || (sale.isSale() && modifiers.has("payments"))) {
                persistedItems = persistAllItems(sale);
                persistedPayments = persistPayments(sale);
                sale.persist();
            }
            if (sale.isDeliveryEndAfter() && sale.isStatusClosed()) {
                // A closed delivery end-after sale becomes a real sale when it is not an external
                // delivery, or when it has a POS status id. It takes posId from that status, and
                // external deliveries are flagged as received offline.
                if (!sale.needsExternalDelivery() || (sale.getPosStatusId() != null && !sale.getPosStatusId().isEmpty())) {
                    PosStatus posStatus = new PointOfSaleRepository().getPosStatus(sale.getPosStatusId());
                    sale.setPosId(posStatus.getPosId());
                    sale.setSale(true);
                    sale.setDeliveryEndAfter(Boolean.valueOf(false));
                    if (sale.needsExternalDelivery()) {
                        sale.setReceivedOffline(true);
                    }
                    newPendingSale = true;
                    // Unlike store, a successful sendSale sets the sale flag from automatic
                    // confirmation. A failure where online is required throws, and the catches
                    // below roll back.
                    if (sale.hasVoucherPayment()) {
                        core.integration3.IntegrationFactory intTap = new core.integration3.IntegrationFactory();
                        if (intTap.sendSale(sale)) {
                            sale.setSale(sale.isConfirmAutomaticTap());
                        } else if (posStatus.isOnlineRequired()) {
                            throw new ValidationException("Verifique a conexão de internet no servidor para realizar a operação.");
                        } else {
                            FormatUtils.requireCloudConnection();
                        }
                    }

                    // Vouchers are withdrawn whenever payload entries exist, with none of the
                    // cloud or tap conditions that store applies.
                    Map<String, String> voucherPayloadMap = sale.buildPayloadMap();
                    if (!voucherPayloadMap.isEmpty()) {
                        WithdrawVoucherJob withdrawVoucherJob = new WithdrawVoucherJob(sale.getCustomer() == null ? null : sale.getCustomer().getId(), voucherPayloadMap);
                        withdrawVoucherJob.run();
                    }
                    // The credit job sees the remote POS status id. Its returned sale gets the
                    // local posId and POS status key back. A failed job throws its message, which
                    // leads to rollback.
                    if (sale.requiresManagerApproval()) {
                        sale.setPosStatusId(posStatus.getRemoteId());
                        SaleCustomerCreditStoreJob creditJob = new SaleCustomerCreditStoreJob(sale);
                        if (!creditJob.run()) {
                            throw new ValidationException(creditJob.getMessage());
                        }
                        sale = creditJob.getSale();
                        sale.setPosId(posStatus.getPosId());
                        sale.setPosStatusId(posStatus.getKey());
                    }
                }
            }
            if (newPendingSale) {
                // Stock is taken only for a sale finalized in this call, with zero-stock blocking
                // off. It happens after persistence, so the list is still null if an earlier step
                // failed.
                if (new AppSessionDao().getSettingsFlags().isStockRestrictionActive()) {
                    updatedStocks = new ProductService().takeFromStock(sale.getSplitProducts(), false);
                }
            }
            saleDao.updateSale(sale);
        } catch (ApiException ex) {
            rollbackSale(sale, updatedStocks, persistedPayments, persistedItems);
            throw ex;
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
            rollbackSale(sale, updatedStocks, persistedPayments, persistedItems);
            return new Response(HttpURLConnection.HTTP_INTERNAL_ERROR, new JSONObject());
        }
        // A newly finalized non-approval sale is queued as a full store. Otherwise non-empty
        // modifiers are queued as an update, unless the sale is an external delivery or still
        // delivery end-after.
        if (newPendingSale && !sale.requiresManagerApproval()) {
            new JobSubmitter(new SaleStoreJob(sale.getKey(), sale.toDeepJson()), "pos");
        } else if (!modifiers.isEmpty() && !sale.needsExternalDelivery() && !sale.isDeliveryEndAfter()) {
            new JobSubmitter(new SaleUpdateJob(sale.getKey(), modifiers.toString(), false), "pos");
        }
        if (sale.isFlgDelivery()) {
            sale.sendEventSimple(conn.getId(), EventType.PDV_UPDATE_DELIVERY.toString());
        }
        LogisticsIntegrationFactory.syncOrderStatus(sale);
        OrderManager.pushSale(sale);
        OrderManager.pushPosOrder(sale.getPosStatusDetailInfo());
        // This export passes a null connection id, whereas store passes the caller's id.
        if (!FormatUtils.isNull(updatedStocks) && !updatedStocks.isEmpty()) {
            updatedStocks.get(0).exportToFile(null, updatedStocks);
        }
        // POS status is pushed only for a new non-approval sale or a payments change.
        if ((newPendingSale && !sale.requiresManagerApproval()) || modifiers.has("payments")) {
            MessageSender.sendPosStatusUpdate(conn.getId());
        }
        return new Response(HttpURLConnection.HTTP_NO_CONTENT, new JSONObject());
    }

    @Override
    public Response destroy(Connection conn, JSONObject json) throws Exception {
        SaleCancellation cancellation;
        try {
            // A parse failure gives 400 "broken content", and a cancellation that fails isValid
            // gives 400.
            cancellation = new SaleCancellation().fromJson2(json.toString());
            if (!cancellation.isValid()) {
                return new Response(HttpURLConnection.HTTP_BAD_REQUEST, "invalid cancellation");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return new Response(HttpURLConnection.HTTP_BAD_REQUEST, "broken content");
        }
        PointOfSaleRepository posRepo = new PointOfSaleRepository();
        // The POS status doing the cancelling must be open, otherwise 401.
        if (!posRepo.hasOpenPosStatus(cancellation.getPosStatusId())) {
            return new Response(HttpURLConnection.HTTP_UNAUTHORIZED, "Esse PDV já está fechado.");
        }
        final Sale sale = saleDao.findById(cancellation.getSaleId());
        if (sale == null) {
            return new Response(HttpURLConnection.HTTP_BAD_REQUEST, "sale not found");
        } else if (sale.isStatusCanceled() && !sale.isPendingCancel()) {
            return new Response(HttpURLConnection.HTTP_CONFLICT, "Tentativa de duplicação. Confira seu histórico.");
        } else if (!sale.isSale() && cancellation.getStatusId() == null && !sale.hasPayments() && !sale.needsExternalDelivery()) {
            return new Response(422, "É obrigatório selecionar um status.");
        } else if (sale.isSale() && posRepo.hasOpenPosStatus(sale.getPosStatusId()) && !cancellation.getPosStatusId().equals(sale.getPosStatusId())) {
            return new Response(HttpURLConnection.HTTP_UNAUTHORIZED, "PDV não autorizado a cancelar essa venda.");
        }
        // The reverse of update: the cancellation source status must be one the integration
        // ignores, otherwise 409. It is applied with justification and source code, and failures
        // fall back to applyStatus only with force update.
        if (sale.needsExternalDelivery() && cancellation.getSourceStatus() != null) {
            try {
                DeliveryIntegration integration = IntegrationFactory.createIntegration(sale.getSource(), sale.getSourceType());
                if (!integration.isIgnoredStatus(cancellation.getSourceStatus())) {
                    return new Response(HttpURLConnection.HTTP_CONFLICT, "É obrigatório selecionar um status de cancelamento da integração.");
                }
                JSONObject data = new JSONObject();
                data.put("justification", cancellation.getJustification());
                data.put("source_code", cancellation.getSourceCode());
                try {
                    integration.applyStatusWithData(sale, cancellation.getSourceStatus(), data);
                } catch (IntegrationException ex) {
                    logger.warn("Falha ao atualizar status na integração (destroy): ", ex);
                    if (!cancellation.isForceUpdate()) {
                        return new Response(HttpURLConnection.HTTP_CONFLICT, ex.getMessage());
                    } else {
                        integration.applyStatus(sale, cancellation.getSourceStatus());
                    }
                } catch (ApiException ex) {
                    logger.warn("Falha ao atualizar status na integração (destroy): ", ex);
                    if (!cancellation.isForceUpdate()) {
                        return new Response(ex.getCode(), ex.getMessage());
                    } else {
                        integration.applyStatus(sale, cancellation.getSourceStatus());
                    }
                } catch (Exception ex) {
                    logger.warn("Falha ao atualizar status na integração (destroy): ", ex);
                    if (!cancellation.isForceUpdate()) {
                        return new Response(HttpURLConnection.HTTP_CONFLICT, ex.getMessage());
                    } else {
                        integration.applyStatus(sale, cancellation.getSourceStatus());
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                return new Response(HttpURLConnection.HTTP_CONFLICT, ex.getMessage());
            }
        }
        // A logistics integration that differs from the sale source gets its own cancellation
        // request. A failure returns 409 before any local cancel.
        if (sale.hasLogisticIntegration() && !sale.getSourceLogistic().equals(sale.getSource())) {
            try {
                LogisticsIntegration integration = LogisticsIntegrationFactory.createIntegration(sale.getSourceLogistic());
                JSONObject data = new JSONObject();
                data.put("justification", cancellation.getJustification());
                data.put("source_code", cancellation.getSourceCode());
                integration.requestCancellation(sale, data);
            } catch (Exception ex) {
                ex.printStackTrace();
                return new Response(HttpURLConnection.HTTP_CONFLICT, ex.getMessage());
            }
        }
        boolean pendingRemoteCancel = false;
        // Delivery end-after and pending-cancel sales become sales on the cancelling POS status
        // and POS. pendingRemoteCancel then makes a full store job be queued instead of the
        // synchronous destroy check.
        if (sale.isDeliveryEndAfter() || sale.isPendingCancel()) {
            sale.setDeliveryEndAfter(Boolean.valueOf(false));
            sale.setSale(true);
            sale.setPendingCancel(Boolean.valueOf(false));
            sale.setPosStatusId(cancellation.getPosStatusId());
            sale.setPosId(new PointOfSaleRepository().getPosStatus(sale.getPosStatusId()).getPosId());
            pendingRemoteCancel = true;
        }
        // Sales with payments and a non-empty source tap are also cancelled through the tap
        // integration.
        if (sale.hasPayments() && sale.hasNonEmptySourceTap()) {
            new core.integration3.IntegrationFactory().cancelSale(sale, cancellation);
        }
        // All items are cancelled on the sale before fiscal processing, so the handler works on
        // the cancelled sale.
        sale.cancelAll();
        String fiscalStatus = null;
        try {
            AbstractTaxCalculator satHandler = null;
            // A fiscal handler is created only when the sale has an invoice, so sales without one
            // skip straight to the local cancel.
            if (sale.getInvoice() != null) {
                satHandler = new SatHandlerFactory().createHandler(sale);
            }
            if (satHandler != null) {
                satHandler.setSocket(conn.getSocket());
                PrintPoint printPoint = null;
                // The print point comes from the cancelling POS. Its app is the cancellation's app
                // id, or the sale's when that is null.
                PointOfSale pointOfSale = posRepo.findPointOfSaleByPosStatusId(cancellation.getPosStatusId());
                if (pointOfSale != null) {
                    pointOfSale.setApp(new AppDao().findOrNew(cancellation.getAppId() == null ? sale.getAppId() : cancellation.getAppId()).withPointOfSale(pointOfSale.getPosId()));
                    printPoint = pointOfSale.getPrintPoint();
                }
                // process(true, printPoint) cancels the fiscal coupon. A false result gives 409,
                // and the handler's sale data then replaces the invoice along with its fiscal
                // status.
                boolean success = satHandler.process(true, printPoint);
                if (!success) {
                    return new Response(HttpURLConnection.HTTP_CONFLICT, "Houve um erro ao cancelar o cupom fiscal.");
                }
                sale.setInvoice(satHandler.getSaleData());
                if (sale.getInvoice() != null) {
                    fiscalStatus = sale.getInvoice().getFiscalStatus();
                    sale.setFiscalStatus(fiscalStatus);
                }
            }
        } catch (SatException ex) {
            ex.printStackTrace();
            return new Response(HttpURLConnection.HTTP_CONFLICT, ex.getMessage());
        } catch (Exception ex) {
            ex.printStackTrace();
            return new Response(HttpURLConnection.HTTP_BAD_REQUEST, "error cancel invoice");
        }
        cancellation.setStatusId("3");
        sale.setCanceled(cancellation);
        if (pendingRemoteCancel) {
            new JobSubmitter(new SaleStoreJob(sale.getKey(), sale.toDeepJson()), "pos");
        } else if (!ProcessingStatus.CANCELED.name().equals(fiscalStatus) && !sale.hasPayments()) {
            PosSettings settings = new AppSessionDao().getSettingsFlags();
            if (!FormatUtils.isNull(settings) && !settings.isContingencyInvoice()) {
                if (!new SaleDestroyJob(sale.getKey(), cancellation.toJson()).run()) {
                    return new Response(HttpURLConnection.HTTP_CONFLICT, "Houve um erro ao cancelar venda com cupom fiscal.");
                }
            }
        }
        // The canceled sale is saved, then a SaleDestroyJob is always queued. When the synchronous
        // job above ran, the same job is therefore queued as well.
        saleDao.cancelSale(sale);
        new JobSubmitter(new SaleDestroyJob(sale.getKey(), cancellation.toJson()), "pos");
        // Item cancellation runs on its own thread and is told whether a remote cancel was
        // pending.
        new CancelItemThread(sale, pendingRemoteCancel, conn).start();
        if (sale.isFlgDelivery()) {
            sale.sendEventSimple(conn.getId(), EventType.PDV_DELETE_DELIVERY.toString());
        }
        MessageSender.sendPosStatusUpdate(conn.getId());
        JSONObject result = new JSONObject();
        // fiscal_status appears in the result only when the fiscal handler returned an invoice.
        if (fiscalStatus != null) {
            result.put("fiscal_status", fiscalStatus);
        }
    	return new Response(HttpURLConnection.HTTP_NO_CONTENT, result);
    }
}
