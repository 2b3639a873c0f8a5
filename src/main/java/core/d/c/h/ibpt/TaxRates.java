/*
 * Holds one set of tax rates under a key (federal import, national federal, state and municipal),
 * along with a version and a deletion marker. The fields map from Portuguese JSON keys. Every
 * field has a getter and a setter, so any value can be replaced after loading.
 */
package core.d.c.h.ibpt;

import com.google.gson.annotations.SerializedName;
import core.model.JsonModel;

public class TaxRates implements JsonModel<TaxRates> {

    /**
     * The rates are boxed Doubles, so any of them can be null when unset, and callers must check
     * before doing arithmetic.
     */
    @SerializedName("importadosfederal")
    private Double federalImportTax;
    @SerializedName("chave")
    private String key;
    @SerializedName("municipal")
    private Double municipalTax;
    @SerializedName("estadual")
    private Double stateTax;
    @SerializedName("nacionalfederal")
    private Double nationalFederalTax;
    @SerializedName("versao")
    private String version;
    /**
     * Kept as the raw string; nothing here parses it or filters out deleted entries.
     */
    @SerializedName("deleted_at")
    private String deletedAt;

    public Double getFederalImportTax() {
        return federalImportTax;
    }

    public void setFederalImportTax(Double federalImportTax) {
        this.federalImportTax = federalImportTax;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public Double getMunicipalTax() {
        return municipalTax;
    }

    public void setMunicipalTax(Double municipalTax) {
        this.municipalTax = municipalTax;
    }

    public Double getStateTax() {
        return stateTax;
    }

    public void setStateTax(Double stateTax) {
        this.stateTax = stateTax;
    }

    public Double getNationalFederalTax() {
        return nationalFederalTax;
    }

    public void setNationalFederalTax(Double nationalFederalTax) {
        this.nationalFederalTax = nationalFederalTax;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getDeletedAt() {
        return deletedAt;
    }

    public void setDeletedAt(String deletedAt) {
        this.deletedAt = deletedAt;
    }
}
