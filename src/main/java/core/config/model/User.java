/*
 * Represents a user read from JSON, with identity, profile, display flags, several passwords,
 * discount limits and permissions. hasPermission looks up a permission by name in the lazily
 * created permission list, treating an empty name or an unlisted permission as granted.
 * Serialization goes through UserSerializer, both for pretty JSON and for JSON elements.
 */
package core.config.model;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;

import app.system.FormatUtils;
import core.json.UserSerializer;
import core.model.JsonModel;

import java.util.ArrayList;
import java.util.List;

public class User implements JsonModel<User> {

    @SerializedName("userId")
    private String userId;

    @SerializedName("name")
    private String name;

    @SerializedName("username")
    private String username;

    @SerializedName("profile")
    private String profile;

    /**
     * showInPos is primitive and reads as false when absent. showInOpenPos is a Boolean whose null
     * is resolved by isShowInOpenPosOrDefault.
     */
    @SerializedName("showInPos")
    private boolean showInPos;

    @SerializedName("show_in_open_pos")
    private Boolean showInOpenPos;

    @SerializedName("password")
    private String password;

    @SerializedName("pdvPassword")
    private String pdvPassword;

    @SerializedName("attendance_password")
    private String attendancePassword;

    /**
     * Boxed, so a missing limit stays null rather than 0, and callers must check for null before
     * unboxing.
     */
    @SerializedName("max_discount")
    private Double maxDiscount;

    @SerializedName("max_discount_product")
    private Double maxDiscountProduct;

    @SerializedName("permissions")
    private List<Permission> permissions;

    @SerializedName("deletedAt")
    private String deletedAt;

    @SerializedName("updatedAt")
    private String updatedAt;

    public User() {
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getProfile() {
        return profile;
    }

    public void setProfile(String profile) {
        this.profile = profile;
    }

    public boolean isShowInPos() {
        return showInPos;
    }

    public void setShowInPos(boolean showInPos) {
        this.showInPos = showInPos;
    }

    public Boolean getShowInOpenPos() {
        return showInOpenPos;
    }

    public void setShowInOpenPos(Boolean showInOpenPos) {
        this.showInOpenPos = showInOpenPos;
    }

    /**
     * Only an explicit false gives false, while null and TRUE both give true. The null check comes
     * first, so the comparison with true never unboxes a null.
     */
    public boolean isShowInOpenPosOrDefault() {
        return getShowInOpenPos() == null || getShowInOpenPos() == true;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getPdvPassword() {
        return pdvPassword;
    }

    public void setPdvPassword(String pdvPassword) {
        this.pdvPassword = pdvPassword;
    }

    public String getAttendancePassword() {
        return attendancePassword;
    }

    public void setAttendancePassword(String attendancePassword) {
        this.attendancePassword = attendancePassword;
    }

    public Double getMaxDiscount() {
        return maxDiscount;
    }

    public void setMaxDiscount(Double maxDiscount) {
        this.maxDiscount = maxDiscount;
    }

    public Double getMaxDiscountProduct() {
        return maxDiscountProduct;
    }

    public void setMaxDiscountProduct(Double maxDiscountProduct) {
        this.maxDiscountProduct = maxDiscountProduct;
    }

    /**
     * Unlike a plain getter, this stores the new empty list when the field is null, so permissions
     * added to the returned list are kept on the user.
     */
    public List<Permission> getPermissions() {
        if (FormatUtils.isNull(permissions))
            setPermissions(new ArrayList<>());

        return permissions;
    }

    public void setPermissions(List<Permission> permissions) {
        this.permissions = permissions;
    }

    public String getDeletedAt() {
        return deletedAt;
    }

    public void setDeletedAt(String deletedAt) {
        this.deletedAt = deletedAt;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }

    public boolean hasPermission(String permission) {
        // An empty requested name counts as granted without looking at the list.
        if (FormatUtils.isEmptyText(permission))
            return true;

        // Names are compared with equals, so matching is case-sensitive and only the first entry
        // with that name counts. With a single entry ("discount", has false), asking for
        // "discount" gives false, while "Discount" or "refund" gives true.
        Permission result = getPermissions()
                .stream()
                .filter(p -> permission.equals(p.getName()))
                .findFirst()
                .orElse(null);

        // A permission missing from the list counts as granted
        return FormatUtils.isNull(result) || result.isHas();
    }

    @Override
    public String toPrettyJson() {
        // Registers UserSerializer for this object's runtime class and turns on serializeNulls for
        // the Gson instance it builds.
        return new GsonBuilder().registerTypeAdapter(getClass(), new UserSerializer()).serializeNulls().create().toJson(this);
    }

    @Override
    public JsonElement toJsonElement() {
        // Calls the serializer directly with null type and context, without building a Gson
        // instance or its serializeNulls setting.
        return new UserSerializer().serializeUser(this, null, null);
    }

}
