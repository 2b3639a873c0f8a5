/*
 * Filter with a list of types; getTypes stores an empty list when the field is null, so later
 * calls and additions share it.
 */
package core.kds.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import app.system.FormatUtils;

public class TypesFilter implements Filter<TypesFilter> {

    @SerializedName("types")
    List<String> types;

    public List<String> getTypes() {
        if (FormatUtils.isNull(types))
            types = new ArrayList<>();
        return types;
    }
}
