package core.enums;

/**
 * Fabricantes de equipamento SAT oferecidos no cadastro. Os nomes são os de {@code sat.SatManufacturer}
 * ({@code core.fiscal.SatClient} faz {@code SatManufacturer.valueOf} com o nome gravado); habilitados são os
 * que têm adaptador em {@code sat.SatFactory}.
 */
public enum Manufacturer {
    BEMATECH("Bematech", true),
    DARUMA("Daruma", true),
    ELGIN("Elgin", true),
    EPSON("Epson", true),
    TANCA("Tanca", true),
    SWEDA("Sweda", true),
    FEASSO("Feasso", false),
    GPRINTER("Gprinter", false),
    LEOPARDO("Leopardo", false),
    PCTOP("PCTop", false),
    PERTO("Perto", false),
    POS("POS", false),
    START("Start", false),
    XPRINTER("Xprinter", false),
    CIS("CIS", false),
    CONTROLID("Control iD", true),
    DIMEP("Dimep", true),
    KRYPTUS("Kryptus", true),
    GERTEC("Gertec", true),
    URANO("Urano", true),
    NITERE("Nitere", true),
    TOLEDO("Toledo", false),
    FILIZOLA("Filizola", false),
    ARGOX("Argox", false),
    ZEBRA("Zebra", false),
    SNBC("SNBC", false),
    MFE("MFE", true),
    GENERIC("Genérico", false),
    PRODUCER_FAKE("Fake", false);

    private final String label;
    private final boolean enabled;

    Manufacturer(String label, boolean enabled) {
        this.label = label;
        this.enabled = enabled;
    }

    public String getLabel() {
        return label;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
