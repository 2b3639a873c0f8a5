/*
 * Runs one delivery-platform integration as a background polling thread that turns the platform's
 * order events into local Sale records and keeps their statuses in step. Each cycle of run calls
 * processEvents, which asks the subclass's fetchEvents for OrderData entries and passes each one
 * to processEvent. An order not yet stored is fetched with fetchOrder, built through
 * createSaleFrom and populateSale, and then rejected, saved or auto-accepted; an order already
 * stored goes to applyEventUpdate for status changes and cancellation. Those paths record an
 * EventType in the shared origin field, and processEvents reads it right afterwards when
 * broadcasting the sale. The remaining helpers parse items, options, customers and payments from
 * platform JSON and wrap HTTP calls with logging.
 */
package core.integration;

import com.bugsnag.logback.BugsnagMarker;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import app.system.ApiClient;
import app.system.FormatUtils;
import app.system.JsonUtils;
import app.system.LogUtils;
import app.system.MessageSender;
import app.validation.rule.CnpjRule;
import app.validation.rule.CpfRule;
import app.validation.rule.PhoneValidator;
import config.AppConfig;
import core.api.controller.ReceiveSaleController;
import core.async.SalePrintThread;
import core.beerpass.net.Address;
import core.beerpass.net.Integration;
import core.beerpass.net.IntegrationConfig;
import core.beerpass.net.StoreSetup;
import core.config.model.SaleTransaction;
import core.config.model.Terminal;
import core.d.c.h.product.ProductTax;
import core.data.model.pos.PosStatus;
import core.data.mongo.AppSessionDao;
import core.data.mongo.ComboRepository;
import core.data.mongo.DeliveryConfigDao;
import core.data.mongo.LogDao;
import core.data.mongo.PaymentMethodDao;
import core.data.mongo.PointOfSaleRepository;
import core.data.mongo.ProductDao;
import core.data.mongo.SaleDao;
import core.enums.DeliveryPlatform;
import core.enums.EventType;
import core.enums.OrderType;
import core.invoice.model.Additional;
import core.invoice.model.Attribute;
import core.invoice.model.AttributeOption;
import core.invoice.model.Combo;
import core.invoice.model.Customer;
import core.invoice.model.Installment;
import core.invoice.model.InvoiceSequence;
import core.invoice.model.Payment;
import core.invoice.model.PaymentMethod;
import core.invoice.model.Product;
import core.invoice.model.Sale;
import core.invoice.model.SaleCancellation;
import core.invoice.model.SaleItem;
import core.jobs.api.SaleDestroyJob;
import core.jobs.api.SaleLogStoreJob;
import core.jobs.api.SaleStoreJob;
import core.logistics.LogisticsIntegrationFactory;
import core.model2.ReceiptSettings;
import core.model2.TransferRecord;
import core.queue.JobSubmitter;
import core.sync.OrderManager;
import exceptions.ApiException;
import exceptions.NotImplementedException;
import functional.Callback;
import functional.Filter;

