/*
 * Holds a credit amount and its type, optionally tied to a person id or CNPJ, as a JSON model
 * whose fields map to snake_case keys. Customer keeps one in its credit field. Movement and
 * Customer.unwrapRecord read only the amount from it.
 */
package core.beerpass.model;

import app.validation.annotation.Validate;
import com.google.gson.annotations.SerializedName;
import core.enums.FieldType;
import core.model.JsonModel;

public class CreditInfo implements JsonModel<CreditInfo> {

    @SerializedName("person_id")
    @Validate(type = FieldType.INTEGER)
    private Integer personId;
    @SerializedName("cnpj")
    @Validate(type = FieldType.CNPJ)
    private String cnpj;
    /**
     * Boxed, so it can be null even though the annotation marks it required; Movement turns a null
     * amount into null credit text.
     */
    @SerializedName("credit")
    @Validate(required = true, type = FieldType.DOUBLE)
    private Double credit;
    @SerializedName("type")
    @Validate(required = true)
    private String type;

    public Integer getPersonId() {
        return personId;
    }

    public void setPersonId(Integer personId) {
        this.personId = personId;
    }

    public String getCnpj() {
        return cnpj;
    }

    public void setCnpj(String cnpj) {
        this.cnpj = cnpj;
    }

    public Double getCredit() {
        return credit;
    }

    public void setCredit(Double credit) {
        this.credit = credit;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

}
