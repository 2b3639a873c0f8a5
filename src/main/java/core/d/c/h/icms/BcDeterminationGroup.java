/*
 * Binds one JSON group object to a numeric id, a reduction percentage, a nested BcModality record
 * and a deleted_at text. The plain accessors neither check nor convert any value.
 */
package core.d.c.h.icms;

import com.google.gson.annotations.SerializedName;

import core.model.JsonModel;

public class BcDeterminationGroup implements JsonModel<BcDeterminationGroup> {
    @SerializedName("id")
    private Integer groupId;
    /**
     * Boxed Double, so a missing key stays null rather than 0. Unboxing it into a double without a
     * null check throws NullPointerException.
     */
    @SerializedName("percent_reducao_bc")
    private Double percentReducaoBc;
    @SerializedName("icms_modalidade_bc")
    private BcModality bcModality;
    /**
     * Kept as raw text; nothing here parses it as a date or acts on whether it is set.
     */
    @SerializedName("deleted_at")
    private String deletedAt;

    public Integer getGroupId() {
        return groupId;
    }

    public void setGroupId(Integer groupId) {
        this.groupId = groupId;
    }

    public Double getPercentReducaoBc() {
        return percentReducaoBc;
    }

    public void setPercentReducaoBc(Double percentReducaoBc) {
        this.percentReducaoBc = percentReducaoBc;
    }

    public BcModality getBcModality() {
        return bcModality;
    }

    public void setBcModality(BcModality bcModality) {
        this.bcModality = bcModality;
    }

    public String getDeletedAt() {
        return deletedAt;
    }

    public void setDeletedAt(String deletedAt) {
        this.deletedAt = deletedAt;
    }
}
