/*
 * Holds the ISSQN fields of an item, each bound by its annotation to an XML element with declared
 * length and decimal limits. Deduction value and rate are declared mandatory. Municipality code,
 * the two service codes, operation nature and incentive indicator are optional. Setters store
 * their argument as given, and calculation base and ISSQN value have getters only.
 */
package fiscal.icms;

import static xml.binding.XmlFieldType.NUMBER;

import xml.binding.XmlField;
import xml.binding.XmlModel;

public class Issqn extends XmlModel {
	/**
	 * Declared numeric, 3 to 15 characters with at most two decimals.
	 */
	@XmlField(name = "vDeducISSQN", mandatory = true, clearable = false, type = NUMBER, minLength = 3, maxLength = 15, maxDecimals = 2)
	private String deductionValue;
	
	@XmlField(name = "vBC")
	private String calculationBase;

	/**
	 * Unlike the deduction value, the length is exact at 5 characters, with at most two decimals.
	 */
	@XmlField(name = "vAliq", mandatory = true, clearable = false, type = NUMBER, exactLength = 5, maxDecimals = 2)
	private String rate;
	
	@XmlField(name = "vISSQN")
	private String issqnValue;

	/**
	 * Declared as a seven-digit number when present.
	 */
	@XmlField(name = "cMunFG", clearable = false, type = NUMBER, exactLength = 7)
	private String municipalityCode;
	
	/**
	 * No NUMBER type is declared, so only the exact 5-character length applies; cServTribMun below
	 * is likewise declared as exactly 20 characters.
	 */
	@XmlField(name = "cListServ", clearable = false,  exactLength = 5)
	private String serviceListCode;

	@XmlField(name = "cServTribMun", clearable = false, exactLength = 20)
	private String municipalServiceCode;
	
	@XmlField(name = "cNatOp", clearable = false, type = NUMBER, exactLength = 2)
	private String operationNature;
	
	@XmlField(name = "indIncFisc", clearable = false, type = NUMBER, exactLength = 1)
	private String incentiveIndicator;

	public String getDeductionValue() {
		return deductionValue;
	}

	public void setDeductionValue(String deductionValue) throws Exception {
		this.deductionValue = deductionValue;
	}

	public String getCalculationBase() {
		return calculationBase;
	}

	public String getRate() {
		return rate;
	}

	public void setRate(String rate) throws Exception {
		this.rate = rate;
	}

	public String getIssqnValue() {
		return issqnValue;
	}

	public String getMunicipalityCode() {
		return municipalityCode;
	}

	public void setMunicipalityCode(String municipalityCode) throws Exception {
		this.municipalityCode = municipalityCode;
	}

	public String getServiceListCode() {
		return serviceListCode;
	}

	public void setServiceListCode(String serviceListCode) throws Exception {
		this.serviceListCode = serviceListCode;
	}

	public String getMunicipalServiceCode() {
		return municipalServiceCode;
	}

	public void setMunicipalServiceCode(String municipalServiceCode) throws Exception {
		this.municipalServiceCode = municipalServiceCode;
	}

	public String getOperationNature() {
		return operationNature;
	}

	public void setOperationNature(String operationNature) throws Exception {
		this.operationNature = operationNature;
	}

	public String getIncentiveIndicator() {
		return incentiveIndicator;
	}

	public void setIncentiveIndicator(String incentiveIndicator) throws Exception {
		this.incentiveIndicator = incentiveIndicator;
	}
}
