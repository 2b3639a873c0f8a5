/*
 * Holds the software house's address, name and registration numbers, mapped from a mix of
 * upper-case and lower-case JSON keys. getDocument returns the CNPJ under another name.
 */
package core.company;

import com.google.gson.annotations.SerializedName;

import core.model.JsonModel;

/**
 * Classe para definir informações sobre a software house
 */
public class SoftwareHouse implements JsonModel<SoftwareHouse> {

	


    @SerializedName("address")
    private String address;
    
    
    /**
     * The keys "IM", "CNPJ" and "IE" are upper-case while "address" and "name" are lower-case, and
     * Gson matches them exactly. A payload using another case leaves these fields null.
     */
    @SerializedName("IM")
    protected String im;
    
    
    @SerializedName("name")
	private String name;
    

	@SerializedName("CNPJ")
    private String cnpj;
	

	@SerializedName("IE")
    private String ie;
	

    
    /*
    |--------------------------------------------------
    | Getters e Setters
    |--------------------------------------------------
     */


    public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getIm() {
		return im;
	}

	public void setIm(String im) {
		this.im = im;
	}

	public String getIe() {
		return ie;
	}
	

	public void setIe(String ie) {
		this.ie = ie;
	}
	

	public String getCnpj() {
		return cnpj;
	}

	public void setCnpj(String cnpj) {
		this.cnpj = cnpj;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

    public String getDocument() {
        // Returns the same value as getCnpj, and null when the CNPJ key was absent.
        return getCnpj();
    }
}
