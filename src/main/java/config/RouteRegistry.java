package config;

import core.api.controller.CustomerServiceMainController;
import core.api.controller.CustomerServiceWaveController;
import core.api.controller.DeliveryConciliationController;
import core.api.controller.DeliveryController;
import core.api.controller.DeliveryIntegrationController;
import core.api.controller.DevolutionController;
import core.api.controller.DocsController;
import core.api.controller.DynamicClosingController;
import core.api.controller.IncomeController;
import core.api.controller.IntegrationController;
import core.api.controller.IntegrationTefController;
import core.api.controller.InvoiceComplementController;
import core.api.controller.InvoiceConfigController;
import core.api.controller.InvoiceReportController;
import core.api.controller.InvoiceSettingsController;
import core.api.controller.SefazStatusController;
import core.api.controller.JobListController;
import core.api.controller.KdsControlController;
import core.api.controller.KdsController;
import core.api.controller.KdsProductController;
import core.api.controller.KdsStatusController;
import core.api.controller.LabelConfigController;
import core.api.controller.LabelController;
import core.api.controller.LogController;
import core.api.controller.LoginController;
import core.api.controller.ProductStockBalanceController;
import core.api.controller.PromotionController;
import core.api.controller.JobsController;
import core.api.controller.RemoteAccessController;
import core.api.controller.ReprintController;
import core.api.controller.CustomerServiceRequestController;
import core.api.controller.AbandonSalesController;
import core.api.controller.SaleConsumptionController;
import core.api.controller.SaleController;
import core.api.controller.SaleInvoiceController;
import core.api.controller.SaleOnlineController;
import core.api.controller.SaleReceiveController;
import core.api.controller.SaleSendInvoiceController;
import core.api.controller.SaleTefController;
import core.api.controller.SatConfigController;
import core.api.controller.SatController;
import core.api.controller.SatExecuteController;
import core.api.controller.SearchIndexController;
import core.api.controller.StockSupplyController;
import core.api.controller.SyncController;
import core.api.controller.SyncTapController;
import core.api.controller.TableController;
import core.api.controller.TableLinkController;
import core.api.controller.TefConfigController;
import core.api.controller.TefController;
import core.api.controller.TestController;
import core.api.controller.LogisticIntegrationController;
import core.api.controller.TorsarioConfigController;
import core.api.controller.TorsarioController;
import core.api.controller.SaleNumberController;
import core.api.controller.OpenDrawerController;
import core.api.controller.PosController;
import core.api.controller.OrderSheetCheckController;
import core.api.controller.PaymentMethodController;
import core.api.controller.PickChangeController;
import core.api.controller.PingController;
import core.api.controller.PinpadController;
import core.api.controller.PixConfigController;
import core.api.controller.PosConfigController;
import core.api.controller.PosTefController;
import core.api.controller.DallaBexConfigController;
import core.api.controller.DallaBexController;
import core.api.controller.PriceListController;
import core.api.controller.PrintConfigController;
import core.api.controller.PrintPointLogController;
import core.api.controller.PrintPointConfigController;
import core.api.controller.PrintPointController;
import core.api.controller.PrinterDiscoveryController;
import core.api.controller.PrinterDiscoveryExecuteController;
import core.api.controller.PrintExecuteController;
import core.api.controller.ProductBarcodeController;
import core.api.controller.ProductController;
import core.api.controller.CustomerServiceTransferController;
import core.api.controller.CustomerServiceTransferItemController;
import core.api.controller.CustomerServiceTransferRequestController;
import core.api.controller.TurnstileController;
import core.api.controller.UpdateController;
import core.api.controller.SellerController;
import core.api.controller.ViewController;
import core.api.controller.BalanceConfigController;
import core.api.controller.BalanceController;
import core.api.controller.BalanceDiscoveryController;
import core.api.controller.BalanceDiscoveryExecuteController;
import core.api.controller.BarcodeReaderController;
import core.api.controller.BillingDocsController;
import core.api.controller.CategoryController;
import core.api.controller.CertificateUploadController;
import core.api.controller.CustomerServiceCloseController;
import core.api.controller.ClosingConfigController;
import core.api.controller.PosCloseController;
import core.api.controller.ComboController;
import core.api.controller.CompanyController;
import core.api.controller.ConsignedOrdersController;
import core.api.controller.ConsumptionController;
import core.api.controller.CustomerCategoryController;
import core.api.controller.CustomerController;
import core.api.controller.CustomerCreditController;
import core.api.controller.CustomerServiceAuthController;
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

    private static Map<String, Route> routes;

    private static String currentPrefix; // usado internamente para estilo "withPrefix(...)"

    // ====================================================================
    // API pública
    // ====================================================================

    public static Map<String, Route> getRoutes() {
        return routes;
    }

    /**
     * Registra todas as rotas da aplicação.
     */
    public static void registerAll() {
        routes = new HashMap<>();

        // ================================================================
        // ROTAS PRIVADAS (prefixo "private")
        // ================================================================
        withPrefix("private", () -> {
            addRoute("pos", PosController.class, GET, POST);
            addRoute("pos-close", PosCloseController.class, GET, POST, PUT);
            addRoute("pick-change", PickChangeController.class, GET, POST);
            addRoute("customer-credit", CustomerCreditController.class, GET, POST);

            addRouteWithAuth("sale", SaleController.class, true, GET, POST, PUT, DELETE);
            addRoute("sale/invoice", SaleInvoiceController.class, GET, DELETE);
            addRoute("reprint", ReprintController.class, GET);
            addRoute("sale/number", SaleNumberController.class, POST, PUT);
            addRoute("sync", SyncController.class, POST);

            addRoute("jobs", JobsController.class, GET);
            addRoute("job/list", JobListController.class, GET);
            addRoute("print-point/log", PrintPointLogController.class, GET);
            addRoute("print-config", PrintConfigController.class, GET, PUT);

            addRoute("dynamic-closing", DynamicClosingController.class, GET, POST, PUT);
            addRoute("closing-config", ClosingConfigController.class, GET, PUT);
            addRoute("balance-config", BalanceConfigController.class, GET, PUT);
            addRoute("open-drawer", OpenDrawerController.class, POST);

            addRoute("customer", CustomerController.class, GET, POST, PUT);
            addRoute("customer-category", CustomerCategoryController.class, GET);
            addRoute("consumption", ConsumptionController.class, GET, POST);
            addRoute("sale/receive", SaleReceiveController.class, POST);
            addRoute("city", ProductFilterHandler.class, GET);
            addRoute("sale-consumption", SaleConsumptionController.class, GET, DELETE);
            addRoute("sync-tap", SyncTapController.class, POST);
            addRoute("table", TableController.class, GET, PUT);

            addRoute("customer-service", CustomerServiceMainController.class, GET, POST, PUT, DELETE);
            addRoute("customer-service/request", CustomerServiceRequestController.class, POST, DELETE);
            addRoute("customer-service/transfer", CustomerServiceTransferController.class, POST);
            addRoute("customer-service/transfer-request", CustomerServiceTransferRequestController.class, POST);
            addRoute("customer-service/transfer-item", CustomerServiceTransferItemController.class, POST);

            addRoute("search-index", SearchIndexController.class, GET, SHOW);
            addRoute("product", ProductController.class, GET);

            addRoute("combo", ComboController.class, GET);
            addRoute("category", CategoryController.class, GET);

            addRoute("seller", SellerController.class, GET, SHOW);
            addRoute("login", LoginController.class, POST);
            addRoute("customer-service/close", CustomerServiceCloseController.class, GET, POST, PUT);
            addRoute("log", LogController.class, GET, SHOW, POST);
            addRoute("invoice-settings", InvoiceSettingsController.class, GET);

            addRoute("print-point", PrintPointController.class, GET, POST, PUT);
            addRoute("delivery-integration", DeliveryIntegrationController.class, GET, PUT);
            addRoute("customer-service/auth", CustomerServiceAuthController.class, POST);
            addRoute("customer-service/wave", CustomerServiceWaveController.class, GET, POST, PUT);
            addRoute("table/link", TableLinkController.class, PUT, DELETE);
            addRoute("sale-tef", SaleTefController.class, DELETE);
            addRoute("kds", KdsController.class, GET, SHOW, PUT);
            addRoute("delivery", DeliveryController.class, SHOW, POST, PUT);
            addRoute("kds/control", KdsControlController.class, GET);
            addRoute("kds-status", KdsStatusController.class, SHOW, POST, PUT);
            addRoute("kds/product", KdsProductController.class, PUT);
            addRoute("price-list", PriceListController.class, GET);
            addRoute("product-barcode", ProductBarcodeController.class, SHOW);
            addRoute("devolution", DevolutionController.class, GET, POST);
            addRoute("sale-online", SaleOnlineController.class, GET, SHOW);
            addRoute("print-point-config", PrintPointConfigController.class, GET);
            addRoute("printer-discovery", PrinterDiscoveryController.class, GET, POST);
            addRoute("balance-discovery", BalanceDiscoveryController.class, GET, POST);
            addRoute("pos-config", PosConfigController.class, GET, SHOW, PUT);

            addRoute("account-plan", ListingController.class, GET);
            addRoute("logistic-integration", LogisticIntegrationController.class, SHOW);
            addRoute("invoice-complement", InvoiceComplementController.class, GET, POST, DELETE);
            addRoute("invoice/report", InvoiceReportController.class, GET);
            addRoute("invoice/config", InvoiceConfigController.class, GET);
            addRoute("delivery-conciliation", DeliveryConciliationController.class, PUT);
            addRoute("status-sefaz", SefazStatusController.class, GET);
            addRoute("abandon-sales", AbandonSalesController.class, POST);
            addRoute("payment-method", PaymentMethodController.class, GET);
            addRoute("sat", SatController.class, GET, POST, PUT);
            addRoute("sat-config", SatConfigController.class, GET);
            addRoute("app", ClientVersionController.class, GET);
            addRoute("product-stock-balance", ProductStockBalanceController.class, GET);
            addRoute("order-sheet-check", OrderSheetCheckController.class, GET, POST);

            // Com middleware extra (ex.: "tef")
            putRoute("pos-tef", "private", PosTefController.class,
                    new HttpMethod[]{POST, DELETE},
                    new String[]{"tef"},
                    true   // logRequest
            );

            addRoute("turnstile", TurnstileController.class, GET, POST, PUT, DELETE);
            addRoute("promotion", PromotionController.class, GET, SHOW);

            addRoute("sale/send/invoice", SaleSendInvoiceController.class, SHOW);

            addRoute("income", IncomeController.class, GET, POST);
            addRoute("label", LabelController.class, GET, POST, PUT, DELETE);
            addRoute("label-config", LabelConfigController.class, GET);
            addRoute("billing-docs", BillingDocsController.class, SHOW);
            addRoute("price-checker", DallaBexController.class, GET, SHOW, POST, PUT, DELETE);
            addRoute("price-checker-config", DallaBexConfigController.class, GET);
            addRoute("torsario", TorsarioController.class, GET, SHOW, POST, PUT, DELETE);
            addRoute("torsario-config", TorsarioConfigController.class, GET);
            addRoute("consigned-orders", ConsignedOrdersController.class, GET, PUT);

            addRoute("docs", DocsController.class, SHOW);
            addRoute("integration", IntegrationController.class, SHOW, POST, DELETE);
            addRoute("company", CompanyController.class, GET);
            addRoute("queues", CustomerServiceController.class, GET);
            addRoute("integration-tef", IntegrationTefController.class, POST, DELETE);

            addRoute("certificates/upload", CertificateUploadController.class, POST);
            addRoute("pix-config", PixConfigController.class, GET, PUT);
            addRoute("delivery-config", ConfigurationController.class, GET, PUT);
            addRoute("stock-supply", StockSupplyController.class, GET, SHOW, POST, PUT, DELETE);
        });

        // ================================================================
        // ROTAS "RAIZ" (sem prefixo)
        // ================================================================

        addRoute("test", TestController.class, GET);
        addRoute("ping", PingController.class, GET);

        // rota sem prefixo, com middleware "tef"
        putRoute("tef", null, TefController.class,
                new HttpMethod[]{POST, DELETE},
                new String[]{"tef"},
                true
        );

        addRoute("tef/config", TefConfigController.class, GET, POST, DELETE);

        // rota sem prefixo, com middleware "tef"
        putRoute("pinpad", null, PinpadController.class,
                new HttpMethod[]{SHOW},
                new String[]{"tef"},
                true
        );

        addRoute("balance", BalanceController.class, POST);
        addRoute("update", UpdateController.class, POST);

        addRoute("execute-print", PrintExecuteController.class, POST, PUT);
        addRoute("execute-sat", SatExecuteController.class, POST, PUT, DELETE);
        addRoute("barcode-reader", BarcodeReaderController.class, GET, PUT, DELETE);

        addRoute("auth", ServerSessionHandler.class,
                GET, POST, DELETE);

        addRoute("printer-discovery-execute", PrinterDiscoveryExecuteController.class, GET, POST);
        addRoute("balance-discovery-execute", BalanceDiscoveryExecuteController.class, GET, POST);
        addRoute("remote-access", RemoteAccessController.class, POST);
        addRoute("view", ViewController.class, GET, POST);
    }

    // ====================================================================
    // Infra-estrutura para prefixo "private" etc.
    // ====================================================================

    /**
     * Método utilitário: define o prefixo atual, executa o bloco e limpa o prefixo
     * em seguida.
     */
    private static void withPrefix(String prefix, RouteBlock block) {
        currentPrefix = prefix;
        block.accept();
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
        putRoute(name, currentPrefix, controller, methods, new String[]{}, logRequest);
    }

    /**
     * Cria e registra rota com prefixo opcional e middlewares.
     */
    private static void addRouteWithPrefix(String name, String prefix, Class<?> controller, HttpMethod[] methods, String[] middlewares) {
        putRoute(name, prefix, controller, methods, middlewares, /*logRequest=*/ false);
    }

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
