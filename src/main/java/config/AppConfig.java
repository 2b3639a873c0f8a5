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

	public static int tunnelPort = 12000;
	public static int httpPort = 8081;
	public static String baseUrl = "https://vendor.example";
	public static String siteUrl = baseUrl;
	public static String appApiUrl = baseUrl+"/api/v2/app/";

	public static int heartbeatIntervalMs = 60000;
	public static int idleTimeoutMs = 180000;
	
	public static int connectTimeoutMs = 10000;
	public static int readTimeoutMs = 15000;
	public static int writeTimeoutMs = 10000;
	public static int requestTimeoutMs = 30000;
	
	public static String updateManifestUrl = "http://cdn.vendor.example/cplugserver/latest.yml";
	public static String gsurfDownloadUrl = "http://cdn.vendor.example/vendor/GSurf.zip";
	public static String gsclientDownloadUrl = "https://gsurf.com.br/lib/linux/gsclient_ubuntu_x64.zip";
	public static String integrationsUrl = "https://integrations.vendor.example";
	
	public static int retryDelayMs = 3000;
	public static String taxIdPrimary = "11111111000111";
	public static String taxIdSecondary = "22222222000122";

	public static int queueCapacity = 300;
	public static int maxRetries = 3;
	public static int threadPoolSize = 10;
	public static final int keyLength = 6;

	public static String logLevel = "INFO";

	public static Boolean autoUpdateEnabled;

	public static Boolean telemetryEnabled;
	public static boolean verbose = false;
	public static Boolean debugEnabled = false;
	public static Boolean testMode = false;
	public static boolean offlineMode = false;
	public static boolean serviceInstalled = false;
	public static boolean updateAvailable = false;
	public static String licenseKey;
	public static Boolean licensed;

	public static String offlineDatabaseName = "mibezo_offline";
	public static String databaseHost = "localhost";
	public static int databasePort = 27017;
	public static int healthCheckPort = 3000;
	
	
	public static int pageSize = 100;
	public static int standardLimit = 250000;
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
	public static String supportEmail = "contact@vendor.example";
	public static String databaseEngine = "MongoDB";

	public static List<String> allowedClientIds = Arrays.asList(
			"1febcca6-db85-4e8d-85d9-93ceee7f07aa"
			);
}
