/*
 * Lists the supported scanner brands and maps a name to a brand and a brand to a device; each of
 * the four brands gets a new ServerDevice.
 */
package dallaBex;

import dallaBex.server.ServerDevice;

public enum ScannerBrand {

    GERTEC, TANCA, JETWAY, SWEDA;

    public static Device createDevice(ScannerBrand brand) {
        // A null brand makes this switch throw NullPointerException before any case is tried, and
        // none of the four constants reaches the default branch.
        switch (brand) {
            case TANCA:
            case GERTEC:
            case JETWAY:
            case SWEDA:
                return new ServerDevice();
            default:
                return null;
        }
    }

    public static ScannerBrand fromName(String name) {
        if (name == null) {
            return null;
        }

        // The comparison ignores case, so "gertec" and "Gertec" both give GERTEC; no match gives
        // null.
        for (ScannerBrand value : ScannerBrand.values()) {
            if (value.name().equalsIgnoreCase(name)) {
                return value;
            }
        }

        return null;
    }

}
