/*
 * Maps a vendor name to the driver class that talks to that vendor's turnstile.
 */
package telviza;

import telviza.appponte.AppPonteDriver;
import telviza.evo.EvoDriver;
import telviza.net.TurnstileController;
import telviza.writer.FileCommandWriter;
import telviza.xmlfile.XmlFileDriver;

public enum TurnstileVendor {
    BLANTECH,
    HENRY,
    APP_PONTE,
    EVO,
    SOLID_GATE;

    /**
     * Matches the constant name exactly and case-sensitively. An unknown or null name prints a
     * stack trace and returns null instead of throwing, so callers must check the result for null.
     */
    public static TurnstileDriver create(String fornecedor) {
        TurnstileVendor vendor = null;
        try {
            vendor = TurnstileVendor.valueOf(fornecedor);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        switch (vendor) {
            case BLANTECH:
                return new XmlFileDriver();
            case HENRY:
                return new TurnstileController();
            case SOLID_GATE:
                return new FileCommandWriter();
            case APP_PONTE:
                return new AppPonteDriver();
            case EVO:
                return new EvoDriver();
            // No constant reaches this, because each of the five has its own case.
            default:
                return null;
        }
    }
}
