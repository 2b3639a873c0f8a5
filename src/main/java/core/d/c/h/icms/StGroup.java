/*
 * Binds IcmsConfig's icms_group_st JSON object: an id, four percentage numbers, one yes/no flag,
 * the nested BcStModality record and a deleted_at text. The accessors only store and return
 * values. No field here is computed from another, so updating one rate leaves the others
 * unchanged.
 */
package core.d.c.h.icms;

import com.google.gson.annotations.SerializedName;

import core.model.JsonModel;

public class StGroup implements JsonModel<StGroup> {
    @SerializedName("id")
    private Integer groupId;
    /**
     * Boxed Doubles: each of the four rates is null when its key is missing, and unboxing one
     * without a check throws NullPointerException.
     */
    @SerializedName("percent_reducao_bcst")
    private Double percentReducaoBcSt;
    @SerializedName("percent_icms_st")
    private Double percentIcmsSt;
    @SerializedName("percent_mva")
    private Double percentMva;
    /**
     * The JSON key aliquota_interna_red_proprio maps to internalRedAliquota, so search for the
     * key, not the field name, when tracing JSON data.
     */
    @SerializedName("aliquota_interna_red_proprio")
    private Double internalRedAliquota;
    /**
     * Primitive boolean: an absent flg_reducao_prop_icmsst key leaves it false, the same as an
     * explicit false.
     */
    @SerializedName("flg_reducao_prop_icmsst")
    private boolean ownReductionFlag;
    /**
     * Null when the JSON has no icms_modalidade_bcst object. getBcStModality returns that null, so
     * check it before calling getCode.
     */
    @SerializedName("icms_modalidade_bcst")
    private BcStModality bcStModality;
    @SerializedName("deleted_at")
    private String deletedAt;

    public Integer getGroupId() {
        return groupId;
    }

    public void setGroupId(Integer groupId) {
        this.groupId = groupId;
    }

    public Double getPercentReducaoBcSt() {
        return percentReducaoBcSt;
    }

    public void setPercentReducaoBcSt(Double percentReducaoBcSt) {
        this.percentReducaoBcSt = percentReducaoBcSt;
    }

    public Double getPercentIcmsSt() {
        return percentIcmsSt;
    }

    public void setPercentIcmsSt(Double percentIcmsSt) {
        this.percentIcmsSt = percentIcmsSt;
    }

    public Double getPercentMva() {
        return percentMva;
    }

    public void setPercentMva(Double percentMva) {
        this.percentMva = percentMva;
    }

    public Double getInternalRedAliquota() {
        return internalRedAliquota;
    }

    public void setInternalRedAliquota(Double internalRedAliquota) {
        this.internalRedAliquota = internalRedAliquota;
    }

    public boolean getOwnReductionFlag() {
        return ownReductionFlag;
    }

    public void setOwnReductionFlag(boolean ownReductionFlag) {
        this.ownReductionFlag = ownReductionFlag;
    }

    public BcStModality getBcStModality() {
        return bcStModality;
    }

    public void setBcStModality(BcStModality bcStModality) {
        this.bcStModality = bcStModality;
    }

    public String getDeletedAt() {
        return deletedAt;
    }

    public void setDeletedAt(String deletedAt) {
        this.deletedAt = deletedAt;
    }
}
