/*
 * Lists the known printer manufacturers, each carrying a bidirectional flag and a USB vendor id,
 * with 0 used where no id is set.
 */
package br.com.mibezo.core.enums;

import br.com.mibezo.core.exceptions.InvalidParameterException;

public enum Manufacturer {

    BEMATECH(true, (short) 2843),
    DARUMA(true, (short) 9144),
    ELGIN(true, (short) 8401),
    EPSON(true, (short) 1208),
    TANCA(true, (short) 1317),
    SWEDA(true, (short) 0),
    FEASSO(false, (short) 0),
    GPRINTER(false, (short) 0),
    LEOPARDO(false, (short) 0),
    PCTOP(false, (short) 0),
    PERTO(false, (short) 0),
    POS58(false, (short) 0),
    START(false, (short) 0),
    XPRINTER(false, (short) 0),
    CIS(false, (short) 0),
    CONTROLID(false, (short) 0),
    DIMEP(false, (short) 0),
    GERTEC(false, (short) 0),
    URANO(false, (short) 0),
    ARGOX(false, (short) 0),
    ZEBRA(false, (short) 0),

    TECTOY(true, (short)0),

    SNBC(false, (short) 5551),

    GENERIC(false, (short) 1659),

    PRODUCER_FAKE(false, (short) 0);

    private final boolean bidirectional;
    /**
     * Kept as a short because PrinterModel copies it into its USB vendor id for the short
     * comparisons in findByIds; every id shown fits below 32768.
     */
    private final short vendorId;


    Manufacturer(final boolean bidirectional, final short vendorId) {
        this.bidirectional = bidirectional;
        this.vendorId = vendorId;
    }

    public static Manufacturer parse(final String name) throws InvalidParameterException {
        try {
            // Unlike the other parse methods there is no upper-casing, so "elgin" is rejected;
            // null or unknown names become InvalidParameterException.
            return Manufacturer.valueOf(name);
        } catch (Exception e) {
            throw new InvalidParameterException("manufacturer", name);
        }
    }

    public short getVendorId() {
        return vendorId;
    }

    public boolean isBidirectional() {
        return bidirectional;
    }
}
