/*
 * Holds the issuer's identity for the XML document: CNPJ, names, address, state and municipal
 * registrations, and tax regime codes. CNPJ, state registration and the ISSQN ratio flag are
 * declared mandatory. Name, trade name, address and tax regime carry only an element name and are
 * exposed through getters alone. Setters assign without checking the declared limits.
 */
package fiscal.issuer;

import static xml.binding.XmlFieldType.NUMBER;

import cfe.CfeAddress;

import xml.binding.XmlField;
import xml.binding.XmlModel;

public class Emitter extends XmlModel {
	/**
	 * Declared as exactly 14 digits.
	 */
	@XmlField(name = "CNPJ", mandatory = true, clearable = false, type = NUMBER, exactLength = 14)
	private String cnpj;
	
	@XmlField(name = "xNome")
	private String name;
	
	@XmlField(name = "xFant")
	private String tradeName;
	
	/**
	 * A nested object rather than a string; it has a getter but no setter here.
	 */
	@XmlField(name = "enderEmit")
	private CfeAddress address;
	
	/**
	 * Declared as 2 to 14 characters with no NUMBER type; the municipal registration below allows
	 * 1 to 15.
	 */
	@XmlField(name = "IE", mandatory = true, clearable = false, minLength = 2, maxLength = 14)
	private String stateRegistration;

	@XmlField(name = "IM", clearable = false, minLength = 1, maxLength = 15)
	private String municipalRegistration;
	
	@XmlField(name = "cRegTrib")
	private String taxRegime;
	
	/**
	 * Declared as a single digit from 1 to 5.
	 */
	@XmlField(name = "cRegTribISSQN", clearable = false, type = NUMBER, exactLength = 1, minValue = 1, maxValue = 5)
	private String issqnTaxRegime;
	
	/**
	 * Only the strings "S" or "N" are allowed.
	 */
	@XmlField(name = "indRatISSQN", mandatory = true, clearable = false, allowedValues = {"S", "N"})
	private String issqnRatio;

	public String getCnpj() {
		return cnpj;
	}

	public void setCnpj(String cnpj) throws Exception {
		this.cnpj = cnpj;
	}

	public String getName() {
		return name;
	}

	public String getTradeName() {
		return tradeName;
	}

	public CfeAddress getAddress() {
		return address;
	}

	public String getStateRegistration() {
		return stateRegistration;
	}

	public void setStateRegistration(String stateRegistration) throws Exception {
		this.stateRegistration = stateRegistration;
	}

	public String getMunicipalRegistration() {
		return municipalRegistration;
	}

	public void setMunicipalRegistration(String municipalRegistration) throws Exception {
		this.municipalRegistration = municipalRegistration;
	}

	public String getTaxRegime() {
		return taxRegime;
	}
	
	public String getIssqnTaxRegime() {
		return issqnTaxRegime;
	}

	public void setIssqnTaxRegime(String issqnTaxRegime) throws Exception {
		this.issqnTaxRegime = issqnTaxRegime;
	}

	public String getIssqnRatio() {
		return issqnRatio;
	}

	public void setIssqnRatio(String issqnRatio) throws Exception {
		this.issqnRatio = issqnRatio;
	}
}
