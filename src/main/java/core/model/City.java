/*
 * Holds one city record, with its JSON keys set by SerializedName and its constraints declared
 * with Validate annotations. Both JSON output methods go through ReflectiveAddressSerializer
 * instead of plain Gson field mapping. The string form also includes null members.
 */
package core.model;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;

import app.validation.annotation.Validate;

import core.json.ReflectiveAddressSerializer;
import core.enums.FieldType;

public class City implements JsonModel<City> {

    /**
     * The table name is fixed per instance and carries no SerializedName. The reflective helpers
     * in JsonModel and ReflectiveMapper only touch annotated fields, so they skip it.
     */
    private final String tableName = "cities";

    @SerializedName("id")
    private Integer id;
    @SerializedName("ibge_code")
    private String ibgeCode;
    @SerializedName("name")
    @Validate(required = true)
    private String name;
    @SerializedName("state")
    @Validate(exactLength = 2)
    private String state;
    @SerializedName("created_at")
    private String createdAt;
    @SerializedName("updated_at")
    @Validate(type = FieldType.DATETIME_FULL)
    private String updatedAt;

    //region getters/setters

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getIbgeCode() {
        return ibgeCode;
    }

    public void setIbgeCode(String ibgeCode) {
        this.ibgeCode = ibgeCode;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }

    //endregion

    @Override
    public JsonElement toJsonElement() {
        // The serializer is called directly, with null passed for both the type and the context,
        // rather than through a Gson instance.
        return new ReflectiveAddressSerializer().serialize(this, null, null);
    }

    @Override
    public String toPrettyJson() {
        // The adapter is registered for the runtime class. serializeNulls keeps null members in
        // the output string.
        return new GsonBuilder()
                .registerTypeAdapter(getClass(), new ReflectiveAddressSerializer())
                .serializeNulls().create().toJson(this);
    }
}
