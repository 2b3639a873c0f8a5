/*
 * Holds an economic-activity record (id, code, name, deletion marker) mapped from JSON keys, and
 * only stores values.
 */
package core.company;

import com.google.gson.annotations.SerializedName;

import core.model.JsonModel;

/**
 * Classe para conter informações de atividade econômica
 */
public class Cnae implements JsonModel<Cnae> {

    @SerializedName("id")
    private Integer id;


    /**
     * The code is a String, so any leading zeros or punctuation in the JSON value are kept as
     * given.
     */
    @SerializedName("code")
    private String code;


    @SerializedName("name")
    private String name;


    /**
     * Kept as received text; these accessors never interpret it as a date or a flag.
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

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDeletedAt() {
		return deletedAt;
	}

	public void setDeletedAt(String deletedAt) {
		this.deletedAt = deletedAt;
	}

}
