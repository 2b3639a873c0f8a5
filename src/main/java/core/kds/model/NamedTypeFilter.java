/*
 * Filter by name and a list of types; getTypes stores an empty list via setTypes when the field is
 * null, though the public field itself can still be read as null.
 */
package core.kds.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import app.system.FormatUtils;

public class NamedTypeFilter implements Filter<NamedTypeFilter> {

    @SerializedName("name")
    private String name;

    @SerializedName("types")
    public List<String> types;

    public String getName() {
        return name;
    }

    public List<String> getTypes() {
        if (FormatUtils.isNull(types))
            setTypes(new ArrayList<>());
        return types;
    }

    public void setTypes(List<String> types) {
        this.types = types;
    }

}
