/*
 * Models one selectable option of an attribute for JSON, keeping its value as a Double but
 * exposing it as a decimal string. Both component lists are created on first access, so their
 * getters never return null and callers can add to them directly. getChosenComponents, getValue
 * and isAvailableForSale are aliases over removedComponents, unitaryValue and availableForSale.
 * isEquivalentTo compares two options by id and by the multiset of removed component ids, and
 * isValid checks the id, the value and each removed component.
 */
package core.invoice.model;

import com.google.gson.annotations.SerializedName;

import core.annotations.CachedField;
import core.annotations.ExportedField;
import core.annotations.ReadOnlyField;
import core.annotations.TransientField;
import core.model.JsonModel;
import app.system.FormatUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class AttributeOption implements JsonModel<AttributeOption> {
    
    @ExportedField
    @CachedField
    @SerializedName(value = "id")
    private String id;

    @ExportedField
    @SerializedName(value = "attribute_id")
    private String attributeId;

    @ExportedField
    @SerializedName(value = "code")
    private String code;

    @ExportedField
    @SerializedName(value = "modifies_production_parameters")
    private Boolean modifiesProductionParameters;

    @ReadOnlyField
    @ExportedField
    @SerializedName(value = "name")
    private String name;

    @ExportedField
    @CachedField
    @SerializedName(value = "unitary_value")
    private Double unitaryValue;

    @SerializedName(value = "order")
    private Integer order;

    @SerializedName(value = "components")
    private List<OptionalAttribute> components;

    @TransientField
    @ExportedField
    @SerializedName(value = "removedComponents")
    private List<OptionalAttribute> removedComponents;

    @TransientField
    @SerializedName(value = "available_for_sale")
    private boolean availableForSale;

    @TransientField
    @ExportedField
    @SerializedName(value = "is_selected")
    private boolean selected;

    @TransientField
    @SerializedName(value = "is_invalid")
    private boolean invalid;

    @SerializedName(value = "deleted_at")
    private String deletedAt;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getAttributeId() {
        return attributeId;
    }

    public void setAttributeId(String attributeId) {
        this.attributeId = attributeId;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    /**
     * Collapses the nullable flag to a primitive: when FormatUtils.isNull reports the Boolean as
     * null the result is false, and the && keeps it from being unboxed in that case.
     */
    public boolean isModifiesProductionParameters() {
        return !FormatUtils.isNull(getModifiesProductionParameters()) && getModifiesProductionParameters();
    }

    public Boolean getModifiesProductionParameters() {
        return modifiesProductionParameters;
    }

    public void setModifiesProductionParameters(Boolean modifiesProductionParameters) {
        this.modifiesProductionParameters = modifiesProductionParameters;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Returns null when no value is set, otherwise Double.toString of the stored number, so a
     * value set as "1.50" reads back as "1.5" and one set as "10000000" reads back as "1.0E7".
     */
    public String getUnitaryValue() {
        return unitaryValue == null ? null : unitaryValue.toString();
    }

    /**
     * Null and empty text clear the value; any other text is parsed through BigDecimal, which
     * throws NumberFormatException on text it cannot read, and is then narrowed to a double.
     */
    public void setUnitaryValue(String unitaryValue) {
        this.unitaryValue = unitaryValue == null || unitaryValue.isEmpty() ? null : new BigDecimal(unitaryValue).doubleValue();
    }

    public Integer getOrder() {
        return order;
    }

    public void setOrder(Integer order) {
        this.order = order;
    }

    /**
     * A null list is replaced by a new ArrayList stored on the option, so items added to the
     * returned list stay here.
     */
    public List<OptionalAttribute> getComponents() {
        if (components == null) {
            setComponents(new ArrayList<>());
        }
        return components;
    }

    public void setComponents(List<OptionalAttribute> components) {
        this.components = components;
    }

    /**
     * Same lazy creation as getComponents.
     */
    public List<OptionalAttribute> getRemovedComponents() {
        if (removedComponents == null) {
            setRemovedComponents(new ArrayList<>());
        }
        return removedComponents;
    }

    public void setRemovedComponents(List<OptionalAttribute> removedComponents) {
        this.removedComponents = removedComponents;
    }

    public boolean getAvailableForSale() {
        return availableForSale;
    }

    public void setAvailableForSale(boolean availableForSale) {
        this.availableForSale = availableForSale;
    }

    public boolean getSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean getInvalid() {
        return invalid;
    }

    public void setInvalid(boolean invalid) {
        this.invalid = invalid;
    }

    public String getDeletedAt() {
        return deletedAt;
    }

    public void setDeletedAt(String deletedAt) {
        this.deletedAt = deletedAt;
    }

    /**
     * Requires this option's id and every removed component id to be non-null. After matching ids
     * and list sizes, it counts for each removed component here how many entries share its id in
     * both lists; for example [A, A, B] against [A, B, B] has equal sizes, but A counts 2 here and
     * 1 there, so the result is false. Components match only by id and list order does not matter.
     */
    public boolean isEquivalentTo(AttributeOption option) {
        if (!getId().equals(option.getId())) {
            return false;
        }
        if (getRemovedComponents().size() != option.getRemovedComponents().size()) {
            return false;
        }
        for (OptionalAttribute component : getRemovedComponents()) {
            long otherCount = option.getRemovedComponents().stream().filter(additional -> {
                return additional.getId().equals(component.getId());
            }).count();

            long curentCount = getRemovedComponents().stream().filter(additional -> {
                return additional.getId().equals(component.getId());
            }).count();

            if (otherCount != curentCount) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean isValid() {
        boolean isValid = true;

        try {

            // parseLong throws on a null or non-numeric id, which the catch below turns into
            // false; ids such as "0" or "-3" are rejected here.
            if (Long.parseLong(this.getId()) <= 0) {
                return false;
            }

            // The text comes from getUnitaryValue, so a missing value passes and only a negative
            // one such as -2.5 fails.
            String unitaryValueStr = this.getUnitaryValue();
            if (unitaryValueStr != null && (unitaryValueStr.isEmpty() || new BigDecimal(unitaryValueStr).signum() < 0)) {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        // Only removed components are checked; the components list is not looked at here.
        for (OptionalAttribute component : this.getRemovedComponents()) {
            if (!component.isValid()) {
                return false;
            }
        }
        return isValid;
    }

    public String getValue() {
        return getUnitaryValue();
    }

    public void setValue(String value) {
        setUnitaryValue(value);
    }

    public boolean isAvailableForSale() {
        return getAvailableForSale();
    }

    /**
     * Returns the same list object as getRemovedComponents, so changes made through either name
     * are shared.
     */
    public List<OptionalAttribute> getChosenComponents() {
        return getRemovedComponents();
    }
}
