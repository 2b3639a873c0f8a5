package core.enums;

/**
 * Modelos oferecidos no cadastro de ponto de impressão; o rótulo é o "printer_model" gravado no ponto, que
 * {@code br.com.mibezo.core.enums.CommandSet.createCommands} compara para escolher os comandos.
 */
public enum PrinterModel {
    MP4000_TH("MP-4000 TH", PrinterBrand.BEMATECH),
    MP4200_TH("MP-4200 TH", PrinterBrand.BEMATECH),
    MP4200_HS("MP-4200 HS", PrinterBrand.BEMATECH),
    DR700("DR700", PrinterBrand.DARUMA),
    DR800("DR800", PrinterBrand.DARUMA),
    DR800L("DR800L", PrinterBrand.DARUMA),
    I8("I8", PrinterBrand.ELGIN),
    I9("I9", PrinterBrand.ELGIN),
    TMT20("TMT20", PrinterBrand.EPSON),
    TMT88("TMT88", PrinterBrand.EPSON),
    BKC310("BKC310", PrinterBrand.SNBC),
    SI250("SI-250", PrinterBrand.SWEDA),
    SI300("SI-300", PrinterBrand.SWEDA),
    Q4("Q4", PrinterBrand.TECTOY);

    private final String label;
    private final PrinterBrand brand;

    PrinterModel(String label, PrinterBrand brand) {
        this.label = label;
        this.brand = brand;
    }

    public String getLabel() {
        return label;
    }

    public PrinterBrand getBrand() {
        return brand;
    }
}
