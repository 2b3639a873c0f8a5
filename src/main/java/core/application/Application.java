package core.application;

import com.google.gson.annotations.SerializedName;

import core.model.JsonModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Aplicativo da loja (PDV, totem, KDS, ...) sincronizado da nuvem para a coleção apps,
 * com os redirecionamentos de pontos de impressão que valem nele.
 */
public class Application implements JsonModel<Application> {

    @SerializedName("app_id")
    private Integer appId;

    @SerializedName("app_name")
    private String appName;

    @SerializedName("app_type")
    private String appType;

    @SerializedName("app_version")
    private String appVersion;

    @SerializedName("logo")
    private String logo;

    @SerializedName("sat_id")
    private Integer satId;

    @SerializedName("kds_id")
    private Integer kdsId;

    @SerializedName("modules")
    private List<String> modules = new ArrayList<>();

    // ponto de impressão de origem -> ponto de impressão de destino
    @SerializedName("printer_redirects")
    private Map<String, String> printerRedirects = new HashMap<>();

    @SerializedName("created_at")
    private String createdAt;

    @SerializedName("updated_at")
    private String updatedAt;

    @SerializedName("deleted_at")
    private String deletedAt;

    @Override
    public String getKey() {
        return appId == null ? null : appId.toString();
    }

    public Integer getAppId() {
        return appId;
    }

    public void setAppId(Integer appId) {
        this.appId = appId;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public void setAppType(String appType) {
        this.appType = appType;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    public void setSatId(Integer satId) {
        this.satId = satId;
    }

    public void setKdsId(Integer kdsId) {
        this.kdsId = kdsId;
    }

    public List<String> getModules() {
        return modules;
    }

    public Map<String, String> getPrinterRedirects() {
        return printerRedirects;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }

    public void setDeletedAt(String deletedAt) {
        this.deletedAt = deletedAt;
    }

    /**
     * Ponto de impressão a usar neste aplicativo: o destino do redirecionamento, quando houver.
     */
    public String resolveRedirect(String printPointId) {
        if (printPointId == null || printerRedirects == null) {
            return printPointId;
        }
        return printerRedirects.getOrDefault(printPointId, printPointId);
    }

    /**
     * O aplicativo em uso no PDV informado.
     */
    public Application withPointOfSale(String posId) {
        return this;
    }
}
