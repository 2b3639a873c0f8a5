package nfe.issqn;

import cfe.util.XmlUtil;
import exceptions.NfeValidationException;
import nfe.codigos.TaxIncidence;
import nfe.codigos.YesNoOption;
import nfe.group.XmlGroup;

/**
 * Item-level ISSQN group. Amounts and codes are strings written as set, and the two indicators are
 * enums written through writeEnumField.
 */
public class IssqnTax extends XmlGroup {

	private String bc;
	private String aliq;
	private String issValue;
	private String municipalityCode;
	private String serviceListItem;
	private String deduction;
	private String otherDeduction;
	private String unconditionalDiscount;
	private String conditionalDiscount;
	private String issRetained;
	private TaxIncidence exigibility;
	private String serviceCode;
	private String municipalityOccurrence;
	private String countryCode;
	private String processNumber;
	private YesNoOption incentive;

	/**
	 * @return the bc
	 */
	public String getBc() {
		return this.bc;
	}

	/**
	 * @param bc the bc to set
	 */
	public void setBc(final String bc) {
		this.bc = bc;
	}

	/**
	 * @return the aliq
	 */
	public String getAliq() {
		return this.aliq;
	}

	/**
	 * @param aliq the aliq to set
	 */
	public void setAliq(final String aliq) {
		this.aliq = aliq;
	}

	/**
	 * @return the issValue
	 */
	public String getIssValue() {
		return this.issValue;
	}

	/**
	 * @param issValue the issValue to set
	 */
	public void setIssValue(final String issValue) {
		this.issValue = issValue;
	}

	/**
	 * @return the municipalityCode
	 */
	public String getMunicipalityCode() {
		return this.municipalityCode;
	}

	/**
	 * @param municipalityCode the municipalityCode to set
	 */
	public void setMunicipalityCode(final String municipalityCode) {
		this.municipalityCode = municipalityCode;
	}

	/**
	 * @return the serviceListItem
	 */
	public String getServiceListItem() {
		return this.serviceListItem;
	}

	/**
	 * @param serviceListItem the serviceListItem to set
	 */
	public void setServiceListItem(final String serviceListItem) {
		this.serviceListItem = serviceListItem;
	}

	/**
	 * @return the deduction
	 */
	public String getDeduction() {
		return this.deduction;
	}

	/**
	 * @param deduction the deduction to set
	 */
	public void setDeduction(final String deduction) {
		this.deduction = deduction;
	}

	/**
	 * @return the otherDeduction
	 */
	public String getOtherDeduction() {
		return this.otherDeduction;
	}

	/**
	 * @param otherDeduction the otherDeduction to set
	 */
	public void setOtherDeduction(final String otherDeduction) {
		this.otherDeduction = otherDeduction;
	}

	/**
	 * @return the unconditionalDiscount
	 */
	public String getUnconditionalDiscount() {
		return this.unconditionalDiscount;
	}

	/**
	 * @param unconditionalDiscount the unconditionalDiscount to set
	 */
	public void setUnconditionalDiscount(final String unconditionalDiscount) {
		this.unconditionalDiscount = unconditionalDiscount;
	}

	/**
	 * @return the conditionalDiscount
	 */
	public String getConditionalDiscount() {
		return this.conditionalDiscount;
	}

	/**
	 * @param conditionalDiscount the conditionalDiscount to set
	 */
	public void setConditionalDiscount(final String conditionalDiscount) {
		this.conditionalDiscount = conditionalDiscount;
	}

	/**
	 * @return the issRetained
	 */
	public String getIssRetained() {
		return this.issRetained;
	}

	/**
	 * @param issRetained the issRetained to set
	 */
	public void setIssRetained(final String issRetained) {
		this.issRetained = issRetained;
	}

	/**
	 * @return the exigibility
	 */
	public TaxIncidence getExigibility() {
		return this.exigibility;
	}

