/*
 * Gathers a product's tax settings as read from JSON. It holds nested groups for IBPT rates, ICMS,
 * IPI, PIS/COFINS, ISSQN and IBS/CBS, plus FCP percentages, fiscal codes such as NCM, CFOP and
 * CEST, NF-e SC fields, ANP product data and the consumer state. Each getter returns the stored
 * value or reference as is, so nothing is computed or defaulted here, and any key missing from the
 * JSON reads as null. The nested groups are shared references, so changing one through a getter
 * changes it inside this object.
 */
package core.d.c.h.product;

import com.google.gson.annotations.SerializedName;

import core.model.JsonModel;
import core.d.c.h.ibpt.TaxRates;
import core.d.c.h.icms.IcmsConfig;
import core.d.c.h.ibscbs.TaxClassification;
import core.d.c.h.ipi.IpiGroup;
import core.d.c.h.piscofins.PisCofinsGroup;
import core.d.c.h.issqn.IssqnGroup;

/**
 * Classe para definir impostos de Produto da API 
 */
public class ProductTax implements JsonModel<ProductTax> {


    /**
     * Filled from the ibpt key and returned as stored.
     */
    @SerializedName("ibpt")
    private TaxRates ibpt;


    /**
     * The JSON key icms_group maps to an IcmsConfig object; the field keeps the key's wording.
     */
    @SerializedName("icms_group")
    private IcmsConfig icmsGroup;


    /**
     * An IpiGroup carries its own IpiTaxGroup and IpiFramework, so a product reaches the IPI code
     * via getIpiGroup().getIpiGroupTax().getCode(), with a null check at each step.
     */
    @SerializedName("ipi_group")
    private IpiGroup ipiGroup;


    /**
     * From here the PIS and COFINS CSTs are getPisCofinsGroup().getPis().getCst() and
     * getPisCofinsGroup().getCofins().getCst(); any link in either chain may be null.
     */
    @SerializedName("pis_cofins_group")
    private PisCofinsGroup pisCofinsGroup;


    /**
     * The ISSQN rate inside is a String, unlike the Double percentages on this class.
     */
    @SerializedName("issqn_group")
    private IssqnGroup issqnGroup;

    
    /**
     * The three FCP percentages are boxed Doubles. Each is null when its key is absent, and none
     * is derived from another.
     */
    @SerializedName("percent_fcp")
    private Double percentFcp;
    
	@SerializedName("percent_fcpst_ret")
    private Double percentFcpstRet;
    
	@SerializedName("percent_fcpst")
    private Double percentFcpst;
    
    /**
     * NCM, CFOP and CEST are kept as text, so leading zeros survive, and nothing checks their
     * length or digits.
     */
    @SerializedName("ncm")
    private String ncm;
    
    @SerializedName("cfop")
    private String cfop;
    
	@SerializedName("cest")
    private String cest;
    
	/**
	 * Read from icms_origem_mercadoria; the Java name is shorter than the key.
	 */
	@SerializedName("icms_origem_mercadoria")
    private String icmsOrigin;
    
	/**
	 * The JSON key is cbenf while the field is cbenef. The annotation, not the field name, decides
	 * which key is read.
	 */
	@SerializedName("cbenf")
    private String cbenef;
	
	/**
	 * This is the only protected field here, so subclasses and classes in this package can write
	 * it directly as well as through the setter.
	 */
	@SerializedName("nfe_sc_situacao_tributaria")
    protected String nfeScSituacaoTributaria;
	
	/**
	 * The NF-e SC fields are plain strings with no defaults and no checks.
	 */
	@SerializedName("nfe_sc_iat")
    private String nfeScIat;
	
	@SerializedName("nfe_sc_ippt")
    private String nfeScIppt;
	
	@SerializedName("nfe_sc_totalizador")
    private String nfeScTotalizador;
    
    /**
     * The ANP code and description are independent strings; setting one does not fill the other.
     */
    @SerializedName("code_product_anp")
    private String codeProductAnp;
    
    @SerializedName("description_anp")
    private String descriptionAnp;
    
    /**
     * Stored exactly as given under uf_cons.
     */
    @SerializedName("uf_cons")
    private String ufCons;
    
