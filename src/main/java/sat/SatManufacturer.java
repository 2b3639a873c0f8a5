/*
 * Enumerates SAT manufacturers, each carrying a short code read through getCode. SatFactory
 * switches on these constants, and most of them have no case there and get its default adapter.
 */
package sat;

public enum SatManufacturer {

    BEMATECH((short) 2843),
    DARUMA((short) 9144),
    ELGIN((short) 8401),
    EPSON((short) 1208),
    TANCA((short) 1317),
    SWEDA((short) 0),
    FEASSO((short) 0),
    GPRINTER((short) 0),
    LEOPARDO((short) 0),
    PCTOP((short) 0),
    PERTO((short) 0),
    POS((short) 0),
    START((short) 0),
    XPRINTER((short) 0),
    CIS((short) 0),
    CONTROLID((short) 0),
    DIMEP((short) 0),
    KRYPTUS((short) 0),
    GERTEC((short) 0),
    URANO((short) 0),
    NITERE((short) 0),
    TOLEDO((short) 0),
    FILIZOLA((short) 0),
    ARGOX((short) 0),
    ZEBRA((short) 0),
    SNBC((short) 5551),
    MFE((short) 0x00),
    GENERIC(((short) 1659)),
    PRODUCER_FAKE((short) 0b00000000000000),;

    /**
     * Codes repeat, with many constants at 0, including MFE's 0x00 and PRODUCER_FAKE's binary
     * literal, so a code does not pick out a single constant.
     */
    private short code;

    SatManufacturer(short code) {
        this.code = code;
    }

    public short getCode() {
        return code;
    }

}
