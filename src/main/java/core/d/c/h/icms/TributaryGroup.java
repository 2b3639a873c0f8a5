/*
 * Binds IcmsConfig's icms_group_tributario JSON object to an id, a code text, a yes/no flag and a
 * deleted_at text, with plain accessors.
 */
package core.d.c.h.icms;

import com.google.gson.annotations.SerializedName;

import core.model.JsonModel;

public class TributaryGroup implements JsonModel<TributaryGroup> {
    @SerializedName("id")
    private Integer groupId;
    /**
     * The code is kept as text, so a quoted value like "00" keeps both digits instead of
     * collapsing to 0.
     */
    @SerializedName("code")
    private String code;
    /**
     * Primitive boolean read through getSimplesNacional. An absent flg_simples_nacional key leaves
     * it false.
     */
    @SerializedName("flg_simples_nacional")
    private boolean simplesNacional;
    @SerializedName("deleted_at")
    private String deletedAt;

    public Integer getGroupId() {
        return groupId;
    }

    public void setGroupId(Integer groupId) {
        this.groupId = groupId;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public boolean getSimplesNacional() {
        return simplesNacional;
    }

    public void setSimplesNacional(boolean simplesNacional) {
        this.simplesNacional = simplesNacional;
    }

    public String getDeletedAt() {
        return deletedAt;
    }

    public void setDeletedAt(String deletedAt) {
        this.deletedAt = deletedAt;
    }
}
