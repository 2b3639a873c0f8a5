package br.com.mibezo.core;

import br.com.mibezo.core.enums.CommandSet;
import br.com.mibezo.core.enums.Manufacturer;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

/**
 * Impressora e documento de um trabalho de impressão: para onde enviar (porta, tipo de comunicação),
 * como traduzir as marcações (fabricante, modelo, conjunto de comandos) e o texto a imprimir.
 */
public class PrinterDevice {

    private static final Gson gson = new Gson();

    @SerializedName("name")
    private String name;
    @SerializedName("port")
    private String port;
    @SerializedName("network_port")
    private String networkPort;
    @SerializedName("manufacturer")
    private String manufacturer;
    @SerializedName("producer")
    private String producer;
    @SerializedName("model")
    private String model;
    @SerializedName("command_set")
    private String commandSet = CommandSet.ESCPOS.name();
    @SerializedName("communication_type")
    private String communicationType;
    @SerializedName("timeout")
    private int timeout = PrinterConstants.TIMEOUT_MS;
    @SerializedName("text")
    private String text;
    @SerializedName("params")
    private JsonObject params;
    @SerializedName("external_code")
    private String externalCode;
    @SerializedName("type")
    private String type;
    @SerializedName("ip_server")
    private String ipServer;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public void setNetworkPort(String networkPort) {
        this.networkPort = networkPort;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
    }

    public void setProducer(String producer) {
        this.producer = producer;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getCommandSet() {
        return commandSet;
    }

    public void setCommandSet(String commandSet) {
        this.commandSet = commandSet;
    }

    public String getCommunicationType() {
        return communicationType;
    }

    public void setCommunicationType(String communicationType) {
        this.communicationType = communicationType;
    }

    public boolean hasCommunicationType() {
        return communicationType != null && !communicationType.isEmpty();
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setParams(JsonObject params) {
        this.params = params;
    }

    public void setExternalCode(String externalCode) {
        this.externalCode = externalCode;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Nome do fabricante como em {@link Manufacturer}; sem fabricante informado, GENERIC.
     */
    public String resolveManufacturer() {
        if (manufacturer == null || manufacturer.isEmpty()) {
            return Manufacturer.GENERIC.name();
        }
        return manufacturer.toUpperCase();
    }

    public PrinterDevice parseFrom(String json) {
        return gson.fromJson(json, PrinterDevice.class);
    }

    public String toJson3() {
        return gson.toJson(this);
    }

    /**
     * Resposta de um trabalho: erro e mensagem, e em params o código do trabalho e o servidor que o enviou.
     */
    public JsonObject buildResponse(Exception error) {
        JsonObject data = params == null ? new JsonObject() : params.deepCopy();
        data.addProperty("external_code", externalCode);
        data.addProperty("ip_server", ipServer);
        data.addProperty("type", type);

        JsonObject response = new JsonObject();
        response.addProperty("error", error != null);
        response.addProperty("message", error == null ? "Impressão realizada com sucesso."
                : error.getMessage() != null ? error.getMessage() : error.toString());
        response.add("params", data);
        return response;
    }
}
