package core.data.model.pos;

import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;

import core.json.PrintServerSerializer;
import core.model.JsonModel;

/**
 * Servidor de impressão (computador da rede) ao qual um ponto de impressão está ligado.
 */
public class PrintServer implements JsonModel<PrintServer> {

    @SerializedName("id")
    private String id;

    @SerializedName("name")
    private String name;

    @SerializedName("ip")
    private String ip;

    @SerializedName("port")
    private String port;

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
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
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

    public String getDeletedAt() {
        return deletedAt;
    }

    public void setDeletedAt(String deletedAt) {
        this.deletedAt = deletedAt;
    }

    /**
     * Endereço do servidor para o encaminhamento das impressões (execute-print).
     */
    public String getUrl() {
        return ip;
    }

    @Override
    public JsonElement toJsonElement() {
        return new PrintServerSerializer().toJson(this, null, null);
    }
}
