/*
 * Represents a company's PIS/COFINS group as a plain data object whose fields Gson maps to and
 * from the snake_case JSON keys given in the annotations. It holds the two rates, a default flag,
 * the nested PIS and COFINS tax groups and a deletion marker, exposed through getters and setters
 * with no checks.
 */
package core.d.c.h.piscofins;

import com.google.gson.annotations.SerializedName;

import core.model.JsonModel;

/**
 * Classe para definição de grupo de PIS/COFINS da empresa
 */
public class PisCofinsGroup implements JsonModel<PisCofinsGroup> {

    /**
     * Boxed Integer, so an object built without an id or read from JSON without the key keeps null
     * rather than zero.
     */
    @SerializedName("id")
    private Integer id;

    @SerializedName("name")
    private String name;

    /**
     * Boxed like the COFINS rate, so a missing rate stays null and is not read as 0.0.
     */
    @SerializedName("percent_pis")
    private Double percentPis;

    @SerializedName("percent_cofins")
    private Double percentCofins;

    @SerializedName("additional_info")
    private String additionalInfo;

    /**
     * Primitive boolean, so when the flg_default key is missing Gson leaves it false instead of
     * null.
     */
    @SerializedName("flg_default")
    private boolean defaultFlag;

    @SerializedName("cofins_group_tributario")
    private CofinsGroup cofinsGroupTax;

    @SerializedName("pis_group_tributario")
    private PisGroup pisGroupTax;

    /**
     * Kept as the raw JSON string with no date parsing.
     */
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

	public Double getPercentPis() {
		return percentPis;
	}

	public void setPercentPis(Double percentPis) {
		this.percentPis = percentPis;
	}

	public Double getPercentCofins() {
		return percentCofins;
	}

	public void setPercentCofins(Double percentCofins) {
		this.percentCofins = percentCofins;
	}

	public String getAdditionalInfo() {
		return additionalInfo;
	}

	public void setAdditionalInfo(String additionalInfo) {
		this.additionalInfo = additionalInfo;
	}

	public boolean isDefaultFlag() {
		return defaultFlag;
	}

	public void setDefaultFlag(boolean defaultFlag) {
		this.defaultFlag = defaultFlag;
	}

	public CofinsGroup getCofinsGroupTax() {
		return cofinsGroupTax;
	}

	public void setCofinsGroupTax(CofinsGroup cofinsGroupTax) {
		this.cofinsGroupTax = cofinsGroupTax;
	}

	public PisGroup getPisGroupTax() {
		return pisGroupTax;
	}

	public void setPisGroupTax(PisGroup pisGroupTax) {
		this.pisGroupTax = pisGroupTax;
	}

	public String getDeletedAt() {
		return deletedAt;
	}

	public void setDeletedAt(String deletedAt) {
		this.deletedAt = deletedAt;
	}

	/**
	 * Alias that returns the same object as getPisGroupTax; getCofins mirrors it for the COFINS
	 * group.
	 */
	public PisGroup getPis() {
		return getPisGroupTax();
	}

	public CofinsGroup getCofins() {
		return getCofinsGroupTax();
	}
}
