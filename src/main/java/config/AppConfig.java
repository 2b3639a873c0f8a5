package config;

import java.util.Arrays;
import java.util.List;

/**
 * Hosts, ports, timeouts and other application settings
 */
public class AppConfig {
	public static final String appMode = "Server";
	public static final String version = "2.12.19";
	public static final int bufferSize = 72;
	public static final String clientVersion = "2.12.19";

	public static int port = 12000;
	public static int httpPort = 8081;
	public static final String SERVER_URL = "http://localhost:" + httpPort;
	public static String useServerHttp = "true";
	public static int broadcastPort = 12001;
	public static String apiHost = "https://vendor.example";
	public static String siteUrl = apiHost;
	public static String endPoint = apiHost+"/api/v2/app/";
	public static String pingEndPoint = endPoint + "ping";

	public static int heartbeatIntervalMs = 60000;
	public static int idleTimeoutMs = 180000;
	
	public static int connectTimeout = 10000;
	public static int readTimeout = 15000;
	public static int pingTimeout = 5000;
	public static int printTimeout = 10000;
	public static int socketTimeout = 30000;
	public static int connectionAutoInvoiceTimeout = 10000;
	public static int readAutoInvoiceTimeout = 60000;
	public static int writeTimeoutMs = 10000;
	public static int requestTimeoutMs = 30000;
	
	public static String updateManifestUrl = "http://cdn.vendor.example/cplugserver/latest.yml";
	public static String endPointGsurf = "http://cdn.vendor.example/vendor/GSurf.zip";
	public static String gsclientDownloadUrl = "https://gsurf.com.br/lib/linux/gsclient_ubuntu_x64.zip";
	public static String endPointIntegrations = "https://integrations.vendor.example";
	
	public static int retryDelayMs = 3000;
	public static String cnpjSoftwareHouse = "11111111000111";
	public static String cnpjSoftwareHouseHomolog = "22222222000122";
	public static final String DEFAULT_CARD_BRAND = "99";

	public static int queueCapacity = 300;
	public static int requestRetries = 3;
	public static int syncAttempts = 3;
	public static int syncThreads = 4;
	public static int attemptsToLog = 50;
	public static int requestsPerMinute = 60;
	public static int threadPoolSize = 10;
	public static final int keyLength = 6;

	public static String logLevel = "INFO";
	public static String sendMetrics = "true";

	public static Boolean autoUpdateEnabled;

	public static Boolean telemetryEnabled;
	public static boolean verbose = false;
	public static Boolean debugEnabled = false;
	public static Boolean testMode = false;
	public static boolean offlineMode = false;
	public static boolean serviceInstalled = false;
	public static boolean serviceMode = false;
	public static boolean headless = false;
	public static boolean skipVersionCheck = false;
	public static boolean interfaceOnly = false;
	public static boolean closeOnExit = false;
	public static boolean skipUpdate = false;
	public static Boolean isWhitelabel;
	public static String launchMode;
	public static boolean updateAvailable = false;
	public static String licenseKey;
	public static Boolean licensed;

	public static String database = "mibezo_offline";
	public static String dbHost = "localhost";
	public static int dbPort = 27017;
	public static int dbTimeout = 5000;
	public static int healthCheckPort = 3000;
	
	
	public static int pageSize = 100;
	public static int standardLimit = 250000;
	public static final String AUTOMATIC_INVOICE_ROUTE = "sale/automatic-invoice";
	public static final Integer[] AUTOMATIC_INVOICE_STATUSES = {200, 201, 409, 422};
	public static int posTtlMs = 2000;
	public static int invoiceTtlMs = 300000;
	public static int couponTtlMs = 300000;
	public static int pushTtlMs = 20_000;
	public static int failTtlMs = 20_000;
	public static int logsTtlMs = 20_000;
	public static int integrationTtlMs = 20_000;
	
	public static String registrationCode = "33.333.333/0001-33";
	public static final String configFileName = "server.ini";
	
	public static final String vendorBanner = "     ACME"+"\nwww.vendor.example";
	public static final String partnerBanner = "\n    Shop PDV"+"\npdv.shop.example";
	public static final String encodedSignature = "bWFzc2FnZWVuZXJneXBpY2twbGF0ZXN0cmFjZXJpZGVzaWxlbmNldGllb3Bwb3NpdGU=";
	public static final String javaRuntimeDescription = "17.0.14 - Eclipse Adoptium (x86)";
	public static String userEmail = "contact@vendor.example";
	public static String databaseEngine = "MongoDB";

	public static List<String> blacklist = Arrays.asList();
	public static List<String> allowedClientIds = Arrays.asList(
			"1febcca6-db85-4e8d-85d9-93ceee7f07aa"
			);
}
