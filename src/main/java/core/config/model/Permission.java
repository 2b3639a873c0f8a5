/*
 * Pairs a permission name with a flag saying whether it is granted. User.hasPermission matches
 * entries by exact name and reads the flag.
 */
package core.config.model;

import com.google.gson.annotations.SerializedName;

import core.model.JsonModel;

public class Permission implements JsonModel<Permission> {

    @SerializedName("name")
    private String name;

    @SerializedName("has")
    private boolean has;

    public Permission() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isHas() {
        return has;
    }

    public void setHas(boolean has) {
        this.has = has;
    }
}
