package core.printer.model;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;

import app.system.FormatUtils;
import br.com.mibezo.core.PrintUtils;
import br.com.mibezo.core.PrinterConstants;
import br.com.mibezo.core.PrinterDevice;
import config.AppConfig;
import core.data.model.pos.PrintServer;
import core.enums.DeviceType;
import core.enums.PrinterBrand;
import core.json.PrintPointSerializer;
import core.model.JsonModel;

import java.util.UUID;

/**
 * Ponto de impressão (impressora, impressora de etiquetas ou balança) gravado na coleção printPoints.
 * A porta é o endereço IP (impressoras de rede) ou o caminho do dispositivo.
 */
public class PrintPoint implements JsonModel<PrintPoint> {

    @SerializedName("printPointId")
    private String id;

    @SerializedName("unique_id")
    private String uniqueId;

    @SerializedName("name")
    private String name;

    @SerializedName("printer")
    private String printer;

    @SerializedName("manufacturer")
    private String manufacturer;

    @SerializedName("ip")
    private String ip;

    @SerializedName("port")
    private String port;

    @SerializedName("printer_model")
    private String printerModel;

    @SerializedName("communication_type")
    private String communicationType;

    @SerializedName("command_type")
    private String commandType;

    @SerializedName("baudrate")
    private String baudrate;

    @SerializedName("parity")
    private String parity;

    @SerializedName("flg_unique_stop_bit")
    private Boolean uniqueStopBit;

    @SerializedName("databits")
    private String databits;

    @SerializedName("beep")
    private Boolean beep;

    @SerializedName("print_server")
    private PrintServer printServer;

    @SerializedName("deletedAt")
    private String deletedAt;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @Override
    public String getKey() {
        return uniqueId;
    }

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPrinter() {
        return printer;
    }

    public void setPrinter(String printer) {
        this.printer = printer;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }

    /**
     * Porta TCP das impressoras de rede (a porta gravada é o IP).
     */
    public String getNetworkPort() {
        return String.valueOf(PrinterConstants.DEFAULT_PORT);
    }

    public String getPrinterModel() {
        return printerModel;
    }

    public void setPrinterModel(String printerModel) {
        this.printerModel = printerModel;
    }

    public String getCommunicationType() {
        return communicationType;
    }

    public void setCommunicationType(String communicationType) {
        this.communicationType = communicationType;
    }

    public String getCommandType() {
        return commandType;
    }

    public void setCommandType(String commandType) {
        this.commandType = commandType;
    }

    public String getBaudrate() {
        return baudrate;
    }

    public void setBaudrate(String baudrate) {
        this.baudrate = baudrate;
    }

    public String getParity() {
        return parity;
    }

    public void setParity(String parity) {
        this.parity = parity;
    }

    public Boolean isUniqueStopBit() {
        return uniqueStopBit;
    }

    public void setUniqueStopBit(Boolean uniqueStopBit) {
        this.uniqueStopBit = uniqueStopBit;
    }

    public String getDatabits() {
        return databits;
    }

    public void setDataBits(String databits) {
        this.databits = databits;
    }

    public Boolean getBeep() {
        return beep;
    }

    public void setBeep(Boolean beep) {
        this.beep = beep;
    }

    /**
     * Aviso sonoro ao final do recibo.
     */
    public boolean isBeep() {
        return Boolean.TRUE.equals(beep);
    }

    public PrintServer getPrintServer() {
        return printServer;
    }

    public void setPrintServer(PrintServer printServer) {
        this.printServer = printServer;
    }

    public String getDeletedAt() {
        return deletedAt;
    }

    public void setDeletedAt(String deletedAt) {
        this.deletedAt = deletedAt;
    }

    /**
     * Impressão direta no dispositivo: vai para a fila lenta.
     */
    public boolean isDirect() {
        return "DIRECT".equalsIgnoreCase(communicationType);
    }

    /**
     * Fabricante aceito para impressão: sem fabricante (genérica) ou uma impressora conhecida.
     */
    public boolean isSupported() {
        if (FormatUtils.isEmptyText(manufacturer)) {
            return true;
        }
        PrinterBrand brand = PrinterBrand.fromCode(manufacturer);
        return brand != null && !DeviceType.BALANCE.equals(brand.getCategory());
    }

    public boolean isLabelSupported() {
        PrinterBrand brand = PrinterBrand.fromCode(manufacturer);
        return brand != null && brand.isLabelPrinter();
    }

    public boolean isEnabled() {
        return FormatUtils.isEmptyText(deletedAt) && isSupported();
    }

    /**
     * Ponto pronto para ser gravado: recebe um identificador único quando vier sem.
     */
    public PrintPoint toEntity() {
        if (FormatUtils.isEmptyText(uniqueId)) {
            uniqueId = UUID.randomUUID().toString();
        }
        return this;
    }

    @Override
    public PrintPoint requireInstance() {
        return toEntity();
    }

    public PrinterDevice toDevice() {
        PrinterDevice device = new PrinterDevice();
        device.setName(name);
        device.setPort(port);
        if (PrintUtils.isIpAddress(port)) {
            device.setNetworkPort(getNetworkPort());
        }
        device.setManufacturer(manufacturer);
        device.setModel(printerModel);
        device.setCommunicationType(communicationType);
        if (!FormatUtils.isEmptyText(commandType)) {
            device.setCommandSet(commandType);
        }
        device.setTimeout(AppConfig.printTimeout);
        return device;
    }

    public PrintPoint fromDevice(PrinterDevice device) {
        setName(device.getName());
        setPort(device.getPort());
        if (PrintUtils.isIpAddress(device.getPort())) {
            setIp(device.getPort());
        }
        setManufacturer(device.getManufacturer());
        setPrinterModel(device.getModel());
        setCommunicationType(device.getCommunicationType());
        setCommandType(device.getCommandSet());
        return this;
    }

    @Override
    public JsonElement toJsonElement() {
        return new PrintPointSerializer().toJson(this, null, null);
    }

    @Override
    public String toPrettyJson() {
        return new GsonBuilder().registerTypeAdapter(getClass(), new PrintPointSerializer()).serializeNulls().create().toJson(this);
    }
}
