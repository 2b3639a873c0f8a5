/*
 * Binds one entry of IcmsConfig's icms_groups_interestadual list: an id, a uf text, an aliquota
 * number and a deleted_at text, with plain accessors.
 */
package core.d.c.h.icms;

import com.google.gson.annotations.SerializedName;

import core.model.JsonModel;

public class InterstateGroup implements JsonModel<InterstateGroup> {
    @SerializedName("id")
    private Integer groupId;
    /**
     * The uf is stored as given, with no normalisation. Two entries whose uf differ only in case
     * count as different text.
     */
    @SerializedName("uf")
    private String uf;
    /**
     * Boxed Double: null when aliquota is missing, so check it before any arithmetic to avoid
     * NullPointerException on unboxing.
     */
    @SerializedName("aliquota")
    private Double aliquota;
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

    public Double getAliquota() {
        return aliquota;
    }

    public void setAliquota(Double aliquota) {
        this.aliquota = aliquota;
    }

    public String getDeletedAt() {
        return deletedAt;
    }

    public void setDeletedAt(String deletedAt) {
        this.deletedAt = deletedAt;
    }
}