	/**
	 * @param exigibility the exigibility to set
	 */
	public void setExigibility(final TaxIncidence exigibility) {
		this.exigibility = exigibility;
	}

	/**
	 * @return the serviceCode
	 */
	public String getServiceCode() {
		return this.serviceCode;
	}

	/**
	 * @param serviceCode the serviceCode to set
	 */
	public void setServiceCode(final String serviceCode) {
		this.serviceCode = serviceCode;
	}

	/**
	 * @return the municipalityOccurrence
	 */
	public String getMunicipalityOccurrence() {
		return this.municipalityOccurrence;
	}

	/**
	 * @param municipalityOccurrence the municipalityOccurrence to set
	 */
	public void setMunicipalityOccurrence(final String municipalityOccurrence) {
		this.municipalityOccurrence = municipalityOccurrence;
	}

	/**
	 * @return the countryCode
	 */
	public String getCountryCode() {
		return this.countryCode;
	}

	/**
	 * @param countryCode the countryCode to set
	 */
	public void setCountryCode(final String countryCode) {
		this.countryCode = countryCode;
	}

	/**
	 * @return the processNumber
	 */
	public String getProcessNumber() {
		return this.processNumber;
	}

	/**
	 * @param processNumber the processNumber to set
	 */
	public void setProcessNumber(final String processNumber) {
		this.processNumber = processNumber;
	}

	/**
	 * @return the incentive
	 */
	public YesNoOption getIncentive() {
		return this.incentive;
	}

	/**
	 * @param incentive the incentive to set
	 */
	public void setIncentive(final YesNoOption incentive) {
		this.incentive = incentive;
	}

	@Override
	public boolean validate() throws NfeValidationException {
		// Only these seven fields are required. Deductions, discounts, retention, service code,
		// occurrence municipality, country and process number stay optional.
		XmlUtil.requireText(this.getBc(), "Valor da Base de C\u00e1lculo do ISSQN do ISSQN");
		XmlUtil.requireText(this.getAliq(), "Al\u00edquota do ISSQN");
		XmlUtil.requireText(this.getIssValue(), "Valor do ISSQN");
		XmlUtil.requireText(this.getMunicipalityCode(), "C\u00f3digo do munic\u00edpio de ocorr\u00eancia do fato gerador do ISSQN");
		XmlUtil.requireText(this.getServiceListItem(), "Item da Lista de Servi\u00e7os do ISSQN");
		XmlUtil.requireNotNull(this.getExigibility(), "Indicador da exigibilidade do ISS");
		XmlUtil.requireNotNull(this.getIncentive(), "Indicador de incentivo Fiscal do ISS");
		// Failures surface only as NfeValidationException, so a pass always returns true.
		return true;
	}

	@Override
	public void writeXml() throws Exception {
		this.openTag("ISSQN");
		this.writeValue("vBC", this.getBc());
		this.writeValue("vAliq", this.getAliq());
		this.writeValue("vISSQN", this.getIssValue());
		this.writeValue("cListServ", this.getServiceListItem());
		this.writeValue("vDeducao", this.getDeduction());
		// vOutro here carries otherDeduction, a deduction, whereas the same tag name in ICMSTot
		// carries expenses.
		this.writeValue("vOutro", this.getOtherDeduction());
		this.writeValue("vDescIncond", this.getUnconditionalDiscount());
		this.writeValue("vDescCond", this.getConditionalDiscount());
		this.writeValue("vISSRet", this.getIssRetained());
		// indISS and indIncentivo are both required as non-null by validate, so after a passing
		// validation these enums are always set.
		this.writeEnumField("indISS", this.getExigibility());
		this.writeValue("cServico", this.getServiceCode());
		this.writeValue("cMun", this.getMunicipalityOccurrence());
		this.writeValue("cPais", this.getCountryCode());
		this.writeValue("nProcesso", this.getProcessNumber());
		this.writeEnumField("indIncentivo", this.getIncentive());
	}

}
