/*
 * Binds one entry of IcmsConfig's icms_groups_st_interestadual list: an id, a uf text, four
 * percentage numbers and a deleted_at text. The accessors store and return values with no range
 * checks.
 */
package core.d.c.h.icms;

import com.google.gson.annotations.SerializedName;

import core.model.JsonModel;

public class InterstateStGroup implements JsonModel<InterstateStGroup> {
    @SerializedName("id")
    private Integer groupId;
    @SerializedName("uf")
    private String uf;
    /**
     * Nothing limits these percentages to 0–100, so a value such as 150 is stored and returned as
     * given. Each is null when its key is absent.
     */
    @SerializedName("percent_reducao")
    private Double percentReducao;
    @SerializedName("percent_icms")
    private Double percentIcms;
    /**
     * percent_mva and percent_mva_sn are separate keys kept in separate fields. Setting one never
     * changes the other, so each must be filled on its own.
     */
    @SerializedName("percent_mva")
    private Double percentMva;
    @SerializedName("percent_mva_sn")
    private Double percentMvaSn;
    /**
     * Raw text; nothing in this class reads or interprets it.
     */
    @SerializedName("deleted_at")
    private String deletedAt;

    public Integer getGroupId() {
        return groupId;
    }

    public void setGroupId(Integer groupId) {
        this.groupId = groupId;
    }

    public String getUf() {
        return uf;
    }

    public void setUf(String uf) {
        this.uf = uf;
    }

    public Double getPercentReducao() {
        return percentReducao;
    }

    public void setPercentReducao(Double percentReducao) {
        this.percentReducao = percentReducao;
    }

    public Double getPercentIcms() {
        return percentIcms;
    }

    public void setPercentIcms(Double percentIcms) {
        this.percentIcms = percentIcms;
    }

    public Double getPercentMva() {
        return percentMva;
    }

    public void setPercentMva(Double percentMva) {
        this.percentMva = percentMva;
    }

    public Double getPercentMvaSn() {
        return percentMvaSn;
    }

    public void setPercentMvaSn(Double percentMvaSn) {
        this.percentMvaSn = percentMvaSn;
    }

    public String getDeletedAt() {
        return deletedAt;
    }

    public void setDeletedAt(String deletedAt) {
        this.deletedAt = deletedAt;
    }
}
