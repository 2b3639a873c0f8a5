/*
 * Carries a company certificate record as read from JSON: content, pass, validity flag, expiration
 * date and deletion marker. It only stores and returns values and performs no checks of its own.
 */
package core.company;

import com.google.gson.annotations.SerializedName;

import core.model.JsonModel;

/**
 * Classe para  definir certificado atribuído a companhia
 */
public class Certificate implements JsonModel<Certificate> {
	
	@SerializedName("id")
    private Integer id;


    @SerializedName("content")
    private String content;


    @SerializedName("pass")
    private String pass;


    /**
     * This is a boxed Boolean, so a missing key leaves null, and callers must tell null apart from
     * false before unboxing.
     */
    @SerializedName("is_valid")
    private Boolean isValid;


    /**
     * Kept as raw text; nothing here parses or compares it as a date.
     */
    @SerializedName("expiration_date")
    private String expirationDate;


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

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getPass() {
		return pass;
	}

	public void setPass(String pass) {
		this.pass = pass;
	}

	public Boolean getValid() {
		return isValid;
	}

	public void setValid(Boolean isValid) {
		this.isValid = isValid;
	}

	public String getExpirationDate() {
		return expirationDate;
	}

	public void setExpirationDate(String expirationDate) {
		this.expirationDate = expirationDate;
	}

	public String getDeletedAt() {
		return deletedAt;
	}

	public void setDeletedAt(String deletedAt) {
		this.deletedAt = deletedAt;
	}

}
