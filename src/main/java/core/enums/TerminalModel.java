package core.enums;

/**
 * Modelos de equipamento SAT; os nomes são os de {@code sat.SatModel} ({@code core.fiscal.SatClient} faz
 * {@code SatModel.valueOf} com o nome gravado).
 */
public enum TerminalModel {
    LINKER("Linker", Manufacturer.ELGIN),
    LINKERII("Linker II", Manufacturer.ELGIN),
    SMARTSAT("SmartSAT", Manufacturer.ELGIN);

    private final String label;
    private final Manufacturer manufacturer;

    TerminalModel(String label, Manufacturer manufacturer) {
        this.label = label;
        this.manufacturer = manufacturer;
    }

    public String getLabel() {
        return label;
    }

    public Manufacturer getManufacturer() {
        return manufacturer;
    }
}
