/*
 * Runs one background synchronization that pulls a terminal's data from a remote API in a fixed
 * order of steps and stores each record through a local repository. A caller starts it with sync
 * or syncWith, which builds the Gson adapters and starts the thread only when no sync is already
 * running; the caller can then poll progress with watchState. syncAll first authenticates or loads
 * the stored terminal, then walks the steps, each fetching pages through fetchAllPages, fetchPage,
 * fetchJson and request, which retry, turn HTTP statuses into exceptions and stamp the sync time.
 * The running flag, current step and error fields are static and shared between the worker and any
 * watching thread. The updatedAt cutoff is shared by all fetches and is reset to "0" per step when
 * the stored version code is below a threshold, and finishSync saves the new cutoff and version
 * before starting dependent services.
 */
package app.sync;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import exceptions.ApiException;
import exceptions.NotFoundException;
import functional.Callback;
import functional.PageCallback;
import config.AppConfig;
import core.async.SaleUpdateThread;
import core.connection.ConnectionPool;
import core.maintenance.DatabaseConnection;
import core.deserializers.ApplicationDeserializer;
import core.deserializers.CategoryDeserializer;
import core.deserializers.ConfigDeserializer;
import core.deserializers.DeliveryStatusDeserializer;
import core.deserializers.DeviceDeserializer;
import core.deserializers.GroupDeserializer;
import core.deserializers.LabelDeserializer;
import core.deserializers.OrderDeserializer;
import core.deserializers.OrderDeserializer2;
import core.deserializers.PaymentDeserializer;
import core.deserializers.PointOfSaleDeserializer;
import core.deserializers.PrinterDeserializer;
import core.deserializers.ProductDeserializer;
import core.deserializers.ProductDeserializer3;
import core.deserializers.ProductDeserializer4;
import core.deserializers.PromotionDeserializer;
import core.deserializers.ScheduleDeserializer;
import core.deserializers.StoreDeserializer;
import core.deserializers.UserDeserializer;
import core.deserializers.VariantDeserializer;
import core.json.account.AccountDeserializer;
import core.deserializers2.CompanyDeserializer;
import core.json.billing.CustomerDeserializer;
import core.json.billing.PriceListDeserializer;
import core.deserializer.PeriodDeserializer;
import core.model.City;
import core.category.Record;
import core.application.Application;
import core.config.model.Terminal;
import core.config.model.User;
import core.data.model.customer.Customer;
import core.data.model.customer.CustomerCategory;
import core.company.Company;
import core.order2.KdsStation;
import core.data.model.label.Label;
import core.model2.NetworkTerminal;
import core.model2.TransferRecord;
import core.order.Table;
import core.data.model.pos.PointOfSale;
import core.printer.model.PrintPoint;
import core.data.model.pricing.Period;
import core.data.model.pricing.PriceList;
import core.data.model.pricing.PriceList2;
import core.invoice.model.CatalogItem;
import core.invoice.model.Category;
import core.invoice.model.Combo;
import core.invoice.model.ConsumptionCoupon;
import core.data.model.sales.DeliveryStatus;
import core.invoice.model.PaymentMethod;
import core.invoice.model.Product;
import core.invoice.model.ProductReference;
import core.invoice.model.SaleItem2;
import core.data.model.promotion.Promotion;
import core.request.TerminalDevice;
import core.beerpass.net.StoreSetup;
import core.model.stock.ProductStock;
import core.data.mongo.AppDao;
import core.data.mongo.AppSessionDao;
import core.data.mongo.CategoryDao;
import core.data.mongo.CityRepository;
import core.data.mongo.ComboRepository;
import core.data.mongo.CommandServiceRepository;
import core.data.mongo.CompanyRepository;
import core.data.mongo.CouponRepository;
import core.data.mongo.DeliveryStatusDao;
import core.data.mongo.InvoiceSettingsRepository;
import core.data.mongo.JobRepository;
import core.data.mongo.KdsControlRepository;
import core.data.mongo.LabelDao;
import core.data.mongo.LogDao;
import core.data.mongo.PaymentMethodDao;
import core.data.mongo.PointOfSaleRepository;
import core.data.mongo.PriceListDao;
import core.data.mongo.PrintPointDao;
import core.data.mongo.ProductBarcodeDao;
import core.data.mongo.ProductDao;
import core.data.mongo.ProductStockBalanceDao;
import core.data.mongo.PromotionDao;
import core.data.mongo.SatConfigRepository;
import core.data.mongo.SearchIndexDao;
import core.data.mongo.TableDao;
import core.data.mongo.UserDao;
import core.data.repository.account.AccountPlanRepository;
import core.data.repository.customer.CustomerCategoryRepository;
import core.data.repository.customer.CustomerRepository;
import core.service.ProductService;
import core.integration.IntegrationLoader;
import core.pricequery.PriceQueryService;
import core.queue.QueueSupervisor;
import core.sync.PasswordPanelSync;
import core.sync.ManagerStartupThread;
import core.turnstile.TurnstileManager;
import app.system.ApiClient;
import app.system.FormatUtils;
import app.system.JsonUtils;
import app.system.MessageSender;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SyncThread extends Thread {

    /**
     * Shared by fetchJson, which logs each failed attempt, and fetchAllPages, which logs each
     * finished page.
     */
    private static final Logger LOG = LoggerFactory.getLogger("sync");
    /**
     * True from a successful tryStart until finishSync or a SyncException caught in run. It is
     * static, so every instance and any watching thread see the single sync in progress.
     */
    private static boolean running;
    /**
     * Current step, which also carries the page counters that fetchPage writes and fetchAllPages
     * reads back, so every page thread writes to this one object.
     */
    private static SyncStep state;
    /**
     * Set only by run when a SyncException ends the sync, and cleared by tryStart. A non-null
     * value makes watchState stop and throw.
     */
    private static String errorMessage;
    private static int errorCode;
    private String loginCode;
    private String pin;
    private String licenseKey;
    /**
     * Session store for the terminal; a count of zero marks a first install in bootstrap.
     */
    private AppSessionDao store;
    private Terminal terminal;
    private Gson gson;
    /**
     * Set to true only on a first install, which enables the coupon step and the city step.
     */
    private boolean hasCoupons;
    /**
     * When true, bootstrap does not load the terminal's stored last update as the cutoff.
     */
    private boolean fullSync;
    /**
     * Cutoff sent as updated_at on every paged request. Several steps override it temporarily and
     * restore it, while version-gated resets in syncAll stay in force for all later steps.
     */
    private String updatedAt;
    /**
     * Seconds string taken from the first response's Date header. finishSync stores it as the
     * terminal's last update, so the next incremental sync starts from it.
     */
    private String syncDate;

    /**
     * Synchronized test-and-set that returns the previous flag value. A false result means this
     * call claimed the run and has already cleared the error message and set the step to START.
     */
    private static synchronized boolean tryStart() {
        var isRunning = running;
        if (!isRunning) {
            running = true;
            SyncThread.errorMessage = null;
            state = SyncStep.START;
        }
        return isRunning;
    }

    public static boolean isRunning() {
        return running;
    }

    /**
     * These instance getters read static fields, so any SyncThread reports the sync that is
     * currently active.
     */
    public SyncStep getSyncStep() {
        return state;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * Starts the thread only when tryStart claimed the run. If another sync is active, this
     * instance is returned unstarted and its callers observe the other sync's shared state.
     */
    private void startOnce() {
        if (tryStart() == false) {
            start();
        }
    }

    public SyncThread sync() {
        return syncWith(false);
    }

    /**
     * Fields are set before startOnce, so the worker thread sees the fresh session store, coupon
     * flag and Gson instance.
     */
    public SyncThread syncWith(boolean fullSync) {
        setName("Thread-Sincronizacao");
        store = new AppSessionDao();
        hasCoupons = false;
        this.fullSync = fullSync;
        configureGson();
        startOnce();
        return this;
    }

    public void setLoginCode(String loginCode) {
        this.loginCode = loginCode;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }

    public void setLicense(String licenseKey) {
        this.licenseKey = licenseKey;
    }

    public boolean hasCoupons() {
        return hasCoupons;
    }

    /**
     * Registers one deserializer per model class. parse(entry, X) then uses whichever adapter is
     * registered for X. Two Period and two Category types exist in different packages, so those
     * registrations use the fully qualified classes.
     */
    private void configureGson() {
        var gsonBuilder = new GsonBuilder();
        gsonBuilder.registerTypeAdapter(PrintPoint.class, new PrinterDeserializer());
        gsonBuilder.registerTypeAdapter(PointOfSale.class, new PointOfSaleDeserializer());
        gsonBuilder.registerTypeAdapter(User.class, new UserDeserializer());
        gsonBuilder.registerTypeAdapter(Product.class, new ProductDeserializer4());
        gsonBuilder.registerTypeAdapter(Combo.class, new OrderDeserializer());
        gsonBuilder.registerTypeAdapter(Company.class, new CompanyDeserializer());
        gsonBuilder.registerTypeAdapter(TerminalDevice.class, new DeviceDeserializer());
        gsonBuilder.registerTypeAdapter(ConsumptionCoupon.class, new ProductDeserializer3());
        gsonBuilder.registerTypeAdapter(Customer.class, new CustomerDeserializer());
        gsonBuilder.registerTypeAdapter(CustomerCategory.class, new PriceListDeserializer());
        gsonBuilder.registerTypeAdapter(City.class, new StoreDeserializer());
        gsonBuilder.registerTypeAdapter(CatalogItem.class, new ProductDeserializer());
        gsonBuilder.registerTypeAdapter(Category.class, new CategoryDeserializer());
        gsonBuilder.registerTypeAdapter(Table.class, new GroupDeserializer());
        gsonBuilder.registerTypeAdapter(core.order.Period.class, new ScheduleDeserializer());
        gsonBuilder.registerTypeAdapter(KdsStation.class, new ConfigDeserializer());
        gsonBuilder.registerTypeAdapter(PriceList.class, new core.deserializer.PriceListDeserializer());
        gsonBuilder.registerTypeAdapter(Period.class, new PeriodDeserializer());
        gsonBuilder.registerTypeAdapter(PriceList2.class, new core.deserializer.ProductDeserializer());
        gsonBuilder.registerTypeAdapter(ProductReference.class, new OrderDeserializer2());
        gsonBuilder.registerTypeAdapter(Application.class, new ApplicationDeserializer());
        gsonBuilder.registerTypeAdapter(ProductStock.class, new VariantDeserializer());
        gsonBuilder.registerTypeAdapter(core.category.Category.class, new AccountDeserializer());
        gsonBuilder.registerTypeAdapter(PaymentMethod.class, new PaymentDeserializer());
        gsonBuilder.registerTypeAdapter(Promotion.class, new PromotionDeserializer());
        gsonBuilder.registerTypeAdapter(Label.class, new LabelDeserializer());
        gsonBuilder.registerTypeAdapter(DeliveryStatus.class, new DeliveryStatusDeserializer());
        gson = gsonBuilder.create();
    }

    /**
     * Only SyncException is caught here. It records the message and code and clears running, so
     * watchState leaves its loop and rethrows them to the caller.
     */
    @Override
    public void run() {
        try {
            syncAll();
        } catch (SyncException ex) {
            ex.printStackTrace();
            errorMessage = ex.getMessage();
            errorCode = ex.getCode();
            running = false;
        }
    }

    /**
     * Decides between a first install and an incremental run, and leaves terminal and updatedAt
     * set for every later step. syncDate is cleared so that the first request of this run stamps
     * it again.
     */
    private void bootstrap() throws Exception {
        syncDate = null;
        // An empty session store means no terminal was ever saved, so the whole catalogue is
        // fetched with a cutoff of "0".
        if (store.count() == 0) {
            hasCoupons = true;
            updatedAt = "0";
            // The default local database is dropped before authenticating, so a new install starts
            // with no stored records.
            new DatabaseConnection().getDefaultDatabase().drop();
            state = SyncStep.AUTH;
            // A non-empty license key takes priority; otherwise authentication uses the login code
            // and PIN.
            if (FormatUtils.isEmptyText(licenseKey) == false) {
                fetchLicense(licenseKey);
            } else {
                login(loginCode, pin);
            }
        } else {
            terminal = store.findCurrent();
            // On a forced full sync the stored last update is skipped, and a null cutoff falls
            // back to "0" below.
            if (fullSync == false) {
                updatedAt = terminal.getLastUpdate();
            }
            if (updatedAt == null) {
                updatedAt = "0";
            }
            // Terminals saved with version code below 10 resync everything, and those below 11
            // also have their job log cleared.
            if (terminal.getVersionCode() < 10) {
                updatedAt = "0";
            }
            if (terminal.getVersionCode() < 11) {
                new JobRepository().clearLog();
            }
            MessageSender.sendSyncStart();
        }
    }

    /**
     * Persists syncDate as the next cutoff and marks the data as version 72, then constructs the
     * services that depend on the synced data.
     */
    private void finishSync() {
        terminal.setLastUpdate(syncDate);
        terminal.setVersionCode(72);
        // A cutoff still at "0" or "1" here means this run was not fully incremental, so the
        // version of that reset is recorded as well.
        if ("0".equals(updatedAt) || "1".equals(updatedAt)) {
            terminal.setLastVersionCodeResetSync(72);
        }
        store.save(terminal);
        try {
            // A failure while building IntegrationLoader is only printed, so the remaining
            // services still start and the sync still finishes.
            new IntegrationLoader();
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        new QueueSupervisor();
        new ConnectionPool();
        TurnstileManager.flushIfEnabled();
        new PriceQueryService();
        new NetworkTerminal();
        new ManagerStartupThread();
        // Cleared last, so watchState only returns once the services above have been constructed.
        running = false;
    }

    /**
     * Polls the shared state every 10 ms on the caller's thread. The callback fires when the step
     * object changes, or when the same step reports a new non-null progress value. The method
     * returns once running is cleared, and throws a SyncException built from the stored code and
     * message if an error was recorded.
     */
    public void watchState(Callback<SyncStep> callback) throws Exception {
        SyncStep lastState = null;
        Integer lastProgress = null;
        while (running && errorMessage == null) {
            if (state.equals(lastState) == false) {
                lastState = state;
                lastProgress = lastState.getProgress();
                callback.accept(lastState);
            } else if (lastState.getProgress() != null && lastState.getProgress().equals(lastProgress) == false) {
                lastProgress = lastState.getProgress();
                callback.accept(lastState);
            }
            FormatUtils.sleepMillis(10);
        }
        if (errorMessage != null) {
            throw new SyncException(errorCode, errorMessage);
        }
    }

    /**
     * Step order matters. General settings come first because later steps read the terminal's
     * settings. Products run before combos because they fill one shared ID list, and both run
     * before price lists, which read stored products and combos. Each step assignment also lets
     * watchState report which step is running.
     */
    private void syncAll() throws SyncException {
        try {
            bootstrap();
            state = SyncStep.GENERAL_SETTINGS;
            syncGeneralSettings();
            state = SyncStep.PRINT_POINTS;
            syncPrintPoints();
            state = SyncStep.POINT_OF_SALES;
            syncPointsOfSale();
            state = SyncStep.USERS;
            syncSellers();
            // A synchronized list is used because page callbacks can run on several pool threads
            // at once.
            var productIds = Collections.synchronizedList(new ArrayList<String>());
            state = SyncStep.PRODUCTS;
            syncProducts(productIds);
            state = SyncStep.COMBOS;
            syncCombos(productIds);
            state = SyncStep.INVOICE_SETTINGS;
            syncInvoiceSettings();
            state = SyncStep.CONFIG_SAT;
            syncSat();
            // Coupons are fetched only on a first install.
            if (hasCoupons) {
                state = SyncStep.COUPONS;
                syncCoupons();
            }
            state = SyncStep.CATEGORIES;
            syncCategories();
            state = SyncStep.TABLES;
            syncTables();
            state = SyncStep.COMMAND_SERIES;
            syncCommandSeries();
            // These version resets are not restored, so they cover every later step. Example: a
            // terminal at version 30 keeps its cutoff through the gates for 14, 17, 19, 26 and 28,
            // but the gate for 33 sets "0", so stock balance and every later step run in full.
            if (terminal.getVersionCode() < 14) {
                updatedAt = "0";
            }
            // Cities are fetched on a first install, or when the stored version is below 14.
            if (hasCoupons || terminal.getVersionCode() < 14) {
                state = SyncStep.CITIES;
                syncCities();
            }
            state = SyncStep.CUSTOMER_CATEGORIES;
            syncCustomerCategories();
            state = SyncStep.CUSTOMERS;
            syncCustomers();
            state = SyncStep.KDS;
            syncKds();
            if (terminal.getVersionCode() < 17) {
                updatedAt = "0";
            }
            // Price lists are optional. A NotFoundException from the server skips this step
            // instead of failing the whole sync.
            try {
                state = SyncStep.PRICE_LISTS;
                syncPriceLists();
            } catch (Exception e1) {
                // Errors thrown inside page callbacks arrive wrapped by Future.get in
                // fetchAllPages, so the cause is unwrapped before the NotFoundException check.
                e1 = (Exception) (FormatUtils.isNull(e1.getCause()) == true ? e1 : e1.getCause());
                if (e1 instanceof NotFoundException == false) {
                    throw e1;
                }
            }
            state = SyncStep.PRODUCT_BARCODE;
            syncProductBarcodes();
            if (terminal.getVersionCode() < 19) {
                updatedAt = "0";
            }
            state = SyncStep.APPS;
            syncApps();
            if (terminal.getVersionCode() < 26) {
                updatedAt = "0";
            }
            state = SyncStep.ACCOUNT_PLAN;
            syncAccountPlans();
            if (terminal.getVersionCode() < 28) {
                updatedAt = "0";
            }
            state = SyncStep.PAYMENT_METHOD;
            syncPaymentMethods();
            if (terminal.getVersionCode() < 33) {
                updatedAt = "0";
            }
            state = SyncStep.PRODUCT_STOCK_BALANCE;
            syncProductStockBalance();
            if (terminal.getVersionCode() < 35) {
                updatedAt = "0";
            }
            // Promotions are optional in the same way as price lists: a not-found response skips
            // the step.
            try {
                state = SyncStep.PROMOTIONS;
                syncPromotions();
            } catch (Exception e1) {
                e1 = (Exception) (FormatUtils.isNull(e1.getCause()) == true ? e1 : e1.getCause());
                if (e1 instanceof NotFoundException == false) {
                    throw e1;
                }
            }
            if (terminal.getVersionCode() < 38) {
                updatedAt = "0";
            }
            // Labels are optional in the same way as price lists and promotions.
            try {
                state = SyncStep.LABELS;
                syncLabels();
            } catch (Exception e1) {
                e1 = (Exception) (FormatUtils.isNull(e1.getCause()) == true ? e1 : e1.getCause());
                if (e1 instanceof NotFoundException == false) {
                    throw e1;
                }
            }
            if (terminal.getVersionCode() < 46) {
                updatedAt = "0";
            }
            state = SyncStep.COMPANIES;
            syncCompanies();
            if (terminal.getVersionCode() < 69) {
                updatedAt = "0";
            }
            state = SyncStep.DELIVERY_STATUS;
            syncDeliveryStatus();
            state = SyncStep.FINISH;
            finishSync();
        } catch (SyncException ex) {
            throw ex;
        } catch (ApiException ex) {
            ex.printStackTrace();
            throw new SyncException(ex.getCode(), ex.getMessage());
        } catch (IOException e1) {
            e1.printStackTrace();
            throw new SyncException("Verifique sua conexão com a internet");
        } catch (Exception e1) {
            e1.printStackTrace();
            throw new SyncException(e1.getMessage());
        }
    }

    /**
     * Registers this device with a fresh random ID, and saves the returned terminal with that ID
     * as the current session.
     */
    private void login(String loginCode, String pin) throws Exception {
        var uniqueId = UUID.randomUUID().toString();
        var model = "SERVER";
        try {
            // With both values present, the model becomes for example "SERVER: HOST - OS". Any
            // exception while reading them is ignored and leaves the model as plain "SERVER".
            if (FormatUtils.isEmptyText(System.getenv("COMPUTERNAME")) == false && FormatUtils.isEmptyText(System.getProperty("os.name")) == false) {
                model = String.format("%s: %s - %s", model, System.getenv("COMPUTERNAME"), System.getProperty("os.name"));
            }
        } catch (Exception e1) {
        }
        var jsonInfo = new JsonObject();
        jsonInfo.addProperty("model", model);
        var body = new JsonObject();
        body.addProperty("app_type", "SERVER");
        body.addProperty("login_code", loginCode);
        body.addProperty("pin", pin);
        body.addProperty("device_id", uniqueId);
        body.add("info", jsonInfo);
        // request throws unless the status is 200 with a body, so the data object is present when
        // this line continues.
        var jsonResponse = request("auth", "POST", body).getJSONObject("data");
        terminal = (Terminal) new Terminal().fromJson2(jsonResponse.toString());
        terminal.setUniqueId(uniqueId);
        store.save(terminal.renewIdentity());
    }

    /**
     * Authenticates with a license token. It opens its own connection instead of using request, so
     * syncDate stays null until the first request made later in the sync.
     */
    private void fetchLicense(String token) throws Exception {
        var uniqueId = UUID.randomUUID().toString();
        Map headers = new HashMap<>();
        headers.put("Authorization", token);
        headers.put("Device-ID", uniqueId);
        // The override header asks the server to treat the call as a GET, while a JSON body is
        // still written to the connection.
        headers.put("X-HTTP-Method-Override", "GET");
        HttpURLConnection socket = ApiClient.openConnection("license", "GET", headers);
        var jsonInfo = new JsonObject();
        jsonInfo.addProperty("model", "SERVER");
        var body = new JsonObject();
        body.addProperty("app_type", "SERVER");
        body.addProperty("device_id", uniqueId);
        body.add("info", jsonInfo);
        var outputStream = socket.getOutputStream();
        outputStream.write(body.toString().getBytes(StandardCharsets.UTF_8));
        outputStream.flush();
        outputStream.close();
        var status = socket.getResponseCode();
        var response = ApiClient.readResponse(socket);
        // On any status other than 200, or an empty body, the error text comes from data.error
        // when the body parses; otherwise the SyncException carries only the status.
        if (status == 200 && FormatUtils.isEmptyText(response) == false) {
            var jsonResponse = new JSONObject(response).getJSONObject("data");
            terminal = (Terminal) new Terminal().fromJson2(jsonResponse.toString());
            terminal.setUniqueId(uniqueId);
            store.save(terminal.renewIdentity());
        } else {
            var json = FormatUtils.parseJsonObject(response);
            if (FormatUtils.isNull(json) == false) {
                json = JsonUtils.getJsonObject(json, "data");
            }
            if (FormatUtils.isNull(json) == false) {
                String message = JsonUtils.getString(json, "error");
                throw new SyncException(status, message);
            } else {
                throw new SyncException(status, null);
            }
        }
    }

    /**
     * Saves the general settings on the terminal and pushes the password panel options. Later
     * steps read these settings: stock balance reads the stock restriction flag, and request reads
     * the app ID for its 409 message.
     */
    private void syncGeneralSettings() throws Exception {
        fetchObject("general-settings", object -> {
            terminal.setGeneralSetting(new StoreSetup().fromJson2(object.toString()));
            store.save(terminal);
            PasswordPanelSync.pushConfig(terminal.getGeneralOptions().getPasswordPanel());
        });
    }

    /**
     * Each page entry is parsed and saved as a print point.
     */
    private void syncPrintPoints() throws Exception {
        var printPointDao = new PrintPointDao();
        fetchAllPages("print-point", (page, entry) -> {
            var printPoint = parse(entry, PrintPoint.class);
            printPointDao.save(printPoint);
        });
    }

    private void syncSellers() throws Exception {
        var userDao = new UserDao();
        // Sellers are fetched in full for terminals below version 29, and the previous cutoff is
        // restored afterwards.
        var prev = updatedAt;
        if (terminal.getVersionCode() < 29) {
            updatedAt = "0";
        }
        fetchAllPages("seller", (page, entry) -> {
            var user = parse(entry, User.class);
            userDao.save(user);
        });
        updatedAt = prev;
    }

    /**
     * Points of sale come from one unpaged request without a cutoff, so the response is the
     * complete set each time.
     */
    private void syncPointsOfSale() throws Exception {
        var data = fetchJson("pos").getJSONObject("data");
        var repository = new PointOfSaleRepository();
        var posIds = new ArrayList<String>();
        // IDs from both the opened and the closed arrays are collected, so the delete below
        // removes only local records that appear in neither array.
        data.getJSONArray("opened").forEach(object -> {
            var pointOfSale = parse(object, PointOfSale.class);
            repository.savePointOfSale(parse(object, PointOfSale.class));
            posIds.add(pointOfSale.getId());
        });
        data.getJSONArray("closed").forEach(object -> {
            var pointOfSale = parse(object, PointOfSale.class);
            repository.savePointOfSale(parse(object, PointOfSale.class));
            posIds.add(pointOfSale.getId());
        });
        repository.deletePointOfSalesExcept(posIds);
    }

    /**
     * Each product entry is parsed twice: once as a product for the product store, and once as a
     * catalog item for the search index.
     */
    private void syncProducts(List<String> productIds) throws Exception {
        var productDao = new ProductDao();
        var searchIndexDao = new SearchIndexDao();
        var prev = updatedAt;
        if (terminal.getVersionCode() < 33) {
            updatedAt = "0";
        }
        fetchAllPages("product", (page, entry) -> {
            var product = parse(entry, Product.class);
            productIds.add(product.getUniqueId());
            productDao.save(product.withGeneratedId());
            var item = parse(entry, CatalogItem.class);
            searchIndexDao.save(item);
        });
        // Missing products are soft-deleted only when this fetch was forced full, below version
        // 33. Only then is the collected ID list the complete set.
        if (terminal.getVersionCode() < 33) {
            productDao.softDeleteMissing(productIds);
        }
        updatedAt = prev;
    }

    /**
     * The shared list already holds every product ID, so the search-index soft delete below keeps
     * both products and combos.
     */
    private void syncCombos(List<String> productIds) throws Exception {
        var comboDao = new ComboRepository();
        var searchIndexDao = new SearchIndexDao();
        var prev = updatedAt;
        if (terminal.getVersionCode() < 33) {
            updatedAt = "0";
        }
        fetchAllPages("combo", (page, entry) -> {
            var combo = parse(entry, Combo.class);
            productIds.add(combo.getUniqueId());
            comboDao.save(combo.toEntity());
            var item = parse(entry, CatalogItem.class);
            searchIndexDao.save(item);
        });
        if (terminal.getVersionCode() < 33) {
            comboDao.softDeleteAll(productIds);
            searchIndexDao.softDeleteMissing(productIds);
        }
        updatedAt = prev;
    }

    /**
     * Each page entry is parsed as a device and saved as a SAT configuration.
     */
    private void syncSat() throws Exception {
        var finalTerminalDao = new SatConfigRepository();
        fetchAllPages("sat", (page, entry) -> {
            var device = parse(entry, TerminalDevice.class);
            finalTerminalDao.save(device);
        });
    }

    private void syncInvoiceSettings() throws Exception {
        fetchObject("invoice-settings", object -> new InvoiceSettingsRepository().saveSettings(parse(object, Company.class)));
    }

    private void syncCoupons() throws Exception {
        var couponDao = new CouponRepository();
        fetchAllPages("consumption", (page, entry) -> {
            couponDao.save(parse(entry, ConsumptionCoupon.class));
        });
    }

    /**
     * Category IDs already present in the search index are loaded once, before paging starts.
     */
    private void syncCategories() throws Exception {
        var categories = new CategoryDao();
        var searchIds = new SearchIndexDao().categoryIds();
        fetchAllPages("category", (page, entry) -> {
            // The page's whole data array is copied into each entry before parsing, so the
            // deserializer can see the sibling categories.
            var category = parse(new JSONObject(entry.toString()).put("data", page.getJSONArray("data")), Category.class);
            if (category == null) {
                return;
            }
            // When isIn reports false for the stored copy and the indexed IDs, an active category
            // is given a deletion timestamp before it is saved.
            if (!category.isIn(categories.findById(category.getId()), searchIds) && category.isActive()) {
                category.setDeletedAt(FormatUtils.nowDateTimeMillis());
            }
            categories.save(category);
        });
    }

    /**
     * Tables are fetched in full below version 37. Each saved table starts its own
     * SaleUpdateThread for that table's ID.
     */
    private void syncTables() throws Exception {
        var tables = new TableDao();
        var prev = updatedAt;
        if (terminal.getVersionCode() < 37) {
            updatedAt = "0";
        }
        fetchAllPages("table", (page, entry) -> {
            var table = parse(entry, Table.class);
            tables.saveTable(table);
            new SaleUpdateThread(table.getId()).start();
        });
        updatedAt = prev;
    }

    private void syncCommandSeries() throws Exception {
        var series = new CommandServiceRepository();
        fetchAllPages("command-serie", (page, entry) -> {
            series.save(parse(entry, core.order.Period.class));
        });
    }

    private void syncCities() throws Exception {
        var cities = new CityRepository();
        fetchAllPages("city", (page, entry) -> {
            cities.save(parse(entry, City.class));
        });
    }

    private void syncCustomerCategories() throws Exception {
        var categories = new CustomerCategoryRepository();
        fetchAllPages("customer-category", (page, entry) -> {
            categories.save(parse(entry, CustomerCategory.class));
        });
    }

    /**
     * Saves each customer, but a new customer that carries a document may first take the key of an
     * existing local one.
     */
    private void syncCustomers() throws Exception {
        var customers = new CustomerRepository();
        fetchAllPages("customer", (page, entry) -> {
            var customer = parse(entry, Customer.class);
            // This applies only when at least one document is present and no local record has the
            // incoming key. Only the first non-empty document is checked, in the order CPF, CNPJ,
            // foreign document. If an active match is found, its key is adopted, so the save
            // updates that record instead of adding a duplicate.
            if ((!FormatUtils.isEmptyText(customer.getCpf()) || !FormatUtils.isEmptyText(customer.getForeignDocument()) || !FormatUtils.isEmptyText(customer.getCnpj())) && customers.findById(customer.getKey()) == null) {
                if (!FormatUtils.isEmptyText(customer.getCpf())) {
                    var otherCustomer = customers.findActiveByCpf(customer.getCpf());
                    if (otherCustomer != null) {
                        customer.setId(otherCustomer.getKey());
                    }
                } else if (!FormatUtils.isEmptyText(customer.getCnpj())) {
                    var otherCustomer = customers.findActiveByCnpj(customer.getCnpj());
                    if (otherCustomer != null) {
                        customer.setId(otherCustomer.getKey());
                    }
                } else if (!FormatUtils.isEmptyText(customer.getForeignDocument())) {
                    var otherCustomer = customers.findActiveByForeignDocument(customer.getForeignDocument());
                    if (otherCustomer != null) {
                        customer.setId(otherCustomer.getKey());
                    }
                }
            }
            customers.save(customer);
        });
    }

    private void syncKds() throws Exception {
        var kdsDao = new KdsControlRepository();
        fetchAllPages("kds", (page, entry) -> {
            var control = parse(entry, KdsStation.class);
            kdsDao.saveControl(control);
        });
    }

    /**
     * For hourly lists, this collects the hour periods and then rewrites the prices of each listed
     * product and combo in their stores and in the search index. The list itself is saved in every
     * case.
     */
    private void syncPriceLists() throws Exception {
        var priceListDao = new PriceListDao();
        var productDao = new ProductDao();
        var comboDao = new ComboRepository();
        var searchIndexDao = new SearchIndexDao();
        fetchAllPages("price-list", (page, entry) -> {
            var list = parse(entry, PriceList.class);
            if (list.isFlgHourly()) {
                // Hours are always fetched in full. The cutoff is restored before the product
                // prices, which stay incremental.
                var prev = updatedAt;
                updatedAt = "0";
                fetchAllPages(String.format("price-list/%s/hour", list.getKey()), (hourPage, hour) -> {
                    var period = parse(hour, Period.class);
                    // Hour pages may be processed concurrently, so adding to the shared period
                    // list is done under a lock on the list.
                    synchronized (list) {
                        list.getPeriods().add(period);
                    }
                });
                updatedAt = prev;
                fetchAllPages(String.format("price-list/%s/product", list.getKey()), (productPage, priceProduct) -> {
                    var product = parse(priceProduct, PriceList2.class);
                    product.setPriceListKey(list.getKey());
                    // When a stored combo or product exists, its totals are recomputed with the
                    // new pricing. If none exists, the price entry is still written, just without
                    // computed totals.
                    if (product.isCombo()) {
                        var combo = comboDao.findById(product.getUniqueId());
                        if (FormatUtils.isNull(combo) == false) {
                            var item = new SaleItem2();
                            item.loadFromSale(combo);
                            item.applyPricing(product);
                            product.setHasComponentsTotal(item.hasComponentsTotal());
                            product.setPriceListId(list.getId());
                            product.setTotalValue(Double.valueOf(item.getTotalValue().doubleValue()));
                        }
                        comboDao.updatePriceList(product.getUniqueId(), product);
                    } else {
                        var oldProduct = productDao.findById(product.getUniqueId());
                        if (FormatUtils.isNull(oldProduct) == false) {
                            var item = new SaleItem2();
                            item.loadFromProduct(oldProduct);
                            item.applyPricing(product);
                            product.setPriceListId(list.getId());
                            product.setHasComponentsTotal(item.hasComponentsTotal());
                            product.setTotalValue(Double.valueOf(item.getTotalValue().doubleValue()));
                        }
                        productDao.replacePriceList(product.getUniqueId(), product);
                    }
                    searchIndexDao.replacePriceList(product.getUniqueId(), product);
                });
            }
            // Saved only after any hour periods were added, so the stored list includes them.
            priceListDao.save(list);
        });
    }

    public void syncProductBarcodes() throws Exception {
        var barcodeDao = new ProductBarcodeDao();
        fetchAllPages("product-barcode", (page, entry) -> {
            ProductReference ref = parse(entry, ProductReference.class);
            barcodeDao.save(ref);
        });
    }

    public void syncApps() throws Exception {
        var appDao = new AppDao();
        fetchAllPages("apps", (page, entry) -> {
            appDao.save(parse(entry, Application.class));
        });
    }

    public void syncAccountPlans() throws Exception {
        var finalBalanceDao = new AccountPlanRepository();
        fetchAllPages("account-plan", (page, entry) -> {
            finalBalanceDao.save(parse(entry, core.category.Category.class));
        });
    }

    public void syncPaymentMethods() throws Exception {
        var paymentDao = new PaymentMethodDao();
        fetchAllPages("payment-method", (page, entry) -> {
            paymentDao.save(parse(entry, PaymentMethod.class));
        });
    }

    /**
     * Stock balances are fetched in full only at version 70 with stock restriction active. The
     * restriction setting then decides whether each balance goes directly to the balance store or
     * through ProductService.
     */
    public void syncProductStockBalance() throws Exception {
        var prev = updatedAt;
        if (terminal.getVersionCode() == 70 && terminal.getGeneralOptions().isStockRestrictionActive()) {
            updatedAt = "0";
        }
        var finalBalanceDao = new ProductStockBalanceDao();
        var productService = new ProductService();
        fetchAllPages("product-stock-balance", (page, entry) -> {
            var balance = parse(entry, ProductStock.class);
            if (terminal.getGeneralSetting().getSetting().isStockRestrictionActive() == false) {
                finalBalanceDao.save(balance);
            } else {
                productService.saveItem(balance);
            }
        });
        updatedAt = prev;
    }

    /**
     * Terminals below version 61 use a cutoff of "1" for promotions, and the previous cutoff is
     * restored afterwards.
     */
    public void syncPromotions() throws Exception {
        var prev = updatedAt;
        if (terminal.getVersionCode() < 61) {
            updatedAt = "1";
        }
        var promotionDao = new PromotionDao();
        fetchAllPages("promotion", (page, entry) -> {
            promotionDao.save(parse(entry, Promotion.class));
        });
        updatedAt = prev;
    }

    public void syncLabels() throws Exception {
        var labelDao = new LabelDao();
        fetchAllPages("label", (page, entry) -> {
            labelDao.save(parse(entry, Label.class));
        });
    }

    public void syncCompanies() throws Exception {
        var companyDao = new CompanyRepository();
        fetchAllPages("companies/all", (page, entry) -> {
            companyDao.save(parse(entry, Record.class));
        });
    }

    public void syncDeliveryStatus() throws Exception {
        var deliveryStatusDao = new DeliveryStatusDao();
        fetchAllPages("delivery-status", (page, entry) -> {
            deliveryStatusDao.save(parse(entry, DeliveryStatus.class));
        });
    }

    /**
     * Sends one API call and returns the parsed body only for status 200 with a non-empty
     * response. A 404 becomes NotFoundException; every other outcome becomes a SyncException
     * carrying the status and the raw response.
     */
    private JSONObject request(String endpoint, String method, JsonObject body) throws IOException, SyncException, NotFoundException {
        var socket = ApiClient.openConnection(endpoint, method);
        if (body != null) {
            var os = socket.getOutputStream();
            os.write(body.toString().getBytes(StandardCharsets.UTF_8));
            os.flush();
            os.close();
        }
        var status = socket.getResponseCode();
        // Only the first response of a run stamps syncDate. A missing Date header yields 0, so the
        // local clock is used instead. For example, 1,234,567,000 ms is stored as "1234567".
        if (syncDate == null) {
            var timeStamp = socket.getHeaderFieldDate("Date", 0);
            if (timeStamp < 1) {
                timeStamp = System.currentTimeMillis();
            }
            syncDate = String.valueOf(timeStamp / 1000);
        }
        String response = null;
        // HttpURLConnection throws IOException on error statuses, so the body is then read from
        // the error stream and logged. Any failure while doing that leaves response null.
        try {
            response = ApiClient.readStream(socket.getInputStream());
        } catch (IOException e1) {
            try {
                response = ApiClient.readStream(socket.getErrorStream());
                reportError(endpoint, method, status, response);
            } catch (Exception e2) {
            }
        }
        if (status == 404) {
            throw new NotFoundException(response);
        } else if (status == 409 && response != null) {
            var json = FormatUtils.parseOrgJsonObject(response);
            if (FormatUtils.isNull(json) == false && FormatUtils.isNull(terminal) == false && FormatUtils.isEmptyText(json.optString("message")) == false && "old authorization".equals(json.optString("message"))) {
                var appId = terminal.getGeneralSetting().getBasicInfo().getAppId();
                throw new SyncException(status, "O SERVIDOR \"" + appId + "\" foi excluído. No ERP, acesse a aba de \"Excluídos\" na página de Aplicativos para restaurá-lo.");
            }
        }
        if (status == 200 && response != null && response.isEmpty() == false) {
            return new JSONObject(response);
        }
        throw new SyncException(status, response);
    }

    /**
     * Fetches one unpaged endpoint and hands its data object to the callback.
     */
    private void fetchObject(String endpoint, Callback<JSONObject> callback) throws Exception {
        var jsonResponse = fetchJson(endpoint);
        var data = jsonResponse.getJSONObject("data");
        callback.accept(data);
    }

    /**
     * Fetches one page, passes every entry to the callback together with the full response, then
     * copies the meta counters into the shared step. It returns true while the page is not the
     * last one.
     */
    private boolean fetchPage(String endpoint, int page, PageCallback<JSONObject> callback) throws Exception {
        // The query looks like "product?page=3&updated_at=0".
        var jsonResponse = fetchJson(String.format("%s?page=%s&updated_at=%s", endpoint, page, updatedAt));
        // A body flagged as an error is treated like a missing endpoint, so the optional steps in
        // syncAll skip it.
        if (jsonResponse.optBoolean("error")) {
            throw new NotFoundException(endpoint);
        }
        var data = jsonResponse.getJSONArray("data");
        var total = data.length();
        if (total > 0) {
            for (var i = 0; i < total; i++) {
                var object = data.getJSONObject(i);
                // A side-loaded included array is attached to every entry, so the deserializers
                // can resolve references.
                if (jsonResponse.has("included") && jsonResponse.isNull("included") == false) {
                    object.put("included", jsonResponse.getJSONArray("included"));
                }
                callback.accept(jsonResponse, object);
            }
        }
        // Missing meta counts as zero for every counter. A last_page of zero then ends
        // fetchAllPages after its first round.
        var metaInfo = jsonResponse.optJSONObject("meta", new JSONObject());
        state.setCurrentPage(metaInfo.optInt("current_page"));
        state.setTo(metaInfo.optInt("to"));
        state.setPerPage(metaInfo.optInt("per_page"));
        state.setLastPage(metaInfo.optInt("last_page"));
        state.setTotal(metaInfo.optInt("total"));
        return metaInfo.optInt("current_page") != metaInfo.optInt("last_page");
    }

    /**
     * Retries every failure except NotFoundException, sleeping 300 ms after each failed attempt.
     * With requestRetries at 2 there are three attempts, and the third failure is rethrown.
     */
    private JSONObject fetchJson(String endpoint) throws IOException, SyncException, NotFoundException {
        for (var i = 0;; i++) {
            try {
                return request(endpoint, "GET", null);
            } catch (NotFoundException ex) {
                throw ex;
            } catch (Exception e1) {
                LOG.error(e1.getMessage(), e1);
                FormatUtils.sleepMillis(300);
                if (i == AppConfig.requestRetries) {
                    throw e1;
                }
            }
        }
    }

    // The first round loads page 1 alone to learn the page count; later rounds fetch pages in parallel.
    private void fetchAllPages(String endpoint, PageCallback<JSONObject> callback) throws Exception {
        // Starts at 1 so that the first round fetches page 1 only. The real count is then read
        // from the meta written by that page.
        var pages = 1;
        for (int page = 0, maxThreads = 1;;) {
            // A new pool is created and shut down for each round.
            var executor = Executors.newFixedThreadPool(maxThreads);
            var tasks = new ArrayList<Callable<Integer>>();
            for (var i = 0; i < maxThreads; i++) {
                if (++page > pages) {
                    break;
                }
                final var currentPage = page;
                tasks.add(() -> {
                    fetchPage(endpoint, currentPage, callback);
                    return currentPage;
                });
            }
            // invokeAll waits for every task in the round. get rethrows a callback failure wrapped
            // in ExecutionException, which stops all remaining rounds.
            for (var task : executor.invokeAll(tasks)) {
                LOG.info("Synchronizing [{}/{}]", endpoint, task.get());
            }
            executor.shutdown();
            // Example: with last_page 5 and syncThreads 2, the rounds fetch page 1, then pages 2
            // and 3, then pages 4 and 5, after which page equals pages and the loop ends.
            pages = state.getLastPage();
            maxThreads = AppConfig.syncThreads;
            if (page >= pages) {
                break;
            }
        }
    }

    /**
     * Serializes the entry to text and deserializes it with the adapter registered for the class.
     */
    private <A> A parse(Object result, Class<A> clazz) {
        A object = gson.fromJson(result.toString(), clazz);
        return object;
    }

    /**
     * Saves a log record holding the endpoint, the method, a null third parameter, the status and
     * the error body.
     */
    private void reportError(String endpoint, String method, int status, String response) {
        List params = new ArrayList<>();
        params.add(endpoint);
        params.add(method);
        params.add(null);
        var message = new TransferRecord("API", params, String.valueOf(status), response).stamp();
        new LogDao().save(message);
    }

}
