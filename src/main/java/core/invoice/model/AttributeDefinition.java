/*
 * Holds a named, typed attribute definition with a numeric order, each field bound to the JSON key
 * of the same name for Gson.
 */
package core.invoice.model;

import com.google.gson.annotations.SerializedName;

import core.model.JsonModel;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class AttributeDefinition implements JsonModel<AttributeDefinition> {

    @SerializedName("name")
    private String name;

    @SerializedName("type")
    private String type;

    @SerializedName("order")
    private Integer order;
}
