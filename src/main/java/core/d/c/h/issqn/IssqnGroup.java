/*
 * Holds one ISSQN group read from JSON: name, rate, indicator texts, default flag and deletion
 * marker. ProductTax refers to it through issqnGroup.
 */
package core.d.c.h.issqn;

import com.google.gson.annotations.SerializedName;

import core.model.JsonModel;

/**
 * Classe para definição de grupo de ISSQN da empresa
 */
public class IssqnGroup implements JsonModel<IssqnGroup> {

    @SerializedName("id")
    private Integer id;

    @SerializedName("name")
    private String name;

    /**
     * The JSON key valiq maps to issRate. The rate arrives as a String, so callers must parse it
     * before any arithmetic.
     */
    @SerializedName("valiq")
    private String issRate;

    /**
     * The indicator is kept as raw text from the indiss key.
     */
    @SerializedName("indiss")
    private String issIndiss;
    
    /**
     * Read from the indincentivo key and stored as text without interpretation.
     */
    @SerializedName("indincentivo")
    private String incentiveIndicator;
    
    /**
     * This is a primitive boolean, false when flg_default is missing.
     */
    @SerializedName("flg_default")
    private boolean defaultFlag;

    @SerializedName("deleted_at")
    private String deletedAt;

    
    
    /*
    |--------------------------------------------------
    | Getters e Setters
    |--------------------------------------------------
     */

	
	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getIssRate() {
		return issRate;
	}

	public void setIssRate(String issRate) {
		this.issRate = issRate;
	}

	public String getIssIndiss() {
		return issIndiss;
	}

	public void setIssIndiss(String issIndiss) {
		this.issIndiss = issIndiss;
	}

	public String getIncentiveIndicator() {
		return incentiveIndicator;
	}

	public void setIncentiveIndicator(String incentiveIndicator) {
		this.incentiveIndicator = incentiveIndicator;
	}

	public boolean isDefaultFlag() {
		return defaultFlag;
	}

	public void setDefaultFlag(boolean defaultFlag) {
		this.defaultFlag = defaultFlag;
	}

	public String getDeletedAt() {
		return deletedAt;
	}

	public void setDeletedAt(String deletedAt) {
		this.deletedAt = deletedAt;
	}

}
