/*
 * Builds the application's routing table: registerAll fills a static map from route name to Route,
 * recording for each route its handler class, accepted HTTP methods, optional prefix, middleware
 * names and a request-logging flag. Routes added inside withPrefix("private", ...) take their
 * prefix from the shared static currentPrefix, which addRoute and addRouteWithAuth read at call
 * time, and routes added after that block see null again. Every registration passes through
 * putRoute, which keys the map by name alone, so the prefix is stored inside the Route but does
 * not separate keys. getRoutes returns a map only after registerAll has run.
 */
package config;

import core.api.controller.CustomerServiceHandler;
import core.api.controller.CustomerServiceWaveController;
import core.api.controller.SaleReconciliationController;
import core.api.controller.DeliveryController;
import core.api.controller.IntegrationController;
import core.api.controller.IntegrationController2;
import core.api.controller.ReturnController;
import core.api.controller.DocumentHandler;
import core.api.controller.PosStatusController;
import core.api.controller.IncomeController;
import core.api.controller.PaymentController;
import core.api.controller.SatInvoiceController;
import core.api.controller.FiscalStatusController;
import core.api.controller.InvoiceReportController;
import core.api.controller.FiscalConfigController;
import core.api.controller.SefazStatusController;
import core.api.controller.QueueReportController;
import core.api.controller.KdsListController;
import core.api.controller.KdsOrderController;
import core.api.controller.KdsItemController;
import core.api.controller.KdsSessionController;
import core.api.controller.TypeListController;
import core.api.controller.LabelController;
import core.api.controller.LogController;
import core.api.controller.LoginController;
import core.api.controller.ProductStockBalanceController;
import core.api.controller.PromotionController;
import core.api.controller.JobsController;
import core.api.controller.RemoteAccessController;
import core.api.controller.ReprintController;
import core.api.controller.SaleRequestService;
import core.api.controller.SaleAbandonController;
import core.api.controller.SaleQueryController;
import core.api.controller.SaleController;
import core.api.controller.SaleInvoiceController;
import core.api.controller.SaleOnlineController;
import core.api.controller.ReceiveSaleController;
import core.api.controller.SaleInvoiceMailController;
import core.api.controller.TefCancelController;
import core.api.controller.SatOptionsController;
import core.api.controller.SatController;
import core.api.controller.SatFiscalController;
import core.api.controller.CustomerSaleController;
import core.api.controller.SyncController;
import core.api.controller.SyncPartialController;
import core.api.controller.SyncStatusController;
import core.api.controller.TableController;
import core.api.controller.TableLinkController;
import core.api.controller.TefConfigController;
import core.api.controller.TefPaymentController;
import core.api.controller.TestController;
import core.api.controller.LogisticIntegrationController;
import core.api.controller.TorsarioConfigController;
import core.api.controller.TorsarioController;
import core.api.controller.SessionNumberController;
import core.api.controller.PosStatusController2;
import core.api.controller.PosOpeningController;
import core.api.controller.CashCloseController;
import core.api.controller.SaleListController;
import core.api.controller.PickChangeController;
import core.api.controller.PingController;
import core.api.controller.PinpadController;
import core.api.controller.SettingsController;
import core.api.controller.PointOfSalesController;
import core.api.controller.ManufacturerController;
import core.api.controller.ReceiptItemController;
import core.api.controller.MovementController;
import core.api.controller.PrintConfigController;
import core.api.controller.ReportController;
import core.api.controller.CommunicationTypeController;
import core.api.controller.PrintPointController;
import core.api.controller.PrinterDiscoveryController;
import core.api.controller.PrinterController;
import core.api.controller.PrintLogController;
import core.api.controller.PrinterShowController;
import core.api.controller.ComboSyncController;
import core.api.controller.CustomerServiceStoreController;
import core.api.controller.TransferTableHandler;
import core.api.controller.TableLinkHandler;
import core.api.controller.PaymentSettingsHandler;
import core.api.controller.ApplicationConnectHandler;
import core.api.controller.UserListHandler;
import core.api.controller.WindowsServiceHandler;
import core.api.controller.BalanceConfigHandler;
import core.api.controller.BalanceWeightHandler;
import core.api.controller.BalanceDiscoveryHandler;
import core.api.controller.BalanceListHandler;
import core.api.controller.BarcodeReaderHandler;
import core.api.controller.DocumentController;
import core.api.controller.CategoryFilterHandler;
import core.api.controller.CertificateUpdateHandler;
import core.api.controller.SaleHandler;
import core.api.controller.ClosingConfigHandler;
import core.api.controller.PosStatusHandler;
import core.api.controller.ComboHandler;
import core.api.controller.PaginatedIndexController;
import core.api.controller.ConsignedController;
import core.api.controller.CouponController;
import core.api.controller.FilterListController;
import core.api.controller.CustomerController;
import core.api.controller.CustomerCreditController;
import core.api.controller.AttendancePasswordController;
import core.api.controller.ListingController;
import core.api.controller.ProductFilterHandler;
import core.api.controller.ConfigurationController;
import core.api.controller.ClientVersionController;
import core.api.controller.ServerSessionHandler;
import core.service2.CustomerServiceController;
import core.enums.HttpMethod;
import core.model2.Route;
import functional.RouteBlock;

