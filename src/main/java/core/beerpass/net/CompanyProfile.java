/*
 * Holds a company's identity as read from JSON: legal and trade names, website, CNPJ, logo and a
 * nested Theme of colors. The class has getters and no setters, so the values stay as loaded.
 */
package core.beerpass.net;

import com.google.gson.annotations.SerializedName;
import core.model.JsonModel;

public class CompanyProfile implements JsonModel<CompanyProfile> {

    @SerializedName("legal_name")
    private String legalName;
    @SerializedName("trade_name")
    private String tradeName;
    @SerializedName("website")
    private String website;
    @SerializedName("cnpj")
    private String cnpj;
    @SerializedName("logo")
    private String logo;
    /**
     * Like every field here this starts as null, and getColors returns it unchanged, so callers
     * must handle a null Theme.
     */
    @SerializedName("colors")
    private Theme colors;

    public String getLegalName() {
        return legalName;
    }

    public String getTradeName() {
        return tradeName;
    }

    public String getWebsite() {
        return website;
    }

    public String getCnpj() {
        return cnpj;
    }

    public String getLogo() {
        return logo;
    }

    public Theme getColors() {
        return colors;
    }
}
