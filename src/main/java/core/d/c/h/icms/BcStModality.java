/*
 * Binds the nested icms_modalidade_bcst JSON object held by StGroup: an id, a code and a
 * deleted_at text, each with a plain getter and setter.
 */
package core.d.c.h.icms;

import com.google.gson.annotations.SerializedName;

import core.model.JsonModel;

public class BcStModality implements JsonModel<BcStModality> {
    @SerializedName("id")
    private Integer groupId;
    /**
     * The code is held as text, so a quoted value such as "01" keeps its leading zero instead of
     * becoming the number 1.
     */
    @SerializedName("code")
    private String code;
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

    public String getDeletedAt() {
        return deletedAt;
    }

    public void setDeletedAt(String deletedAt) {
        this.deletedAt = deletedAt;
    }
}
