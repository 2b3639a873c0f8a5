package br.com.mibezo.core;

public class PrinterConstants {
    public static final int NO_DRIVER = 0;

    // providers paths
    public static final String BEMATECH_LIBRARY = "vendor/printer/bematech/mp2032";
    public static final String DARUMA_LIBRARY = "vendor/printer/daruma/DarumaFramework";
    public static final String EPSON_LIBRARY = "vendor/printer/epson/InterfaceEpsonNF";
    public static final String SWEDA_LIBRARY = "vendor/printer/sweda/SI300";

    public static final int TIMEOUT_MS = 1000;
    static final long DELAY_MS = 300;

    public static final int MAX_ATTEMPTS = 100;
    public static final Integer DEFAULT_PORT = 9100;
}