import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.ArrayUtils;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class DeliveryIntegration extends Thread {
   protected static final Logger logger = LoggerFactory.getLogger("deliveryIntegration");
   /**
    * Store for TransferRecord entries written by saveLog, which records failing or error HTTP
    * exchanges.
    */
   protected final LogDao sender = new LogDao();
   protected final SaleDao saleStore = new SaleDao();
   protected final ProductDao productStore = new ProductDao();
   protected final ComboRepository comboStore = new ComboRepository();
   /**
    * Values fixed by the constructor: name is the upper-cased integration name, which is also used
    * as the thread name, the prefix of every sale id and the value matched against Sale.getSource.
    * key is the display name resolved from DeliveryPlatform and is the fallback for
    * getDisplayName.
    */
   protected final String source;
   protected final String name;
   protected final String key;
   /**
    * Last configuration loaded by loadConfig; it stays null until a matching Integration record
    * has been found once.
    */
   IntegrationConfig config;
   /**
    * Set by processEvent and applyEventUpdate for the event just handled and read by getOrigin
    * when processEvents sends the sale event, so it reflects only the most recent event.
    */
   private EventType origin;

   /**
    * The name is upper-cased before key resolution, so DeliveryPlatform.resolve always receives
    * the upper-case form together with the source.
    */
   public DeliveryIntegration(String name, String source) {
      this.name = name.toUpperCase();
      this.setName(this.name);
      this.source = source;
      this.key = DeliveryPlatform.resolve(this.name, this.source).getDisplayName();
   }

   /**
    * Starts the polling thread only when loadConfig finds a configuration; otherwise the thread is
    * never started, and run never executes.
    */
   protected void startIfEnabled() {
      if (this.isConfigured()) {
         this.start();
      }

   }

   /**
    * Pause between polling cycles: 60000 ms, so 50 cycles take at least 50 minutes between
    * configuration checks in run.
    */
   protected long getIntervalMillis() {
      return 60000L;
   }

   /**
    * Looks the stored Integration up by the upper-cased name; a new AppSessionDao is created on
    * every call.
    */
   private Integration loadSettings() {
      return (new AppSessionDao()).findItemByName(this.name);
   }

   @Override
   public void run() {
      // Cycle counter; it is reset to 0 only after a successful configuration check, so an
      // exception thrown mid-batch keeps the current count and the batch resumes where it stopped.
      int i = 0;

      while(true) {
         try {
            while(i < 50) {
               ++i;
               // processEvents catches its own exceptions, so a failing fetch does not skip the
               // reminder step or the sleep that follow.
               this.processEvents();
               this.rememberNewDeliveries();

               // A failure while sleeping is only printed; the loop then proceeds straight to the
               // next cycle without the full pause.
               try {
                  logger.debug("sleep " + this.getIntervalMillis() + " integração " + this.getDisplayName());
                  FormatUtils.sleepMillis(this.getIntervalMillis());
               } catch (Exception ex) {
                  ex.printStackTrace();
               }
            }

            // every 50 cycles the loop stops once the integration is no longer configured
            if (!this.isConfigured()) {
               return;
            }

            i = 0;
         } catch (Exception ex) {
            logger.error("Erro na integração " + this.getDisplayName(), ex);
         }
      }
   }

   /**
    * Each call reloads the configuration from storage; because loadConfig falls back to the cached
    * value, this stays true once a configuration has been seen.
    */
   public boolean isConfigured() {
      return !FormatUtils.isNull(this.loadConfig());
   }

   /**
    * Returns false only when something outside the per-order loop throws, such as onBeforeSync or
    * fetchEvents; failures of individual orders are logged and the loop moves on to the next
    * order.
    */
   private boolean processEvents() {
      try {
         if (this.needsRefresh()) {
            this.onBeforeSync();
         }

         // A null list means there was nothing to process and counts as success.
         List<OrderData> list = this.fetchEvents();
         if (list == null) {
            return true;
         }

         Iterator<OrderData> iterator = list.iterator();

         while(iterator.hasNext()) {
            OrderData orderRecord = iterator.next();

            try {
               // A null sale means the event's status is one the subclass ignores, so no event is
               // broadcast for it.
               Sale sale = this.processEvent(orderRecord);
               if (sale == null) {
                  continue;
               }

               // The origin was just set by processEvent for this order. When the sale is flagged
               // invalid (some item could not be matched), 29 is passed as the last argument,
               // otherwise null.
               sale.sendEvent((String)null, this.getOrigin(), sale.isInvalid() ? 29 : null);
            } catch (Exception ex) {
               logger.error("Erro ao processar os eventos da integração " + this.getDisplayName(), ex);
            }
         }

         return true;
      } catch (Exception ex) {
         logger.error("Erro na integração " + this.getDisplayName(), ex);
         return false;
      }
   }

   /**
    * Sends a reminder about pending orders when any stored sale of this integration still has the
    * trigger status as its source status. A new background thread is started for this on every
    * polling cycle that finds such a sale.
    */
   private void rememberNewDeliveries() {
      if (this.saleStore.existsBySourceStatus(this.getTrigger())) {
         (new Thread(() -> {
            // Sends at most two reminders five seconds apart. Trace: i=0 sends, sleeps 5 s, then
            // stops if no trigger-status sale remains; otherwise i=1 sends again and sleeps once
            // more. The 29 variant is chosen when at least one such sale passes
            // existsValidBySourceStatus.
            for(int i = 0; i < 2; ++i) {
               if (this.saleStore.existsValidBySourceStatus(this.getTrigger())) {
                  MessageSender.sendDeliveryTo((String)null, EventType.PDV_REMEMBER_NEW_DELIVERY.toString(), new JsonObject(), this.name, 29);
               } else {
                  MessageSender.sendDeliveryTo((String)null, EventType.PDV_REMEMBER_NEW_DELIVERY.toString(), new JsonObject(), this.name, (Integer)null);
               }

               FormatUtils.sleepSeconds(5L);
               if (i == 0 && !this.saleStore.existsBySourceStatus(this.getTrigger())) {
                  break;
               }
            }

         })).start();
      }

   }

   /**
    * Hook run at the start of processEvents when needsRefresh returns true; the base versions do
    * nothing and return false, so no refresh happens unless a subclass changes them.
    */
   void onBeforeSync() throws Exception {
   }

   boolean needsRefresh() {
      return false;
   }

   void onStatusSync() {
   }

   /**
    * POSTs {"key": lower-cased name} to integrations/auth and returns the data.properties object
    * of the reply with REQUEST_DATE added, holding the server's request date read from the
    * connection.
    */
   JSONObject requestAuthKeys() throws Exception {
      logger.info("AUTH {}: {}", this.name, this.key);

      try {
         JSONObject jsonObject = new JSONObject();
         jsonObject.put("key", this.name.toLowerCase());
         HttpURLConnection conn = ApiClient.openApiConnection("integrations/auth", "POST");
         OutputStream os = conn.getOutputStream();
         os.write(jsonObject.toString().getBytes(StandardCharsets.UTF_8));
         os.flush();
         os.close();
         long requestTime = ApiClient.readRequestDate(conn);
         int status = conn.getResponseCode();
         // Any status other than 200 is treated as failure; the thrown exception is caught just
         // below, so callers get the generic message and the status code appears only in the
         // logged warning.
         if (status != 200) {
            throw new Exception("Erro ao recuperar as chaves da integração. [" + this.name + "] [" + status + "]");
         } else {
            String body = ApiClient.readBody(conn.getInputStream());
            JSONObject jsonBody = new JSONObject(body);
            return jsonBody.getJSONObject("data").getJSONObject("properties").put("REQUEST_DATE", requestTime);
         }
      } catch (Exception ex) {
         logger.warn(ex.getMessage(), ex, LogUtils.createBugsnagMarker());
         throw new Exception("Erro ao recuperar as chaves da integração. [" + this.name + "]");
      }
   }

   /**
    * The request is stored as a three-element list in the order url, method, body, together with
    * the status as text and the raw response body, then stamped and saved through sender.
    */
   protected void saveLog(int status, String url, String method, String requestBody, String responseBody) {
      List<String> request = new ArrayList();
      request.add(url);
      request.add(method);
      request.add(requestBody);
      TransferRecord tr = (new TransferRecord(this.name, request, String.valueOf(status), responseBody)).stamp();
      this.sender.save(tr);
   }

   /**
    * Throws NullPointerException if called before any setOrigin; processEvents calls it only after
    * processEvent has returned a sale.
    */
   String getOrigin() {
      return this.origin.toString();
   }

   public void setOrigin(EventType origin) {
      this.origin = origin;
   }

   /**
    * Supplies the pending events for one polling cycle; null is accepted and means nothing to do.
    */
   abstract List<OrderData> fetchEvents() throws Exception;

   /**
    * Must return the full order JSON for an event; a null result or an exception makes
    * processEvent and applyEventUpdate fail the event.
    */
   abstract JsonObject fetchOrder(OrderData orderRecord) throws Exception;

   /**
    * Builds a new sale with the common defaults from createSaleFrom and lets populateSale map the
    * platform JSON onto it.
    */
   Sale createSale(JsonObject json, String saleKey, OrderData orderRecord) throws Exception {
      return this.createSaleFrom(saleKey, (newSale) -> {
         this.populateSale(newSale, json, orderRecord);
      });
   }

   /**
    * The base version drops the note and delegates to applyStatus, which in turn calls back here
    * with a null note.
    */
   public Sale applyStatusAndNote(Sale sale, String status, String note) {
      return this.applyStatus(sale, status);
   }

   /**
    * Called from createSale to copy platform order JSON into the new Sale; the base version throws
    * NotImplementedException.
    */
   void populateSale(Sale sale, JsonObject json, OrderData orderData) throws Exception {
      throw new NotImplementedException();
   }

   public Sale applyStatus(Sale sale, String status) {
      return this.applyStatusAndNote(sale, status, (String)null);
   }

   public abstract Sale applyStatusWithData(Sale sale, String status, JSONObject data) throws Exception;

   /**
    * Convenience for status changes that carry no extra data, used for auto-accepting new orders.
    */
   public Sale applyStatusWithEmptyData(Sale sale, String status) throws Exception {
      return this.applyStatusWithData(sale, status, new JSONObject());
   }

   public abstract boolean isIgnoredStatus(String status);

   public abstract boolean isActiveStatus(String status);

   /**
    * True when the status means the order is already finished; processEvent rejects new orders in
    * such a status and closes receipts for stored ones. The base version returns false for every
    * status.
    */
   public boolean isFinalized(String status) {
      return false;
   }

   /**
    * The status that marks a newly placed order. processEvent treats it as the point where a sale
    * must not yet exist, and rememberNewDeliveries looks for stored sales still in it.
    */
   public abstract String getTrigger();

   /**
    * Status that processEvent applies when rejecting an invalid trigger order; null in the base
    * version.
    */
   public String getExtraInfo() {
      return null;
   }

   /**
    * Ordered list of platform statuses used for all before/after comparisons; list position is the
    * only notion of order used by isStatusAtOrAfter and applyEventUpdate.
    */
   public abstract List<String> getStatusSequence();

   public abstract Map<String, OrderStatus2> getStatusConfigs();

   public OrderStatus2 getStatusConfig(String id) {
      return (OrderStatus2)this.getStatusConfigs().get(id);
   }

   /**
    * Compares the given status against the active (accepted) position in getStatusSequence.
    */
   public boolean isAtOrAfterActiveStatus(String status) {
      return this.isStatusAtOrAfter(status, this.getActiveStatus());
   }

   /**
    * Both indexes default to 0 and the last matching position wins. The reference point comes from
    * isActiveStatus, not from the activeStatus argument, which only has to be non-empty. Example:
    * sequence [PLACED, CONFIRMED, DISPATCHED] with CONFIRMED active gives activeIndex 1;
    * DISPATCHED (2) returns true, PLACED (0) returns false, and an unknown status counts as index
    * 0.
    */
   public boolean isStatusAtOrAfter(String status, String activeStatus) {
      if (!FormatUtils.isEmptyText(status) && !FormatUtils.isEmptyText(activeStatus)) {
         int activeIndex = 0;
         int currentIndex = 0;

         for(int i = 0; i < this.getStatusSequence().size(); ++i) {
            String item = (String)this.getStatusSequence().get(i);
            if (this.isActiveStatus(item)) {
               activeIndex = i;
            }

            if (status.equals(item)) {
               currentIndex = i;
            }
         }

         return currentIndex >= activeIndex;
      } else {
         return false;
      }
   }

   /**
    * Returns true when second appears after first in the key order of getStatusConfigs, so the
    * result depends on that map's iteration order. A status that is not a key counts as position
    * 0; for example, an unknown first and any known second at position 2 give true.
    */
   public boolean isStatusBefore(String first, String second) {
      if (!FormatUtils.isEmptyText(first) && !FormatUtils.isEmptyText(second)) {
         List<String> items = this.getStatusConfigs().keySet().stream().toList();
         int firstIndex = 0;
         int secondIndex = 0;

         for(int i = 0; i < items.size(); ++i) {
            if (second.equals(items.get(i))) {
               secondIndex = i;
            }

            if (first.equals(items.get(i))) {
               firstIndex = i;
            }
         }

         return secondIndex > firstIndex;
      } else {
         return false;
      }
   }

   /**
    * Reports AUTH when a full processEvents pass completes without an outer error and NO_AUTH
    * otherwise; running it performs a real polling pass, including saving and broadcasting sales.
    */
   public String getAuthMode(String authToken, String key) throws Exception {
      return (this.processEvents() ? IntegrationStatus.AUTH : IntegrationStatus.NO_AUTH).name();
   }

   /**
    * Base versions return null; fetchStatus simply forwards to fetchRemoteSale with the order id.
    */
   public StoreInfo fetchRemoteSale(String orderId) throws Exception {
      return null;
   }

   public StoreInfo fetchStatus(String token, String orderId) throws Exception {
      return this.fetchRemoteSale(orderId);
   }

   /**
    * Base version refuses any status change and throws IntegrationException naming the
    * integration.
    */
   public void setIntegrationStatus(String status, IntegrationStatus integrationStatus) throws Exception {
      throw new IntegrationException("Não é possível alterar o status da integração " + this.getDisplayName());
   }

   /**
    * Reloads the stored Integration on each call and replaces the cached config when one is found.
    * When nothing is found or the lookup throws, the previous cached value is returned unchanged,
    * which is null until a first successful load.
    */
   public IntegrationConfig loadConfig() {
      try {
         Integration item = this.loadSettings();
         if (!FormatUtils.isNull(item)) {
            this.setConfig(item.getConfigs());
         }
      } catch (Exception ex) {
         logger.warn(ex.getMessage(), ex, LogUtils.createBugsnagMarker());
      }

      return this.config;
   }

   public void setConfig(IntegrationConfig config) {
      this.config = config;
   }

   /**
    * Uses the configured name when a config exists and its name is non-empty, otherwise the
    * resolved key; each loadConfig call here performs a fresh lookup.
    */
   public String getDisplayName() {
      return !FormatUtils.isNull(this.loadConfig()) && !FormatUtils.isEmptyText(this.loadConfig().getName()) ? this.loadConfig().getName() : this.key;
   }

   public String getBaseUrl(String defaultBaseUrl) {
      if (!FormatUtils.isNull(this.loadConfig()) && !FormatUtils.isEmptyText(this.loadConfig().getUrl())) {
         String paymentUrl = this.loadConfig().getUrl();
         // The check is a plain prefix test, so a URL already starting with https also passes
         // unchanged.
         if (!paymentUrl.startsWith("http")) {
            paymentUrl = "https://" + paymentUrl;
         }

         if (!paymentUrl.endsWith("/")) {
            paymentUrl = paymentUrl + "/";
         }

         return paymentUrl;
      } else {
         return defaultBaseUrl;
      }
   }

   /**
    * A sale belongs to this integration when its source equals the upper-cased name;
    * createSaleFrom sets exactly that value.
    */
   public boolean matchesSale(Sale sale) {
      return this.name.equals(sale.getSource());
   }

   /**
    * Returns the first status in the sequence accepted by isActiveStatus, or null when none is;
    * the index comparisons elsewhere use the last such position instead.
    */
   public String getActiveStatus() {
      return (String)this.getStatusSequence().stream().filter(this::isActiveStatus).findFirst().orElse(null);
   }

   /**
    * The sale's current platform status, with null or empty mapped to "" so callers can call
    * equals on it safely.
    */
   public String getSaleKey(Sale sale) {
      return FormatUtils.isEmptyText(sale.getSourceStatus()) ? "" : sale.getSourceStatus();
   }

   /**
    * Builds the local sale id by concatenating name and label, for example name ABC with label 123
    * gives ABC123; createSaleFrom strips the name back out to get the external code.
    */
   protected String buildSaleId(OrderData orderData) {
      return this.name + orderData.getLabel();
   }

   /**
    * Turns one platform event into a stored or updated sale and returns it, or returns null for an
    * ignored status. Every rejection path throws IntegrationException, which processEvents logs
    * before moving on.
    */
   Sale processEvent(OrderData orderRecord) throws Exception {
      logger.info("{} EVENT: {}", this.name, orderRecord.getLabel());
      logger.info("{} EVENT: {}", this.name, orderRecord.getId());
      logger.info("{} EVENT: {}", this.name, orderRecord.getReference());
      logger.info("{} EVENT: {}", this.name, orderRecord.getType());
      // The id depends only on name and label, so repeated events for the same order find the same
      // stored sale.
      String saleKey = this.buildSaleId(orderRecord);
      Sale sale = this.saleStore.findById(saleKey);
      if (FormatUtils.isEmptyText(orderRecord.getType())) {
         throw new IntegrationException("Erro ao buscar status do pedido. [" + saleKey + "]");
      } else {
         boolean trigger = orderRecord.getType().equals(this.getTrigger());
         // A trigger event for an order that is already stored is a duplicate and is refused.
         if (sale != null && trigger) {
            throw new IntegrationException("Evento [" + this.getTrigger() + "] duplicado para o mesmo pedido. [" + saleKey + "]");
         } else {
            // A sale not yet stored goes through creation; a stored one goes to applyEventUpdate.
            if (sale == null) {
               JsonObject order = null;

               // A fetch failure is only logged here; the null check below turns it into an
               // IntegrationException.
               try {
                  order = this.fetchOrder(orderRecord);
               } catch (Exception ex) {
                  logger.warn(ex.getMessage(), ex, LogUtils.createBugsnagMarker());
               }

               if (order == null) {
                  throw new IntegrationException("Erro ao buscar pedido. [" + saleKey + "]");
               }

               // The order is fetched before the ignored-status check, so a fetch failure is
               // reported even for events that would be ignored.
               if (this.isIgnoredStatus(orderRecord.getType())) {
                  return null;
               }

               if (this.isFinalized(orderRecord.getType())) {
                  throw new IntegrationException("Pedido já finalizado em outra plataforma. [" + saleKey + "]");
               }

               String rejectionReason = null;
               JSONObject rejectionMetadata = null;

               // Creation errors are captured instead of rethrown so the order can be rejected on
               // the platform; an IntegrationException also contributes its payload to the
               // rejection metadata.
               try {
                  sale = this.createSale(order, saleKey, orderRecord);
                  // Marks the whole sale invalid when any item or combo could not be matched to
                  // local data; such a sale is still stored but is not auto-accepted.
                  sale.setInvalid(sale.getAllItems().stream().anyMatch(SaleItem::isInvalid));
               } catch (IntegrationException ex) {
                  rejectionReason = ex.getMessage();
                  rejectionMetadata = ex.getPayload();
               } catch (Exception ex) {
                  logger.warn(ex.getMessage(), ex);
                  rejectionReason = ex.getMessage();
               }

               // A failed build and a sale failing isValid are handled alike; the rejection
               // metadata always carries a justification, defaulting to "Venda inválida.", and
               // mode AUTO.
               if (sale == null || !sale.isValid()) {
                  if (rejectionReason == null || rejectionReason.isEmpty()) {
                     rejectionReason = "Venda inválida.";
                  }

                  if (FormatUtils.isNull(rejectionMetadata)) {
                     rejectionMetadata = new JSONObject();
                  }

                  rejectionMetadata.put("justification", rejectionReason);
                  rejectionMetadata.put("mode", "AUTO");
                  // When creation failed, a minimal sale with only source and external code is
                  // created so the rejection status and log still have something to work on.
                  if (sale == null) {
                     sale = new Sale();
                     sale.setSource(this.name);
                     sale.setExternalCode(orderRecord.getLabel());
                  }

                  // Only a trigger event causes the order to be rejected on the platform and
                  // logged; for any other status the order is treated as already in progress
                  // elsewhere and only the exception below is thrown.
                  if (trigger) {
                     // The rejection status sent is getExtraInfo, null in the base version, with
                     // the justification and mode as data.
                     this.applyStatusWithData(sale, this.getExtraInfo(), rejectionMetadata);
                     IntegrationException rejectionException = new IntegrationException("Pedido rejeitado. [" + saleKey + "] " + rejectionReason);
                     Sale saleForLog = sale;
                     String reasonForLog = rejectionReason;
                     // Fills creation time from the event's extra field, a deletion time of now
                     // and the unique id when missing, so the sale log written next has the dates
                     // and key it needs.
                     if (FormatUtils.isEmptyText(sale.getCreatedAt())) {
                        sale.setCreatedAt(orderRecord.getExtra());
                     }

                     if (FormatUtils.isEmptyText(sale.getDeletedAt())) {
                        sale.setDeletedAt(FormatUtils.nowDateTimeMillis());
                     }

                     if (FormatUtils.isEmptyText(sale.getKey())) {
                        sale.setUniqueId(saleKey);
                     }

                     // The automatic flag is computed from the metadata's mode, which was set to
                     // AUTO just above, so it is true on this path.
                     this.saveSaleLog(sale, rejectionReason, "AUTO".equals(rejectionMetadata.optString("mode")), order);
                     final JsonObject orderJsonForLog = order;
                     // Attaches the sale id, event reference, pretty-printed sale and order JSON
                     // and the reason to the Bugsnag report before rethrowing the same exception
                     // to the caller.
                     logger.error(new BugsnagMarker((report) -> {
                        report.addToTab("Log event data", "unique_id", saleKey);
                        report.addToTab("Log event data", "integration", orderRecord.getReference());
                        report.addToTab("Log event data", "sale", (new JSONObject(saleForLog.toJson4())).toString(4));
                        report.addToTab("Log event data", "data", (new JSONObject(orderJsonForLog.toString())).toString(4));
                        report.addToTab("Log event data", "rejection", reasonForLog);
                     }), rejectionException.getMessage(), rejectionException);
                     throw rejectionException;
                  }

                  throw new IntegrationException("Pedido inválido porem já em andamento em outra plataforma [" + saleKey + "]: " + rejectionReason);
               }

               // Only a sale whose source is this integration is saved and announced as new;
               // otherwise it is only announced as an update and not saved here.
               if (this.matchesSale(sale)) {
                  // Applies the event's own status and note before saving, so the stored sale
                  // starts in the platform's current state.
                  this.applyStatusAndNote(sale, orderRecord.getType(), orderRecord.getNote());
                  // Falls back to the configured seller when the platform data supplied none.
                  if (FormatUtils.isEmptyText(sale.getSellerId())) {
                     sale.setSellerId(this.loadConfig().getSellerId());
                  }

                  // initializeNewSale runs before the creation stamp and save, so the stored
                  // record already contains the state it prepares.
                  sale.initializeNewSale();
                  this.saleStore.saveSale(sale.stampCreation());
                  // Auto-accept needs a trigger event, the auto-accept setting and no invalid
                  // items; a sale with unmatched items waits for manual handling.
                  if (trigger && this.loadConfig().isAutoAcceptOrder() && !sale.isInvalid()) {
                     try {
                        String activeStatus = this.getActiveStatus();
                        if (!FormatUtils.isEmptyText(activeStatus)) {
                           this.applyStatusWithEmptyData(sale, activeStatus);
                           this.saleStore.updateStatusAndLogistic(sale.stampUpdate());
                           // The printer thread gets a copy made by a JSON round-trip, so later
                           // changes to this sale do not reach the print job; the job connects to
                           // the local application port.
                           Sale clone = (Sale)(new Sale()).fromJson2(sale.toJson4());
                           if (!FormatUtils.isNull(clone)) {
                              (new SalePrintThread(clone)).setSocket(new Socket("127.0.0.1", AppConfig.port)).start();
                           }
                        }
                     } catch (Exception ex) {
                        // Any failure while accepting or printing is only logged; the sale is
                        // already saved and is still pushed below.
                        logger.warn(ex.getMessage(), ex, LogUtils.createBugsnagMarker());
                     }
                  }

                  this.setOrigin(EventType.PDV_NEW_DELIVERY);
               } else {
                  this.setOrigin(EventType.PDV_UPDATE_DELIVERY);
               }

               // Both the new-sale path and the foreign-source path reach this point; logistics
               // and the order managers receive the sale in its final state for this event.
               LogisticsIntegrationFactory.syncOrderStatus(sale);
               OrderManager.pushSale(sale);
               OrderManager.pushPosOrder(sale.getPosStatusDetailInfo());
            } else {
               this.applyEventUpdate(sale, orderRecord, saleKey);
            }

            // Applies to both new and updated sales: once the sale is closed and its platform
            // status is a final one, receipt finalisation is attempted.
            if (sale.isStatusClosed() && this.isFinalized(sale.getSourceStatus())) {
               this.finalizeReceipt(sale);
            }

            return sale;
         }
      }
   }

   /**
    * Applies a later platform status to a stored sale and cancels it locally when the status newly
    * means canceled. A repeated status, a status missing from getStatusSequence or one earlier
    * than the current status is refused with IntegrationException.
    */
   public void applyEventUpdate(Sale sale, OrderData orderRecord, String saleKey) throws IntegrationException {
      List<String> statuses = this.getStatusSequence();
      if (orderRecord.getType().equals(this.getSaleKey(sale))) {
         throw new IntegrationException("Status [" + orderRecord.getType() + "] atual do pedido. [" + saleKey + "]");
      } else if (statuses.contains(orderRecord.getType())) {
         int currentIndex = 0;
         int eventIndex = 0;

         // Both indexes are taken before the new status is applied, so currentIndex is the sale's
         // previous position; an unknown current status counts as 0. Example: sequence [A, B, C]
         // with current C and event B gives 2 greater than 1, so B is late.
         for(int i = 0; i < statuses.size(); ++i) {
            if (orderRecord.getType().equals(statuses.get(i))) {
               eventIndex = i;
            }

            if (this.getSaleKey(sale).equals(statuses.get(i))) {
               currentIndex = i;
            }
         }

         if (currentIndex > eventIndex) {
            throw new IntegrationException("Status [" + orderRecord.getType() + "] atrasado. [" + saleKey + "]");
         } else {
            // Captured before the status change so a sale that was already canceled is not
            // canceled a second time; such a sale goes through the plain update branch.
            boolean wasCanceled = sale.isStatusCanceled();
            Sale updatedSale = this.applyStatusAndNote(sale, orderRecord.getType(), orderRecord.getNote());
            boolean shouldCancel = false;
            if (updatedSale.isStatusCanceled() && !wasCanceled) {
               updatedSale.setDeliveryEndAfter(Boolean.valueOf(false));
               updatedSale.setSale(true);
               SaleCancellation saleCancellation = new SaleCancellation();
               saleCancellation.setSaleId(updatedSale.getKey());
               saleCancellation.setStatusId(updatedSale.getStatusId());
               saleCancellation.setReason("Pedido cancelado automaticamente.");
               saleCancellation.setSourceStatus(orderRecord.getType());
               // Last position in the sequence that isActiveStatus accepts, computed the same way
               // as in isStatusAtOrAfter.
               int activeIndex = 0;

               for(int i = 0; i < statuses.size(); ++i) {
                  if (this.isActiveStatus((String)statuses.get(i))) {
                     activeIndex = i;
                  }
               }

               // A sale canceled at or after acceptance waits for manual cancellation when it has
               // a takeaway part; before acceptance nothing was produced, so automatically
               // produced items are queued for restoring instead.
               if (currentIndex >= activeIndex) {
                  updatedSale.setPendingCancel(Boolean.valueOf(updatedSale.hasTakeAway()));
               } else {
                  // canceled before being accepted: automatically produced items go back to stock
                  Iterator productIterator = updatedSale.getExpandedProducts().iterator();

                  while(productIterator.hasNext()) {
                     Product product = (Product)productIterator.next();
                     if (product.isAutomaticProduction()) {
                        Product restored = (Product)(new Product()).fromJson2(product.toJson4());
                        restored.setFlgRestore(Boolean.valueOf(true));
                        saleCancellation.getRestoredProducts().add(restored);
                     }
                  }
               }

               // An invalid sale always needs manual cancellation, whatever its status position.
               if (updatedSale.isInvalid()) {
                  updatedSale.setPendingCancel(Boolean.valueOf(true));
               }

               updatedSale.setCanceled(saleCancellation);
               shouldCancel = true;
            }

            // The local cancellation is stored before the order is fetched for logging, so a fetch
            // failure below still leaves the sale canceled.
            if (shouldCancel) {
               this.saleStore.cancelSale(updatedSale);
               // Without a pending manual step, jobs to store the canceled sale and to destroy it
               // with its cancellation data are submitted for "pos".
               if (!updatedSale.isPendingCancel()) {
                  new JobSubmitter(new SaleStoreJob(updatedSale.getKey(), updatedSale.toDeepJson()), "pos");
                  new JobSubmitter(new SaleDestroyJob(updatedSale.getKey(), updatedSale.getCanceled().toJson4()), "pos");
               }

               JsonObject order = null;

               try {
                  order = this.fetchOrder(orderRecord);
               } catch (Exception ex) {
                  logger.warn(ex.getMessage(), ex, LogUtils.createBugsnagMarker());
               }

               if (order == null) {
                  throw new IntegrationException("Erro ao buscar pedido. [" + saleKey + "]");
               }

               // Cancellation logs from this path are marked not automatic and use the fixed
               // reason set above.
               this.saveSaleLog(updatedSale, updatedSale.getCanceled().getReason(), false, order);
               this.setOrigin(EventType.PDV_DELETE_DELIVERY);
            } else {
               // For non-cancelling updates only status and logistic data are saved.
               this.saleStore.updateStatusAndLogistic(updatedSale);
               this.setOrigin(EventType.PDV_UPDATE_DELIVERY);
            }

            // Both branches finish by syncing logistics and pushing the updated sale and POS order
            // information.
            LogisticsIntegrationFactory.syncOrderStatus(updatedSale);
            OrderManager.pushSale(updatedSale);
            OrderManager.pushPosOrder(updatedSale.getPosStatusDetailInfo());
         }
      } else {
         throw new IntegrationException("Status [" + orderRecord.getType() + "] sem compatibilidade. [" + saleKey + "]");
      }
   }

   /**
    * Runs the receive-sale flow for a finished delivery on a separate thread, using the configured
    * default POS for deliveries. Nothing happens for an invalid sale, one whose items are not
    * ready, one already having POS status info without deliveryEndAfter, or when the default POS
    * id is empty or unknown.
    */
   public void finalizeReceipt(Sale sale) {
      if (!sale.isInvalid() && sale.isItemsReady()) {
         if (sale.isDeliveryEndAfter() || FormatUtils.isNull(sale.getPosStatusInfo())) {
            String defaultPosDeliveryId = this.loadConfig().getDefaultPosDeliveryId();
            if (!FormatUtils.isEmptyText(defaultPosDeliveryId)) {
               PosStatus posStatus = (new PointOfSaleRepository()).findPosStatusById(defaultPosDeliveryId);
               if (!FormatUtils.isNull(posStatus)) {
                  StoreSetup setup = (new AppSessionDao()).currentSettings();
                  SaleTransaction saleTransaction = new SaleTransaction();
                  saleTransaction.setAppId(FormatUtils.parseIntOrZero(setup.getBasicInfo().getAppId()));
                  saleTransaction.setPosId(defaultPosDeliveryId);
                  saleTransaction.setSaleId(sale.getKey());
                  // The transaction identifies the app id parsed with parseIntOrZero, the default
                  // POS, the sale key and the POS status found above.
                  saleTransaction.setPosStatusId(posStatus.getKey());
                  (new Thread(() -> {
                     try {
                        // Runs off the polling thread; an ApiException from receiveSale is only
                        // logged, so the caller never learns of a failure.
                        logger.info("Finalizando recebimento para venda {}", sale.getKey());
                        ReceiveSaleController.receiveSale(this.saleStore, saleTransaction, posStatus, null);
                     } catch (ApiException ex) {
                        logger.warn(ex.getMessage(), ex);
                     }

                  })).start();
               }
            }
         }

      }
   }

   /**
    * Creates a sale with delivery defaults, lets the mapper fill it from platform data, then
    * validates and completes it. Defaults come first so the mapper can override them; the checks
    * and completions below run after the mapper so they see its result.
    */
   public Sale createSaleFrom(String saleKey, Callback<Sale> mapper) throws Exception {
      Terminal setting = (new AppSessionDao()).findCurrent();
      Sale sale = new Sale();
      sale.setSource(this.name);
      sale.setSourceType(this.source);
      sale.setAppKey(setting.getLicenseKey());
      sale.setAppName(setting.getGeneralSetting().getBasicInfo().getAppName());
      sale.setAppType("SERVER");
      sale.setUniqueId(saleKey);
      // Removes every occurrence of name from the key, so ABC123 with name ABC gives external code
      // 123.
      sale.setExternalCode(saleKey.replace(this.name, ""));
      sale.setSale(false);
      sale.setFlgDelivery(true);
      sale.setDeliveryEndAfter(Boolean.valueOf(true));
      sale.setProducts(new ArrayList());
      sale.setCombos(new ArrayList());
      mapper.accept(sale);
      // A sale with no address is allowed, for example a takeaway order; an address that is
      // present but incomplete rejects the whole order.
      if (!FormatUtils.isNull(sale.getAddress()) && !sale.getAddress().isComplete()) {
         throw new IntegrationException("Pedido sem compatibilidade de endereço.");
      } else {
         if (sale.getTakeAway() == null) {
            sale.setTakeAway(Boolean.valueOf(false));
         }

         // Delivery sales get the same end time as start time.
         sale.setSaleEnd(sale.getSaleStart());
         // A number set by the mapper, for example from the platform's order code in applyAddress,
         // is kept; otherwise the next delivery number from InvoiceSequence is used.
         if (sale.getNumber() == null) {
            sale.setNumber(InvoiceSequence.nextNumber(setting.getGeneralSetting(), OrderType.DELIVERY));
         }

         return sale;
      }
   }

   /**
    * Resets the delivery flags and stores the given amount as the delivery tax; a null total
    * leaves the existing tax untouched.
    */
   void applyTotal(Sale sale, BigDecimal total) {
      sale.setSale(false);
      sale.setFlgDelivery(true);
      sale.setDeliveryEndAfter(Boolean.valueOf(true));
      if (!FormatUtils.isNull(total)) {
         sale.setDeliveryTax(Double.valueOf(total.doubleValue()));
      }

   }

   /**
    * Builds a customer from raw platform fields, keeping phone and tax ids only when they pass
    * validation, and fills the email with the first non-empty value of email, cleaned phone,
    * cleaned document and raw name.
    */
   protected Customer buildCustomer(String customerName, String email, String document, String phone) {
      Customer customer = new Customer();
      customer.setName(FormatUtils.trimToNull(customerName));
      customer.setEmail(email);
      String cleanPhone = FormatUtils.digitsOnly(phone);
      // Strips a leading country code 55 only from numbers longer than ten digits; for example, a
      // 13-digit value starting with 55 becomes 11 digits, while a 10-digit number starting with
      // 55 is kept.
      if (!FormatUtils.isEmptyText(cleanPhone) && cleanPhone.startsWith("55") && cleanPhone.length() > 10) {
         cleanPhone = cleanPhone.substring(2);
      }

      // Then removes one leading zero, if present.
      if (!FormatUtils.isEmptyText(cleanPhone)) {
         cleanPhone = cleanPhone.replaceFirst("^0", "");
      }

      // The phone is stored only when PhoneValidator accepts it, but the cleaned value is still
      // used as the email fallback further down.
      if ((new PhoneValidator()).isValidPhone(cleanPhone)) {
         customer.setPhone(cleanPhone);
      }

      if (!FormatUtils.isEmptyText(document)) {
         document = FormatUtils.digitsOnly(document);
         if (!FormatUtils.isEmptyText(document)) {
            document = FormatUtils.digitsOnly(document);
            // Fourteen digits are checked as a CNPJ and eleven as a CPF; an invalid number of
            // either length is dropped, while any other length is stored as a generic document.
            if (document.length() == 14) {
               if ((new CnpjRule()).isValidCnpj(document)) {
                  customer.setCnpj(document);
               }
            } else if (document.length() == 11) {
               if ((new CpfRule()).isValidCpf(document)) {
                  customer.setCpf(document);
               }
            } else {
               customer.setDocument(document);
            }
         }
      }

      // The fallbacks apply in order and each stops the next, so a customer with a phone but no
      // email gets the cleaned phone as email.
      if (FormatUtils.isEmptyText(customer.getEmail())) {
         customer.setEmail(cleanPhone);
      }

      if (FormatUtils.isEmptyText(customer.getEmail())) {
         customer.setEmail(document);
      }

      if (FormatUtils.isEmptyText(customer.getEmail())) {
         customer.setEmail(customerName);
      }

      return customer;
   }

   /**
    * Reads a value as text and parses it into a BigDecimal through parseDecimalOrZero.
    */
   protected BigDecimal readAmount(JsonObject data, String key) {
      String raw = JsonUtils.getString(data, key);
      return FormatUtils.parseDecimalOrZero(raw);
   }

   /**
    * Auto-printing follows the configuration's shipping-on-sale flag.
    */
   boolean isAutoPrint() {
      return this.loadConfig().isShippingOnSale();
   }

   /**
    * Matches on the sale's logistic source, unlike matchesSale, which uses the sale source.
    */
   boolean matchesSaleSource(Sale sale) {
      return this.name.equals(sale.getSourceLogistic());
   }

   /**
    * Hook for copying platform item details onto a product; fromCombo is true when called for a
    * product inside a combo. The base version does nothing.
    */
   void fillItem(Product item, JsonObject itemData, boolean fromCombo) throws Exception {
   }

   /**
    * Gives every product inside the combo the same combo record.
    */
   void fillCombo(Combo combo, JsonObject comboRecord) throws Exception {
      Iterator productIterator = combo.getItems().iterator();

      while(productIterator.hasNext()) {
         Product product = (Product)productIterator.next();
         this.fillItem(product, comboRecord, true);
      }

   }

   /**
    * Base version keeps only the message; the JSON source is passed so subclasses can attach it.
    */
   IntegrationException createError(String type, JsonObject source) {
      return new IntegrationException(type);
   }

   /**
    * Adds every order item to the sale, matching by SKU where possible and otherwise adding a
    * placeholder product marked invalid. The quantity field is required; itemPriceKey and
    * totalPriceKey are optional names of the fields holding unit and total price.
    */
   protected void addItems(Sale sale, JsonArray items, String name, String sku, String qty, String itemPriceKey, String totalPriceKey) throws Exception {
      Iterator itemIterator = items.iterator();

      while(itemIterator.hasNext()) {
         JsonElement itemRaw = (JsonElement)itemIterator.next();
         JsonObject itemData = itemRaw.getAsJsonObject();
         String itemName = "";
         if (itemData.has(name) && !itemData.get(name).isJsonNull()) {
            itemName = itemData.get(name).getAsString();
         }

         // Quantity is mandatory; the error names the item and the missing field.
         if (!itemData.has(qty) || itemData.get(qty).isJsonNull()) {
            throw this.createError("Pedido sem informação. [ITEMS : " + itemName + " -> " + qty.toUpperCase() + "]", itemData);
         }

         BigDecimal quantity = new BigDecimal(itemData.get(qty).getAsString());
         BigDecimal unitPrice = null;
         BigDecimal totalPrice = null;
         // With a unit price field, total is quantity times unit price, for example 2 × 4.50 =
         // 9.00.
         if (!FormatUtils.isEmptyText(itemPriceKey)) {
            if (!itemData.has(itemPriceKey) || itemData.get(itemPriceKey).isJsonNull()) {
               throw this.createError("Pedido sem informação. [ITEMS : " + itemName + " -> " + itemPriceKey.toUpperCase() + "]", itemData);
            }

            unitPrice = this.readAmount(itemData, itemPriceKey);
            totalPrice = quantity.multiply(unitPrice);
         }

         // A total price field takes precedence when both keys are given: unit price becomes total
         // divided by quantity at scale 2, for example 10.00 / 3 = 3.33.
         if (!FormatUtils.isEmptyText(totalPriceKey)) {
            if (!itemData.has(totalPriceKey) || itemData.get(totalPriceKey).isJsonNull()) {
               throw this.createError("Pedido sem informação. [ITEMS : " + itemName + " -> " + totalPriceKey.toUpperCase() + "]", itemData);
            }

            totalPrice = this.readAmount(itemData, totalPriceKey);
            unitPrice = FormatUtils.divideScale2(totalPrice, quantity);
         }

         // Prices are null only when neither key was given, in which case the item is refused.
         if (!FormatUtils.isNull(totalPrice) && !FormatUtils.isNull(unitPrice)) {
            String sku_ = JsonUtils.getString(itemData, sku);
            String quantity_ = quantity.toPlainString();
            String totalPrice_ = totalPrice.toPlainString();
            // When the SKU does not resolve to a local product or combo, a placeholder with id "1"
            // and the platform name and prices is added instead.
            if (!this.addByCode(sale, itemData, sku_, quantity_, unitPrice, totalPrice_)) {
               Product product = new Product();
               product.setId("1");
               product.setName(itemName);
               product.setQuantity(quantity_);
               product.setUnitPrice(unitPrice.toPlainString());
               product.setTotal(totalPrice_);
               product.setRemovedComponents(new ArrayList());
               product.setTax((ProductTax)null);
               this.fillItem(product, itemData, false);
               // Set after fillItem so the placeholder stays invalid whatever the hook does; one
               // invalid item later marks the whole sale invalid in processEvent.
               product.setInvalid(true);
               sale.getProducts().add(product);
            }
         } else {
            throw this.createError("Valores inválidos. [ITEMS : " + itemName + " -> " + totalPriceKey.toUpperCase() + "]", itemData);
         }
      }

      // Checks the sale's items as a whole, so items added before this call also count.
      if (sale.getAllItems().isEmpty()) {
         throw new IntegrationException("Pedido sem informação. [ITEMS]");
      }
   }

   /**
    * Resolves a platform code to a stored product or combo and adds it to the sale with the
    * order's quantity and prices. Returns false whenever the code is empty, malformed, of an
    * unknown kind, not found, or, for combos, not priced consistently, so the caller falls back to
    * a placeholder.
    */
   protected boolean addByCode(Sale sale, JsonObject itemData, String code, String quantity, BigDecimal itemPrice, String total) throws Exception {
      if (FormatUtils.isEmptyText(code)) {
         return false;
      } else {
         // codes look like "prod-<id>" or "combo-<id>", optionally with a middle part
         String[] parts = code.trim().split("-");
         // A three-part code drops its middle part, so prod-x-42 becomes prod and 42; longer codes
         // keep all parts and the last one is used as the id.
         if (parts.length == 3) {
            parts = (String[])ArrayUtils.remove(parts, 1);
         }

         if (parts.length < 2) {
            return false;
         } else if (parts[0].equals("prod")) {
            // The stored product gets the order's quantity and prices and an empty
            // removed-components list, and its tax is cleared.
            Product product = this.productStore.findById(parts[parts.length - 1]);
            if (FormatUtils.isNull(product)) {
               return false;
            } else {
               product.setQuantity(quantity);
               product.setUnitPrice(itemPrice.toPlainString());
               product.setTotal(total);
               product.setRemovedComponents(new ArrayList());
               product.setTax((ProductTax)null);
               this.fillItem(product, itemData, false);
               sale.getProducts().add(product);
               return true;
            }
         } else if (!parts[0].equals("combo")) {
            return false;
         } else {
            Combo combo = this.comboStore.findById(parts[parts.length - 1]);
            if (FormatUtils.isNull(combo)) {
               return false;
            } else {
               combo.setQuantity(quantity);
               combo.setUnitPrice(itemPrice.toPlainString());
               combo.setTotal(total);
               // Spreads the order's unit price over the combo's items; when the distributed sum
               // differs from the unit price, the combo is not used and the item falls back to a
               // placeholder.
               combo.distributePrice(itemPrice);
               if (!FormatUtils.isEqualDecimal(combo.getDistributedPrice(), itemPrice)) {
                  return false;
               } else {
                  this.fillCombo(combo, itemData);
                  Iterator productIterator = combo.getItems().iterator();

                  while(productIterator.hasNext()) {
                     Product p = (Product)productIterator.next();
                     // Recomputes each item total from its quantity and unit price after
                     // fillCombo, for example 2 × 3.50 gives 7.00.
                     p.setTotal((new BigDecimal(p.getQuantity())).multiply(new BigDecimal(p.getUnitPrice())).toPlainString());
                  }

                  // A combo is invalid when any of its items is, which in turn marks the sale
                  // invalid.
                  combo.setInvalid(combo.getItems().stream().anyMatch(SaleItem::isInvalid));
                  sale.getCombos().add(combo);
                  return true;
               }
            }
         }
      }
   }

   /**
    * Replaces the item's attributes and additionals with the options chosen in the order. Matched
    * options come from the product's stored lists, so those lists are read while matching and
    * overwritten only after the loop.
    */
   protected void addAttributesAndAdditionals(Product item, JsonArray values, String name, String sku, String price, String qty, boolean local) throws Exception {
      if (values != null && values.size() != 0) {
         List<Attribute> attributes = new ArrayList();
         List<Additional> additionals = new ArrayList();
         Iterator valueIterator = values.iterator();

         // The nested loops end only through the return below, after the last value has been
         // handled.
         while(true) {
            while(true) {
               while(valueIterator.hasNext()) {
                  JsonElement valueRaw = (JsonElement)valueIterator.next();
                  JsonObject valueData = valueRaw.getAsJsonObject();
                  String itemName = "";
                  if (valueData.has(name) && !valueData.get(name).isJsonNull()) {
                     itemName = valueData.get(name).getAsString();
                  }

                  // A missing or zero quantity counts as 1.
                  BigDecimal quantity = FormatUtils.parseDecimalOrZero(JsonUtils.getString(valueData, qty));
                  if (FormatUtils.isZeroDecimal(quantity)) {
                     quantity = BigDecimal.ONE;
                  }

                  BigDecimal price_;
                  // Without a price key every option is priced at zero.
                  if (!FormatUtils.isEmptyText(price)) {
                     price_ = this.readAmount(valueData, price);
                     if (FormatUtils.isNull(price_)) {
                        price_ = BigDecimal.ZERO;
                     }
                  } else {
                     price_ = BigDecimal.ZERO;
                  }

                  String sku_ = JsonUtils.getString(valueData, sku);
                  // null means the option belongs to another product and is skipped; true means it
                  // was matched and added.
                  Boolean added = this.addOption(sku_, item, local, itemName, quantity, price_.toPlainString(), attributes, additionals);
                  if (added == null || added) {
                     continue;
                  }

                  // An option that could not be matched becomes a placeholder additional with id
                  // "1", and both it and the item are marked invalid.
                  Additional aditional = new Additional();
                  String quantity_ = quantity.toPlainString();
                  aditional.setId("1");
                  aditional.setName(itemName);
                  aditional.setQuantity(quantity_);
                  aditional.setUnitPrice(price_.toPlainString());
                  aditional.setTotal(FormatUtils.parseDecimalOrZero(quantity_).multiply(price_).toString());
                  aditional.setInvalid(true);
                  item.setInvalid(true);
                  additionals.add(aditional);
               }

               // The stored lists are replaced only after every value was matched, because
               // addOption reads the product's original attributes and additionals.
               item.setAttributes(attributes);
               item.setAdditionals(additionals);
               return;
            }
         }
      } else {
         // With no values the item ends up with empty attribute and additional lists.
         item.setAttributes(new ArrayList());
         item.setAdditionals(new ArrayList());
      }
   }

   /**
    * Matches one option code to the product's attributes or additionals and adds it to the given
    * lists. The codes have the shape kind-…-productId-optionId, and the result is null (not this
    * product), true (added) or false (not resolvable).
    */
   protected Boolean addOption(String sku, Product product, boolean local, String name, BigDecimal quantity, String price, List<Attribute> attributes, List<Additional> additionals) {
      if (FormatUtils.isEmptyText(sku)) {
         return false;
      } else {
         String[] parts = sku.trim().split("-");
         // with local set, options belonging to another product are skipped
         if (local && parts.length > 1 && !parts[parts.length - 2].equals(product.getId())) {
            return null;
         } else if (parts.length < 3) {
            return false;
         } else if (parts[0].equals("att")) {
            if (product.getAttributes().isEmpty()) {
               return false;
            } else {
               Attribute attribute = this.buildAttribute(parts[parts.length - 1], product, price, quantity.intValue());
               if (FormatUtils.isNull(attribute)) {
                  return false;
               } else {
                  // Options for a group that is already in the list are appended to that group, so
                  // two codes from the same group produce a single attribute with both options.
                  boolean exists = false;
                  Iterator attributeIterator = attributes.iterator();

                  while(attributeIterator.hasNext()) {
                     Attribute attribute_ = (Attribute)attributeIterator.next();
                     if (attribute_.getId().equals(attribute.getId())) {
                        Iterator optionIterator = attribute.getOptions().iterator();

                        while(optionIterator.hasNext()) {
                           AttributeOption option = (AttributeOption)optionIterator.next();
                           attribute_.getOptions().add(option);
                        }

                        exists = true;
                        break;
                     }
                  }

                  if (!exists) {
                     attributes.add(attribute);
                  }

                  return true;
               }
            }
         } else if (parts[0].equals("add")) {
            // add codes need the product to have additionals; the last part is the additional's
            // id.
            if (product.getAdditionals().isEmpty()) {
               return false;
            } else {
               Additional additional = this.buildAdditional(parts[parts.length - 1], product, name, quantity.toString(), price);
               if (FormatUtils.isNull(additional)) {
                  return false;
               } else {
                  additionals.add(additional);
                  return true;
               }
            }
         } else {
            return false;
         }
      }
   }

   /**
    * Finds the group containing the option id and returns a new attribute with that group's id,
    * name and type holding the option repeated quantity times, or null when no group contains it.
    * When quantity is 0 the attribute has no options.
    */
   protected Attribute buildAttribute(String id, Product product, String price, int quantity) {
      Iterator groupIterator = product.getAttributes().iterator();

      while(groupIterator.hasNext()) {
         Attribute groupAttribute = (Attribute)groupIterator.next();
         Iterator optionIterator = groupAttribute.getOptions().iterator();

         while(optionIterator.hasNext()) {
            AttributeOption option = (AttributeOption)optionIterator.next();
            if (option.getId().equals(id)) {
               Attribute attribute = new Attribute();
               attribute.setId(groupAttribute.getId());
               attribute.setName(groupAttribute.getName());
               attribute.setType(groupAttribute.getType());
               attribute.setOptions(new ArrayList());
               // The matched option object from the product's own list is modified in place and
               // the same instance is added for every repetition.
               option.setUnitaryValue(price);
               option.setRemovedComponents(new ArrayList());

               // Quantity 3 adds the same option three times.
               for(int q = 0; q < quantity; ++q) {
                  attribute.getOptions().add(option);
               }

               return attribute;
            }
         }
      }

      return null;
   }

   /**
    * Returns the product's own additional with the given id after updating it, or null when none
    * matches.
    */
   protected Additional buildAdditional(String id, Product product, String name, String quantity, String price) {
      Iterator additionalIterator = product.getAdditionals().iterator();

      while(additionalIterator.hasNext()) {
         Additional additional = (Additional)additionalIterator.next();
         if (additional.getId().equals(id)) {
            String description = "ID: " + id;
            if (!FormatUtils.isEmptyText(name)) {
               description = name;
            }

            // The description is the platform name when given, otherwise "ID: " followed by the
            // id; the total is quantity times price, for example 2 × 1.50 = 3.00.
            additional.setName(description);
            additional.setQuantity(quantity);
            additional.setUnitPrice(price);
            additional.setTotal(FormatUtils.parseDecimalOrZero(quantity).multiply(FormatUtils.parseDecimalOrZero(price)).toString());
            return additional;
         }
      }

      return null;
   }

   /**
    * Appends text chunks to the address complement, separated by ", ".
    */
   protected void appendNote(Address address, String... chunks) {
      for (String chunk : chunks) {
         // While the complement is empty, the next chunk is assigned even if it is empty too;
         // afterwards only non-empty chunks are appended. Example: chunks A, empty, B on an empty
         // complement give "A, B".
         if (FormatUtils.isEmptyText(address.getComplement())) {
            address.setComplement(chunk);
         } else if (!FormatUtils.isEmptyText(chunk)) {
            address.setComplement(address.getComplement() + ", " + chunk);
         }
      }

   }

   /**
    * Adds the serial number to the product's observations once per unit when the quantity is a
    * whole number, for example three times for 3, and once for a fractional quantity such as 2.5.
    */
   protected void addSerialNumbers(Product product, String serialNumber) {
      if (serialNumber != null && !serialNumber.isEmpty()) {
         double quantity = Double.parseDouble(product.getQuantity());
         if (quantity == Math.floor(quantity)) {
            for(int i = 0; i < quantity; ++i) {
               product.getObservations().add(serialNumber);
            }
         } else {
            product.getObservations().add(serialNumber);
         }
      }
   }

   /**
    * Name stored as card provider on every payment; the base version uses the integration name.
    */
   protected String getCardProviderName() {
      return this.name;
   }

   /**
    * Builds a payment with one installment for the full amount. It is added to the sale only when
    * the amount is non-zero, but is returned in every case.
    */
   protected Payment createPayment(Sale sale, String paymentTypeId, String paymentCode, String paymentTypeLabel, String paymentMethodId, String paymentMethodLabel, Double amount) {
      Payment payment = new Payment();
      // For ONLINE payments a configured payment method overrides the given code and supplies the
      // NFe code and method name.
      if ("ONLINE".equals(paymentTypeId) && !FormatUtils.isEmptyText(this.loadConfig().getPaymentMethodId())) {
         PaymentMethod paymentMethod = (new PaymentMethodDao()).findById(this.loadConfig().getPaymentMethodId());
         if (!FormatUtils.isNull(paymentMethod)) {
            paymentCode = paymentMethod.getId();
            payment.setNfeCode(paymentMethod.getNfeCode());
            payment.setPaymentMethod(paymentMethod.getName());
         }
      }

      // The code must be an integer string; a non-numeric value makes Integer.parseInt throw.
      payment.setPaymentMethodId(Integer.parseInt(paymentCode));
      payment.setCardProviderName(this.getCardProviderName());
      // A name from the configured method wins, then the given label; only when both are empty is
      // the method looked up by payment code to get its name.
      if (!FormatUtils.isEmptyText(paymentMethodLabel) || !FormatUtils.isEmptyText(payment.getPaymentMethod())) {
         payment.setPaymentMethod(FormatUtils.isEmptyText(payment.getPaymentMethod()) ? paymentMethodLabel : payment.getPaymentMethod());
      } else {
         PaymentMethod paymentMethod = (new PaymentMethodDao()).findById(payment.getPaymentCode());
         if (!FormatUtils.isNull(paymentMethod)) {
            payment.setPaymentMethod(paymentMethod.getName());
         }
      }

      // type gets the ONLINE or OFFLINE marker, typeDiscount the extra id (ITEM or TAX for the
      // charge helpers, null otherwise) and method the type label.
      payment.setType(paymentTypeId);
      payment.setTypeDiscount(paymentMethodId);
      payment.setMethod(paymentTypeLabel);
      Installment installment = new Installment();
      installment.setValue(amount);
      payment.getInstallments().add(installment);
      if (!FormatUtils.isZeroDouble(amount)) {
         sale.getPayments().add(payment);
      }

      return payment;
   }

   /**
    * The helpers below fix type and code for common cases: credit and money are OFFLINE, the
    * others ONLINE; online payments default their label to PAGAMENTO ONLINE.
    */
   protected Payment createCreditPayment(Sale sale, String paymentMethodLabel, Double amount) {
      return this.createPayment(sale, "OFFLINE", "3", "CREDIT", (String)null, paymentMethodLabel, amount);
   }

   protected Payment createMoneyPayment(Sale sale, Double amount) {
      return this.createPayment(sale, "OFFLINE", "1", "MONEY", (String)null, "DINHEIRO", amount);
   }

   protected Payment createOnlinePayment(Sale sale, Double amount) {
      return this.createNamedOnlinePayment(sale, (String)null, amount);
   }

   protected Payment createNamedOnlinePayment(Sale sale, String label, Double amount) {
      return this.createPayment(sale, "ONLINE", "3", "CREDIT", (String)null, FormatUtils.isEmptyText(label) ? "PAGAMENTO ONLINE" : label, amount);
   }

   protected Payment createItemCharge(Sale sale, String label, Double amount) {
      return this.createPayment(sale, "ONLINE", "3", "CREDIT", "ITEM", label, amount);
   }

   protected Payment createTaxCharge(Sale sale, String label, Double amount) {
      return this.createPayment(sale, "ONLINE", "3", "CREDIT", "TAX", label, amount);
   }

   /**
    * Hook called after a successful request when pauseIfError is set; it receives the request date
    * read from the connection. The base version does nothing.
    */
   protected void pause(long responseTime) {
   }

   /**
    * Performs an HTTP call, turns the body into T with handler and logs the exchange when hasError
    * says the result is an error. httpCode must be non-null, because it receives the status as
    * soon as the response arrives.
    */
   protected <T> T sendRequest(
      String baseUrl,
      String urlPostfix,
      String method,
      String httpBody,
      Map<String, String> headers,
      Filter<String, T> handler,
      Filter<T, Boolean> hasError,
      boolean pauseIfError,
      AtomicInteger httpCode
   ) throws Exception {
      HttpURLConnection conn;
      long requestTime;
      int status;
      String response;

      try {
         // A supplied header map is modified: Content-Type is set to application/json when the
         // caller gave none.
         if (headers == null) {
            headers = new HashMap();
         }

         if (!headers.containsKey("Content-Type")) {
            headers.put("Content-Type", "application/json");
         }

         conn = ApiClient.openConnection(baseUrl, urlPostfix, method, headers);
         // A body is written only for POST and PUT; other methods ignore httpBody.
         if (method.equals("POST") || method.equals("PUT")) {
            OutputStream os = conn.getOutputStream();
            os.write(httpBody.getBytes(StandardCharsets.UTF_8));
            os.flush();
            os.close();
         }

         requestTime = ApiClient.readRequestDate(conn);
         status = conn.getResponseCode();
         httpCode.set(status);
         response = null;
      } catch (Exception ex) {
         logger.warn(ex.getMessage(), ex, LogUtils.createBugsnagMarker());
         throw new Exception("Erro ao chamar integração " + this.getDisplayName());
      }

      try {
         // getInputStream throws for error status codes, so those responses, like parse or handler
         // failures, end in the catch block below.
         response = ApiClient.readBody(conn.getInputStream());
         T result = (T) handler.accept(response);
         if ((Boolean)hasError.accept(result)) {
            this.saveLog(status, baseUrl + urlPostfix, method, httpBody, response);
         }

         // The pause runs after every successful response when requested, whether or not hasError
         // flagged the result.
         if (pauseIfError) {
            this.pause(requestTime);
         }

         return result;
      } catch (Exception ex) {
         ex.printStackTrace();

         try {
            // Reads the error body for the log and the exception; if that read fails, the response
            // stays null and the log gets no body.
            response = ApiClient.readBody(conn.getErrorStream());
         } catch (Exception readError) {
            logger.warn(readError.getMessage(), readError, LogUtils.createBugsnagMarker());
         }

         this.saveLog(status, baseUrl + urlPostfix, method, httpBody, response);
         // The thrown exception carries the status as text, a generic message and the error body
         // parsed as JSON.
         throw new IntegrationException(FormatUtils.integerToStringOrNull(status), "Erro ao chamar integração " + this.getDisplayName(), FormatUtils.parseOrgJsonObject(response));
      }
   }

   /**
    * Same as the full version with an empty header map, which gets the JSON content type.
    */
   protected <T> T sendRequest(String baseUrl, String urlPostfix, String method, String httpBody, Filter<String, T> handler, Filter<T, Boolean> hasError, boolean pauseIfError, AtomicInteger httpCode) throws Exception {
      return (T) this.sendRequest(baseUrl, urlPostfix, method, httpBody, new HashMap(), handler, hasError, pauseIfError, httpCode);
   }

   /**
    * Extra statuses a subclass may offer beyond its sequence; empty by default.
    */
   public List<String> getExtraStatuses() {
      return new ArrayList();
   }

   /**
    * Records a canceled or rejected sale as a log record and hands it to a SaleLogStoreJob for
    * "pos". Generation time is the sale's creation time or now, and the cancellation time is set
    * to the same value.
    */
   private void saveSaleLog(Sale sale, String cancelationReason, boolean autoCanceled, JsonObject order) {
      core.model2.Payment payment = new core.model2.Payment();
      payment.setUniqueId(sale.getKey());
      payment.setSource(this.name.toLowerCase());
      payment.setOrder(sale.getExternalCode());
      payment.setGeneratedAt(FormatUtils.isEmptyText(sale.getCreatedAt()) ? FormatUtils.nowDateTimeMillis() : sale.getCreatedAt());
      payment.setCanceledAt(payment.getGeneratedAt());
      payment.setValue(sale.getTotalValueText());
      payment.setCancelationReason(cancelationReason);
      payment.setSalePayload(order);
      payment.setAutomatic(autoCanceled);
      new JobSubmitter(new SaleLogStoreJob(payment.getKey(), payment.toJson4()), "pos");
   }

   /**
    * Reads the required order code at path and may use it as the sale number and as the source
    * code. With no delivery config or with sequential numbering disabled, the code is parsed into
    * the sale number and parse errors are ignored.
    */
   public void applyAddress(Sale sale, JsonObject order, String path) throws IntegrationException {
      String orderCode = this.getRequiredString(order, path);
      ReceiptSettings deliveryConfig = (new DeliveryConfigDao()).findConfig();
      if (FormatUtils.isNull(deliveryConfig) || !deliveryConfig.isEnableSequentialOrderNumber()) {
         try {
            sale.setNumber(FormatUtils.parseIntegerOrNull(orderCode));
         } catch (Exception ignored) {
         }
      }

      // The code is kept as source code only when none is set yet and the number is missing or
      // prints differently; for example 0042 parses to 42, and since 42 differs from 0042 the text
      // is kept.
      if (!FormatUtils.isEmptyText(orderCode) && FormatUtils.isEmptyText(sale.getSourceCode()) && (FormatUtils.isNull(sale.getNumber()) || !orderCode.equals(FormatUtils.integerToStringOrNull(sale.getNumber())))) {
         sale.setSourceCode(orderCode);
      }

   }

   /**
    * Checks only for null, so an empty array or object passes; the message upper-cases the path.
    */
   protected void requireNonEmpty(Object node, String path) throws IntegrationException {
      if (FormatUtils.isNull(node)) {
         throw new IntegrationException("Pedido sem informação. [" + path.toUpperCase() + "]");
      }
   }

   /**
    * Empty or missing text is reported through requireNonEmpty with a null node, so the same
    * "Pedido sem informação" message is used.
    */
   public String getRequiredString(JsonObject order, String path) throws IntegrationException {
      String node = JsonUtils.getString(order, path);
      if (FormatUtils.isEmptyText(node)) {
         this.requireNonEmpty((Object)null, path);
      }

      return node;
   }

   /**
    * The array and object getters throw when the node is missing but accept empty ones.
    */
   public JsonArray getRequiredArray(JsonObject order, String path) throws IntegrationException {
      JsonArray node = JsonUtils.getJsonArray(order, path);
      this.requireNonEmpty(node, path);
      return node;
   }

   public JsonObject getRequiredObject(JsonObject order, String path) throws IntegrationException {
      JsonObject node = JsonUtils.getJsonObject(order, path);
      this.requireNonEmpty(node, path);
      return node;
   }
}