import java.util.HashMap;
import java.util.Map;

import static core.enums.HttpMethod.DELETE;
import static core.enums.HttpMethod.GET;
import static core.enums.HttpMethod.POST;
import static core.enums.HttpMethod.PUT;
import static core.enums.HttpMethod.SHOW;

public class RouteRegistry {

    /**
     * Null until registerAll runs, then replaced by a new map on every call, so references taken
     * earlier from getRoutes keep the old table.
     */
    private static Map<String, Route> routes;

    /**
     * Non-null only while a withPrefix block runs; the add methods copy it into each Route they
     * create.
     */
    private static String currentPrefix; // usado internamente para estilo "withPrefix(...)"

    // ====================================================================
    // API pública
    // ====================================================================

    public static Map<String, Route> getRoutes() {
        // Returns the live map itself, so callers see, and can change, the registry.
        return routes;
    }

    /**
     * Registra todas as rotas da aplicação.
     */
    public static void registerAll() {
        // A fresh HashMap on each call, so routes from an earlier registration are never merged
        // in.
        routes = new HashMap<>();

        // ================================================================
        // ROTAS PRIVADAS (prefixo "private")
        // ================================================================
        withPrefix("private", () -> {
            // Inside this block each addRoute call gets the prefix "private", an empty middleware
            // array and logRequest false. Only the listed methods are recorded; for example "pos"
            // accepts GET and POST but not PUT.
            addRoute("pos", PosOpeningController.class, GET, POST);
            // pos-close also accepts PUT. Its handler is PosStatusHandler, a different class from
            // the PosStatusController used by dynamic-closing.
            addRoute("pos-close", PosStatusHandler.class, GET, POST, PUT);
            addRoute("pick-change", PickChangeController.class, GET, POST);
            addRoute("customer-credit", CustomerCreditController.class, GET, POST);

            // The only private route with logRequest true that doesn't go through putRoute
            // directly; the boolean reaches the Route unchanged.
            addRouteWithAuth("sale", SaleController.class, true, GET, POST, PUT, DELETE);
            // Names containing slashes are plain map keys, so "sale/invoice" is an entry separate
            // from "sale", with its own controller and methods.
            addRoute("sale/invoice", SaleInvoiceController.class, GET, DELETE);
            addRoute("reprint", ReprintController.class, GET);
            addRoute("sale/number", SessionNumberController.class, POST, PUT);
            addRoute("sync", SyncPartialController.class, POST);

            addRoute("jobs", JobsController.class, GET);
            addRoute("job/list", QueueReportController.class, GET);
            addRoute("print-point/log", ReportController.class, GET);
            addRoute("print-config", PrintConfigController.class, GET, PUT);

            addRoute("dynamic-closing", PosStatusController.class, GET, POST, PUT);
            addRoute("closing-config", ClosingConfigHandler.class, GET, PUT);
            // The key "balance-config" is distinct from the root "balance" and from the discovery
            // keys; each maps to its own handler.
            addRoute("balance-config", BalanceConfigHandler.class, GET, PUT);
            // open-drawer accepts POST only; no other method is recorded in its Route.
            addRoute("open-drawer", PosStatusController2.class, POST);

            addRoute("customer", CustomerController.class, GET, POST, PUT);
            addRoute("customer-category", FilterListController.class, GET);
            addRoute("consumption", CouponController.class, GET, POST);
            addRoute("sale/receive", ReceiveSaleController.class, POST);
            addRoute("city", ProductFilterHandler.class, GET);
            addRoute("sale-consumption", SaleQueryController.class, GET, DELETE);
            addRoute("sync-tap", SyncStatusController.class, POST);
            // table and table/link further down are separate keys, and table accepts only GET and
            // PUT.
            addRoute("table", TableController.class, GET, PUT);

            // The customer-service keys are separate entries, each pointing to a different
            // controller, so renaming one doesn't affect the others.
            addRoute("customer-service", CustomerServiceHandler.class, GET, POST, PUT, DELETE);
            addRoute("customer-service/request", SaleRequestService.class, POST, DELETE);
            addRoute("customer-service/transfer", CustomerServiceStoreController.class, POST);
            addRoute("customer-service/transfer-request", TableLinkHandler.class, POST);
            addRoute("customer-service/transfer-item", TransferTableHandler.class, POST);

            // SHOW is a value of the project's HttpMethod enum and is passed through like the
            // other methods.
            addRoute("search-index", CustomerSaleController.class, GET, SHOW);
            addRoute("product", ComboSyncController.class, GET);

            addRoute("combo", ComboHandler.class, GET);
            addRoute("category", CategoryFilterHandler.class, GET);

            // seller, log and search-index list SHOW alongside GET, so both values are registered
            // on the same key.
            addRoute("seller", UserListHandler.class, GET, SHOW);
            addRoute("login", LoginController.class, POST);
            addRoute("customer-service/close", SaleHandler.class, GET, POST, PUT);
            addRoute("log", LogController.class, GET, SHOW, POST);
            addRoute("invoice-settings", FiscalConfigController.class, GET);

            addRoute("print-point", PrintPointController.class, GET, POST, PUT);
            addRoute("delivery-integration", IntegrationController.class, GET, PUT);
            addRoute("customer-service/auth", AttendancePasswordController.class, POST);
            addRoute("customer-service/wave", CustomerServiceWaveController.class, GET, POST, PUT);
            addRoute("table/link", TableLinkController.class, PUT, DELETE);
            addRoute("sale-tef", TefCancelController.class, DELETE);
            addRoute("kds", KdsOrderController.class, GET, SHOW, PUT);
            // delivery lists SHOW but not GET.
            addRoute("delivery", DeliveryController.class, SHOW, POST, PUT);
            addRoute("kds/control", KdsListController.class, GET);
            addRoute("kds-status", KdsSessionController.class, SHOW, POST, PUT);
            addRoute("kds/product", KdsItemController.class, PUT);
            addRoute("price-list", MovementController.class, GET);
            addRoute("product-barcode", PrinterShowController.class, SHOW);
            addRoute("devolution", ReturnController.class, GET, POST);
            addRoute("sale-online", SaleOnlineController.class, GET, SHOW);
            addRoute("print-point-config", CommunicationTypeController.class, GET);
            addRoute("printer-discovery", PrinterDiscoveryController.class, GET, POST);
            // balance-discovery here and balance-discovery-execute at the root are separate keys
            // with different controllers and different prefixes.
            addRoute("balance-discovery", BalanceDiscoveryHandler.class, GET, POST);
            // pos-config accepts GET, SHOW and PUT, with no POST.
            addRoute("pos-config", PointOfSalesController.class, GET, SHOW, PUT);

            addRoute("account-plan", ListingController.class, GET);
            addRoute("logistic-integration", LogisticIntegrationController.class, SHOW);
            addRoute("invoice-complement", SatInvoiceController.class, GET, POST, DELETE);
            addRoute("invoice/report", InvoiceReportController.class, GET);
            addRoute("invoice/config", FiscalStatusController.class, GET);
            addRoute("delivery-conciliation", SaleReconciliationController.class, PUT);
            addRoute("status-sefaz", SefazStatusController.class, GET);
            addRoute("abandon-sales", SaleAbandonController.class, POST);
            addRoute("payment-method", SaleListController.class, GET);
            addRoute("sat", SatController.class, GET, POST, PUT);
            addRoute("sat-config", SatOptionsController.class, GET);
            addRoute("app", ClientVersionController.class, GET);
            addRoute("product-stock-balance", ProductStockBalanceController.class, GET);
            addRoute("order-sheet-check", CashCloseController.class, GET, POST);

            // Com middleware extra (ex.: "tef")
            putRoute("pos-tef", "private", TefPaymentController.class,
                    new HttpMethod[]{POST, DELETE},
                    new String[]{"tef"},
                    true   // logRequest
            );

            // The pos-tef registration just above is the only private route with middleware. It
            // names its prefix literally, and that prefix equals currentPrefix at this point.
            addRoute("turnstile", PaymentSettingsHandler.class, GET, POST, PUT, DELETE);
            addRoute("promotion", PromotionController.class, GET, SHOW);

            addRoute("sale/send/invoice", SaleInvoiceMailController.class, SHOW);

            addRoute("income", IncomeController.class, GET, POST);
            addRoute("label", LabelController.class, GET, POST, PUT, DELETE);
            addRoute("label-config", TypeListController.class, GET);
            addRoute("billing-docs", DocumentController.class, SHOW);
            // price-checker, torsario and stock-supply record all five method values used in this
            // file.
            addRoute("price-checker", ReceiptItemController.class, GET, SHOW, POST, PUT, DELETE);
            addRoute("price-checker-config", ManufacturerController.class, GET);
            addRoute("torsario", TorsarioController.class, GET, SHOW, POST, PUT, DELETE);
            addRoute("torsario-config", TorsarioConfigController.class, GET);
            addRoute("consigned-orders", ConsignedController.class, GET, PUT);

            addRoute("docs", DocumentHandler.class, SHOW);
            // integration and integration-tef are different keys; integration-tef uses
            // PaymentController, not the TefPaymentController registered for pos-tef.
            addRoute("integration", IntegrationController2.class, SHOW, POST, DELETE);
            addRoute("company", PaginatedIndexController.class, GET);
            // CustomerServiceController comes from core.service2 rather than the controller
            // package, but it is registered the same way.
            addRoute("queues", CustomerServiceController.class, GET);
            addRoute("integration-tef", PaymentController.class, POST, DELETE);

            addRoute("certificates/upload", CertificateUpdateHandler.class, POST);
            addRoute("pix-config", SettingsController.class, GET, PUT);
            addRoute("delivery-config", ConfigurationController.class, GET, PUT);
            // Last route in the private block; anything added after the closing brace gets a null
            // prefix because withPrefix resets it.
            addRoute("stock-supply", SyncController.class, GET, SHOW, POST, PUT, DELETE);
        });

        // ================================================================
        // ROTAS "RAIZ" (sem prefixo)
        // ================================================================

        addRoute("test", TestController.class, GET);
        // Like "test" above, root routes get a null prefix, no middleware and logRequest false,
        // because currentPrefix is null again.
        addRoute("ping", PingController.class, GET);

        // rota sem prefixo, com middleware "tef"
        putRoute("tef", null, TefPaymentController.class,
                new HttpMethod[]{POST, DELETE},
                new String[]{"tef"},
                true
        );

        // The "tef" registration just above reuses TefPaymentController with the "tef" middleware
        // and logRequest true under a null prefix, while "tef/config" is an ordinary root route.
        addRoute("tef/config", TefConfigController.class, GET, POST, DELETE);

        // rota sem prefixo, com middleware "tef"
        putRoute("pinpad", null, PinpadController.class,
                new HttpMethod[]{SHOW},
                new String[]{"tef"},
                true
        );

        // The "pinpad" registration above is the last root route with middleware; "balance"
        // accepts POST only.
        addRoute("balance", BalanceWeightHandler.class, POST);
        addRoute("update", ApplicationConnectHandler.class, POST);

        addRoute("execute-print", PrintLogController.class, POST, PUT);
        // execute-print and execute-sat are root keys, outside the private prefix.
        addRoute("execute-sat", SatFiscalController.class, POST, PUT, DELETE);
        addRoute("barcode-reader", BarcodeReaderHandler.class, GET, PUT, DELETE);

        // Three methods on the root key "auth", which is distinct from the private
        // "customer-service/auth".
        addRoute("auth", ServerSessionHandler.class,
                GET, POST, DELETE);

        // The root counterparts of the private discovery keys, each with its own controller.
        addRoute("printer-discovery-execute", PrinterController.class, GET, POST);
        addRoute("balance-discovery-execute", BalanceListHandler.class, GET, POST);
        addRoute("remote-access", RemoteAccessController.class, POST);
        // Last root route; registerAll ends here with the map fully built.
        addRoute("view", WindowsServiceHandler.class, GET, POST);
    }

