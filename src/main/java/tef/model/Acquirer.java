/*
 * Enumerates acquirer identifiers as fixed constants, with no data or behaviour attached to them.
 */
package tef.model;

public enum Acquirer {
    BIN,
    CIELO,
    CONDUCTOR,
    CREDSYSTEM,
    ELAVON,
    FILLIP,
    FIRSTDATA_CORBAN,
    GLOBAL,
    INFOCARDS,
    LIBERCARD,
    MERCADO_PAGO,
    NDDCARGO,
    REDE,
    RV,
    STONE,
    VERO
}
