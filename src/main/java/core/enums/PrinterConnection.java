package core.enums;

import java.util.Arrays;
import java.util.List;

/**
 * Tipos de comunicação oferecidos no cadastro de ponto de impressão: os nomes de
 * {@code br.com.mibezo.core.enums.CommunicationType} e de {@code balance.ConnectionType}.
 */
public enum PrinterConnection {
    ETHERNET("Rede (Ethernet)", DeviceType.PRINTER, DeviceType.LABEL_PRINTER),
    USB("USB", DeviceType.PRINTER, DeviceType.LABEL_PRINTER),
    SERIAL("Serial", DeviceType.PRINTER, DeviceType.BALANCE),
    SPOOLER("Spooler do Windows", DeviceType.PRINTER, DeviceType.LABEL_PRINTER),
    A4("Impressora A4", DeviceType.PRINTER),
    DLL("DLL do Fabricante", DeviceType.PRINTER, DeviceType.BALANCE),
    DIRECT("Direta", DeviceType.PRINTER, DeviceType.LABEL_PRINTER, DeviceType.BALANCE),
    GENERIC("Genérica", DeviceType.PRINTER, DeviceType.LABEL_PRINTER);

    private final String label;
    private final List<DeviceType> printerTypes;

    PrinterConnection(String label, DeviceType... printerTypes) {
        this.label = label;
        this.printerTypes = Arrays.asList(printerTypes);
    }

    public String getLabel() {
        return label;
    }

    public List<DeviceType> getPrinterTypes() {
        return printerTypes;
    }
}