    // ====================================================================
    // Infra-estrutura para prefixo "private" etc.
    // ====================================================================

    /**
     * Método utilitário: define o prefixo atual, executa o bloco e limpa o prefixo
     * em seguida.
     */
    private static void withPrefix(String prefix, RouteBlock block) {
        // Set before the block runs so that every add call inside it reads this value.
        currentPrefix = prefix;
        // Runs the registrations synchronously, so the prefix applies only to calls made during
        // this call.
        block.accept();
        // Reset so that registrations after the block are not filed under this prefix.
        currentPrefix = null;
    }

    /**
     * Registra a rota sob o prefixo atual, sem middlewares.
     */
    public static void addRoute(String name, Class<?> controller, HttpMethod... methods) {
        // usa sempre o currentPrefix (pode ser null)
        addRouteWithPrefix(name, currentPrefix, controller, methods, new String[]{});
    }

    /**
     * Registra a rota sob o prefixo atual, sem middlewares, com a flag informada.
     */
    public static void addRouteWithAuth(String name, Class<?> controller, boolean logRequest, HttpMethod... methods) {
        // Reads currentPrefix at call time, so a call from outside withPrefix gives a null prefix;
        // the boolean becomes the Route's logRequest value.
        putRoute(name, currentPrefix, controller, methods, new String[]{}, logRequest);
    }

    /**
     * Cria e registra rota com prefixo opcional e middlewares.
     */
    private static void addRouteWithPrefix(String name, String prefix, Class<?> controller, HttpMethod[] methods, String[] middlewares) {
        // Fixes logRequest to false; addRoute reaches putRoute through here with an empty
        // middleware array.
        putRoute(name, prefix, controller, methods, middlewares, /*logRequest=*/ false);
    }

    /**
     * The single point that builds a Route and stores it under its name alone. A second
     * registration with the same name, even under a different prefix, silently replaces the first.
     */
    private static void putRoute(String name,
                                 String prefix,
                                 Class<?> controller,
                                 HttpMethod[] methods,
                                 String[] middlewares,
                                 boolean logRequest) {
        Route route = new Route(name, prefix, controller, methods, middlewares, logRequest);
        routes.put(name, route);
    }
}
