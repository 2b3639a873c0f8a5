/*
 * Catalogue of supported scale makers. Each has a display name used for lookups, a direct-mode
 * flag, a vendor ID and the connection types it accepts.
 */
package balance;

public enum Manufacturer {
    URANO("URANO", false, (short) 0x20D1, ConnectionType.DLL),
    ELGIN("ELGIN", false, (short) 0, ConnectionType.DLL),
    ELGIN_BALANCE("ELGIN-BALANCA", false, (short) 0, ConnectionType.DLL),
    TOLEDO("TOLEDO", true, (short) 0, ConnectionType.DLL, ConnectionType.DIRECT),
    FILIZOLA("FILIZOLA", false, (short) 0, ConnectionType.DLL),
    BALMAK("BALMAK", false, (short) 0, ConnectionType.DLL);

    private final String displayName;
    private final boolean supportsDirect;
    private final short vendorId;
    private final ConnectionType[] connectionTypes;

    Manufacturer(String displayName, boolean supportsDirect, short vendorId, ConnectionType... connectionTypes) {
        this.displayName = displayName;
        this.supportsDirect = supportsDirect;
        this.vendorId = vendorId;
        this.connectionTypes = connectionTypes;
    }

    /**
     * Matches the display name ignoring case and returns null when nothing matches; note that
     * "ELGIN-BALANCA" uses a hyphen where the constant name uses an underscore.
     */
    public static Manufacturer fromDisplayName(String displayName) {
        if (displayName == null) {
            return null;
        }

        for (Manufacturer manufacturer : values()) {
            if (manufacturer.getDisplayName().equalsIgnoreCase(displayName)) {
                return manufacturer;
            }
        }

        return null;
    }

    /**
     * Returns the first constant in declaration order whose ID is equal, so 0 resolves to ELGIN
     * and never to the other makers with ID 0, and 0x20D1 resolves to URANO.
     */
    public static Manufacturer fromVendorId(Short vendorId) {
        if (vendorId == null) {
            return null;
        }

        for (Manufacturer manufacturer : values()) {
            if (manufacturer.getVendorId() == vendorId) {
                return manufacturer;
            }
        }

        return null;
    }

    public boolean supportsDirect() {
        return supportsDirect;
    }

    public short getVendorId() {
        return vendorId;
    }

    public String getDisplayName() {
        return displayName;
    }

    /**
     * Four hex digits, upper-cased: 0x20D1 gives "VID_20D1" and 0 gives "VID_0000".
     */
    public String getVendorIdLabel() {
        return String.format("VID_%04x", getVendorId()).toUpperCase();
    }

    public ConnectionType[] getConnectionTypes() {
        return connectionTypes;
    }
}
