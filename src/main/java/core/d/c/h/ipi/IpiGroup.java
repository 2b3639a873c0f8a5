/*
 * Describes an IPI group: its rate, additional text, default flag, and two nested records, an
 * IpiTaxGroup and an IpiFramework, each filled from its own JSON key. The getters return the
 * nested objects as stored references, so editing them changes this group too. ProductTax holds
 * one of these as ipiGroup.
 */
package core.d.c.h.ipi;

import com.google.gson.annotations.SerializedName;

import core.model.JsonModel;

/**
 * Classe para definição de grupo de IPI da empresa
 */
public class IpiGroup implements JsonModel<IpiGroup> {

    @SerializedName("id")
    private Integer id;

    @SerializedName("name")
    private String name;

    /**
     * This is a boxed Double: null when the key is absent, which is different from a 0.0 rate.
     */
    @SerializedName("percent_ipi")
    private Double percentIpi;

    /**
     * A String here, whereas PisCofinsGroup maps the same additional_info key to a Double.
     */
    @SerializedName("additional_info")
    private String additionalInfo;

    /**
     * Maps flg_default to a primitive boolean, so a missing key reads as false.
     */
    @SerializedName("flg_default")
    private boolean defaultFlag;

    /**
     * The JSON key ipi_group_tributario differs from the Java name. The annotation decides which
     * key is read, so renaming the field leaves parsing unchanged.
     */
    @SerializedName("ipi_group_tributario")
    private IpiTaxGroup ipiGroupTax;

    @SerializedName("ipi_enquadramento")
    private IpiFramework ipiFramework;

    @SerializedName("deleted_at")
    private String deletedAt;

    
    
    /*
    |--------------------------------------------------
    | Getters e Setters
    |--------------------------------------------------
     */

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Double getPercentIpi() {
        return percentIpi;
    }

    public void setPercentIpi(Double percentIpi) {
        this.percentIpi = percentIpi;
    }

    public String getAdditionalInfo() {
        return additionalInfo;
    }

    public void setAdditionalInfo(String additionalInfo) {
        this.additionalInfo = additionalInfo;
    }

    public boolean isDefaultFlag() {
        return defaultFlag;
    }

    public void setDefaultFlag(boolean defaultFlag) {
        this.defaultFlag = defaultFlag;
    }

    public IpiTaxGroup getIpiGroupTax() {
        return ipiGroupTax;
    }

    public void setIpiGroupTax(IpiTaxGroup ipiGroupTax) {
        this.ipiGroupTax = ipiGroupTax;
    }

    public IpiFramework getIpiFramework() {
        return ipiFramework;
    }

    public void setIpiFramework(IpiFramework ipiFramework) {
        this.ipiFramework = ipiFramework;
    }

    public String getDeletedAt() {
        return deletedAt;
    }

    public void setDeletedAt(String deletedAt) {
        this.deletedAt = deletedAt;
    }
}
