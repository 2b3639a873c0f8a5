package core.enums;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Fabricantes oferecidos no cadastro de ponto de impressão. O código é o "manufacturer" gravado no ponto:
 * para impressoras, o nome de {@code br.com.mibezo.core.enums.Manufacturer}; para balanças, o nome
 * de {@code balance.Manufacturer}.
 */
public enum PrinterBrand {
    BEMATECH("BEMATECH", "Bematech", DeviceType.PRINTER, PrinterProtocol.ESCBEMA, PrinterProtocol.ESCPOS),
    CIS("CIS", "CIS", DeviceType.PRINTER, PrinterProtocol.ESCPOS),
    CONTROLID("CONTROLID", "Control iD", DeviceType.PRINTER, PrinterProtocol.ESCPOS),
    DARUMA("DARUMA", "Daruma", DeviceType.PRINTER, PrinterProtocol.ESCPOS, PrinterProtocol.DHTML),
    DIMEP("DIMEP", "Dimep", DeviceType.PRINTER, PrinterProtocol.ESCPOS),
    ELGIN("ELGIN", "Elgin", DeviceType.PRINTER, PrinterProtocol.ESCPOS, PrinterProtocol.PPLB),
    EPSON("EPSON", "Epson", DeviceType.PRINTER, PrinterProtocol.ESCPOS),
    FEASSO("FEASSO", "Feasso", DeviceType.PRINTER, PrinterProtocol.ESCPOS),
    GERTEC("GERTEC", "Gertec", DeviceType.PRINTER, PrinterProtocol.ESCPOS),
    GPRINTER("GPRINTER", "Gprinter", DeviceType.PRINTER, PrinterProtocol.ESCPOS),
    LEOPARDO("LEOPARDO", "Leopardo", DeviceType.PRINTER, PrinterProtocol.ESCPOS),
    PCTOP("PCTOP", "PCTop", DeviceType.PRINTER, PrinterProtocol.ESCPOS),
    PERTO("PERTO", "Perto", DeviceType.PRINTER, PrinterProtocol.ESCPOS),
    POS58("POS58", "POS58", DeviceType.PRINTER, PrinterProtocol.ESCPOS),
    SNBC("SNBC", "SNBC", DeviceType.PRINTER, PrinterProtocol.ESCPOS),
    START("START", "Start", DeviceType.PRINTER, PrinterProtocol.ESCPOS),
    SWEDA("SWEDA", "Sweda", DeviceType.PRINTER, PrinterProtocol.ESCPOS),
    TANCA("TANCA", "Tanca", DeviceType.PRINTER, PrinterProtocol.ESCPOS),
    TECTOY("TECTOY", "Tectoy", DeviceType.PRINTER, PrinterProtocol.ESCPOS),
    XPRINTER("XPRINTER", "Xprinter", DeviceType.PRINTER, PrinterProtocol.ESCPOS),
    GENERIC("GENERIC", "Genérica", DeviceType.PRINTER, PrinterProtocol.ESCPOS),
    OTHERS("OTHERS", "Outros", DeviceType.PRINTER, PrinterProtocol.ESCPOS),

    ARGOX("ARGOX", "Argox", DeviceType.LABEL_PRINTER, PrinterProtocol.BPLB, PrinterProtocol.PPLB),
    ELGINL42("ELGINL42", "Elgin L42", DeviceType.LABEL_PRINTER, PrinterProtocol.BPLB),
    ZEBRA("ZEBRA", "Zebra", DeviceType.LABEL_PRINTER, PrinterProtocol.ZPL),

    BALMAK("BALMAK", "Balmak", DeviceType.BALANCE),
    ELGIN_BALANCE("ELGIN-BALANCA", "Elgin (balança)", DeviceType.BALANCE),
    FILIZOLA("FILIZOLA", "Filizola", DeviceType.BALANCE),
    TOLEDO("TOLEDO", "Toledo", DeviceType.BALANCE),
    URANO("URANO", "Urano", DeviceType.BALANCE);

    private final String code;
    private final String label;
    private final DeviceType category;
    private final List<PrinterProtocol> protocols;

    PrinterBrand(String code, String label, DeviceType category, PrinterProtocol... protocols) {
        this.code = code;
        this.label = label;
        this.category = category;
        this.protocols = Arrays.asList(protocols);
    }

    public static PrinterBrand fromCode(String code) {
        for (PrinterBrand brand : values()) {
            if (brand.getCode().equalsIgnoreCase(code)) return brand;
        }
        return null;
    }

    public static List<PrinterBrand> forProtocol(String protocol) {
        return Arrays.stream(values())
                .filter(brand -> brand.getProtocols().stream().anyMatch(p -> p.getCode().equalsIgnoreCase(protocol)))
                .collect(Collectors.toList());
    }

    public String getCode() {
        return code;
    }

    public String getLabel() {
        return label;
    }

    public DeviceType getCategory() {
        return category;
    }

    public List<PrinterProtocol> getProtocols() {
        return protocols;
    }

    public boolean isLabelPrinter() {
        return DeviceType.LABEL_PRINTER.equals(category);
    }
}
