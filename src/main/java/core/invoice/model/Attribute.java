package core.invoice.model;

import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;

import core.annotations.ExportedField;
import core.json.serializer.AttributeSerializer;
import core.model.JsonModel;
import lombok.Getter;
import lombok.Setter;

import java.util.ArrayList;
import java.util.List;

/**
 * Atributo (grupo de opções) de um produto vendido.
 */
@Getter
@Setter
public class Attribute implements JsonModel<Attribute> {

    @ExportedField
    @SerializedName("id")
    private String id;

    @SerializedName("product_id")
    private String productId;

    @ExportedField
    @SerializedName("name")
    private String name;

    @ExportedField
    @SerializedName("code")
    private String code;

    @SerializedName("grid_id")
    private String gridId;

    @SerializedName("type")
    private String type;

    @SerializedName("note")
    private String note;

    @SerializedName("charge")
    private String charge;

    @SerializedName("charge_from")
    private Double chargeFrom;

    @SerializedName("stock_consumption")
    private String stockConsumption;

    @SerializedName("min")
    private Double min;

    @SerializedName("max")
    private Double max;

    @SerializedName("show_photo")
    private boolean showPhoto;

    @SerializedName("order")
    private Integer order;

    @SerializedName("is_selected")
    private boolean selected;

    @SerializedName("is_invalid")
    private boolean invalid;

    @SerializedName("deleted_at")
    private String deletedAt;

    @ExportedField
    @SerializedName("options")
    private List<AttributeOption> options;

    public List<AttributeOption> getOptions() {
        if (options == null) {
            setOptions(new ArrayList<>());
        }
        return options;
    }

    @Override
    public String getKey() {
        return id;
    }

    @Override
    public JsonElement toJsonElement() {
        return new AttributeSerializer().toJsonElement(this, null, null);
    }

    @Override
    public boolean isValid() {
        try {
            if (Long.parseLong(getId()) <= 0) {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        for (AttributeOption option : getOptions()) {
            if (!option.isValid()) {
                return false;
            }
        }
        return true;
    }

    public List<AttributeOption> getOptionals() {
        return getOptions();
    }

    public void setOptionals(List<AttributeOption> optionals) {
        setOptions(optionals);
    }

    public List<AttributeOption> getValue() {
        return getOptions();
    }

    public void setOnline(boolean online) {
        setSelected(online);
    }

    // A observação do atributo diz como imprimir as opções: numeradas ou ocultas
    public boolean isNumbered() {
        return "numbered".equalsIgnoreCase(note);
    }

    public boolean isHidden() {
        return "hidden".equalsIgnoreCase(note);
    }
}