    /**
     * The key ibs_cbs maps to a TaxClassification, which is null when the product has no such
     * entry.
     */
    @SerializedName("ibs_cbs")
    private TaxClassification ibsCbs;

    
    /*
    |--------------------------------------------------
    | Getters e Setters
    |--------------------------------------------------
     */

    public TaxRates getIbpt() {
        return ibpt;
    }

    public void setIbpt(TaxRates ibpt) {
        this.ibpt = ibpt;
    }

    public IcmsConfig getIcmsGroup() {
        return icmsGroup;
    }

    public void setIcmsGroup(IcmsConfig icmsGroup) {
        this.icmsGroup = icmsGroup;
    }

    public IpiGroup getIpiGroup() {
        return ipiGroup;
    }

    public void setIpiGroup(IpiGroup ipiGroup) {
        this.ipiGroup = ipiGroup;
    }

    public PisCofinsGroup getPisCofinsGroup() {
        return pisCofinsGroup;
    }

    public void setPisCofinsGroup(PisCofinsGroup pisCofinsGroup) {
        this.pisCofinsGroup = pisCofinsGroup;
    }

    public IssqnGroup getIssqnGroup() {
        return issqnGroup;
    }

    public void setIssqnGroup(IssqnGroup issqnGroup) {
        this.issqnGroup = issqnGroup;
    }
    
	public Double getPercentFcp() {
		return percentFcp;
	}

	public void setPercentFcp(Double percentFcp) {
		this.percentFcp = percentFcp;
	}

	public Double getPercentFcpstRet() {
		return percentFcpstRet;
	}

	public void setPercentFcpstRet(Double percentFcpstRet) {
		this.percentFcpstRet = percentFcpstRet;
	}

	public Double getPercentFcpst() {
		return percentFcpst;
	}

	public void setPercentFcpst(Double percentFcpst) {
		this.percentFcpst = percentFcpst;
	}

	public String getNcm() {
		return ncm;
	}

	public void setNcm(String ncm) {
		this.ncm = ncm;
	}

	public String getCfop() {
		return cfop;
	}

	public void setCfop(String cfop) {
		this.cfop = cfop;
	}

	public String getCest() {
		return cest;
	}

	public void setCest(String cest) {
		this.cest = cest;
	}

	public String getIcmsOrigin() {
		return icmsOrigin;
	}

	public void setIcmsOrigin(String icmsOrigin) {
		this.icmsOrigin = icmsOrigin;
	}

	public String getCbenef() {
		return cbenef;
	}

	public void setCbenef(String cbenef) {
		this.cbenef = cbenef;
	}

	public String getNfeScIat() {
		return nfeScIat;
	}

	public void setNfeScIat(String nfeScIat) {
		this.nfeScIat = nfeScIat;
	}

	public String getNfeScIppt() {
		return nfeScIppt;
	}

	public void setNfeScIppt(String nfeScIppt) {
		this.nfeScIppt = nfeScIppt;
	}

	public String getNfeScSituacaoTributaria() {
		return nfeScSituacaoTributaria;
	}

	public void setNfeScSituacaoTributaria(String nfeScSituacaoTributaria) {
		this.nfeScSituacaoTributaria = nfeScSituacaoTributaria;
	}

	public String getNfeScTotalizador() {
		return nfeScTotalizador;
	}

	public void setNfeScTotalizador(String nfeScTotalizador) {
		this.nfeScTotalizador = nfeScTotalizador;
	}

	public String getCodeProductAnp() {
		return codeProductAnp;
	}

	public void setCodeProductAnp(String codeProductAnp) {
		this.codeProductAnp = codeProductAnp;
	}

	public String getDescriptionAnp() {
		return descriptionAnp;
	}

	public void setDescriptionAnp(String descriptionAnp) {
		this.descriptionAnp = descriptionAnp;
	}

	public String getUfCons() {
		return ufCons;
	}

	public void setUfCons(String ufCons) {
		this.ufCons = ufCons;
	}

	public TaxClassification getIbsCbs() {
		return ibsCbs;
	}

	public void setIbsCbs(TaxClassification ibsCbs) {
		this.ibsCbs = ibsCbs;
	}

}
