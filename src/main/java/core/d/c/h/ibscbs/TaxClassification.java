/*
 * Holds one tax classification record as it appears in JSON. Each private field is bound to a
 * snake_case key by its SerializedName annotation, so the Java field names never reach the JSON.
 * The getters and setters only store and return values, with no checks or conversion. The nested
 * flags object is a separate TaxFlags record held by reference.
 */
package core.d.c.h.ibscbs;

import com.google.gson.annotations.SerializedName;

import core.model.JsonModel;

public class TaxClassification implements JsonModel<TaxClassification> {
    @SerializedName("code_cst")
    private String  cst;
    /**
     * The p_ fields here and below are held as text, not numbers, so nothing here parses or rounds
     * them. A caller that needs arithmetic must convert them itself and handle null, which is what
     * a missing key leaves.
     */
    @SerializedName("p_ibs_uf")
    private String   ibsUf;
    @SerializedName("p_ibs_mun")
    private String   ibsMun;
    @SerializedName("p_cbs")
    private String   cbs;
    @SerializedName("code_class_trib")
    private String classTrib;
    @SerializedName("description")
    private String description;
    @SerializedName("p_red_ibs")
    private String     redIbs;
    @SerializedName("p_red_cbs")
    private String     redCbs;
    /**
     * Stays null when the JSON has no flags object, so callers of getFlags must check it before
     * reading any of its booleans.
     */
    @SerializedName("flags")
    private TaxFlags flags;

    public String getCst() {
        return cst;
    }

    public void setCst(String cst) {
        this.cst = cst;
    }

    public String getIbsUf() {
        return ibsUf;
    }

    public void setIbsUf(String ibsUf) {
        this.ibsUf = ibsUf;
    }

    public String getIbsMun() {
        return ibsMun;
    }

    public void setIbsMun(String ibsMun) {
        this.ibsMun = ibsMun;
    }

    public String getCbs() {
        return cbs;
    }

    public void setCbs(String cbs) {
        this.cbs = cbs;
    }

    public String getClassTrib() {
        return classTrib;
    }

    public void setClassTrib(String classTrib) {
        this.classTrib = classTrib;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public  String getRedIbs() {
        return redIbs;
    }

    public void setRedIbs( String redIbs) {
        this.redIbs = redIbs;
    }

    public  String getRedCbs() {
        return redCbs;
    }

    public void setRedCbs( String redCbs) {
        this.redCbs = redCbs;
    }

    public TaxFlags getFlags() {
        return flags;
    }

    public void setFlags(TaxFlags flags) {
        this.flags = flags;
    }
}
