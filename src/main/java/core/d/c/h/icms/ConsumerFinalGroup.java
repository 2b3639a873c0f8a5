/*
 * Binds IcmsConfig's icms_group_consumidor_final JSON object to an id, a name and a deleted_at
 * text. The accessors store and return these values as they are.
 */
package core.d.c.h.icms;

import com.google.gson.annotations.SerializedName;

import core.model.JsonModel;

public class ConsumerFinalGroup implements JsonModel<ConsumerFinalGroup> {
    /**
     * Boxed Integer: a JSON object without id leaves this null. Comparing it or unboxing it as an
     * int then throws NullPointerException.
     */
    @SerializedName("id")
    private Integer groupId;
    @SerializedName("name")
    private String groupName;
    @SerializedName("deleted_at")
    private String deletedAt;

    public Integer getGroupId() {
        return groupId;
    }

    public void setGroupId(Integer groupId) {
        this.groupId = groupId;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getDeletedAt() {
        return deletedAt;
    }

    public void setDeletedAt(String deletedAt) {
        this.deletedAt = deletedAt;
    }
}
