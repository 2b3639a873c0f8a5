/*
 * Holds the credit data nested in a customer's JSON; Customer.unwrapRecord copies only the credit
 * amount onto the record, and CreditEntry and CreditMovement read it through the customer for
 * their value text.
 */
package core.itap.sale;

import com.google.gson.annotations.SerializedName;

import app.validation.annotation.Validate;
import core.model.JsonModel;

import static core.enums.FieldType.CNPJ;
import static core.enums.FieldType.DOUBLE;
import static core.enums.FieldType.INTEGER;

public class CreditInfo implements JsonModel<CreditInfo> {

	@SerializedName("person_id")
	@Validate(type = INTEGER)
	private Integer personId;

	@SerializedName("cnpj")
	@Validate(type = CNPJ)
	private String cnpj;

	/**
	 * Credit and type are marked required; person id and CNPJ carry only a type check.
	 */
	@SerializedName("credit")
	@Validate(required = true, type = DOUBLE)
	private Double credit;

	@SerializedName("type")
	@Validate(required = true)
	private String type;

	/* Getters and Setters */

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
