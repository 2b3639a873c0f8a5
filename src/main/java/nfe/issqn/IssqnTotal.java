package nfe.issqn;

import cfe.util.XmlUtil;
import exceptions.NfeValidationException;
import nfe.codigos.IssTaxRegime;
import nfe.group.XmlGroup;

/**
 * Invoice-wide ISSQNtot group. Every total is a string written as set, and nothing is summed or
 * cross-checked here.
 */
public class IssqnTotal extends XmlGroup {

	private String totalServices;
	private String bc;
	private String issTotal;
	private String pis;
	private String cofins;
	private String competenceDate;
	private String deduction;
	private String otherExpenses;
	private String unconditionalDiscount;
	private String conditionalDiscount;
	private String issRetained;
	private IssTaxRegime regime;

	/**
	 * @return the totalServices
	 */
	public String getTotalServices() {
		return this.totalServices;
	}

	/**
	 * @param totalServices the totalServices to set
	 */
	public void setTotalServices(final String totalServices) {
		this.totalServices = totalServices;
	}

	/**
	 * @param regime the regime to set
	 */
	public void setRegime(final IssTaxRegime regime) {
		this.regime = regime;
	}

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
	 * @return the issTotal
	 */
	public String getIssTotal() {
		return this.issTotal;
	}

	/**
	 * @param issTotal the issTotal to set
	 */
	public void setIssTotal(final String issTotal) {
		this.issTotal = issTotal;
	}

	/**
	 * @return the pis
	 */
	public String getPis() {
		return this.pis;
	}

	/**
	 * @param pis the pis to set
	 */
	public void setPis(final String pis) {
		this.pis = pis;
	}

	/**
	 * @return the cofins
	 */
	public String getCofins() {
		return this.cofins;
	}

	/**
	 * @param cofins the cofins to set
	 */
	public void setCofins(final String cofins) {
		this.cofins = cofins;
	}

	/**
	 * @return the competenceDate
	 */
	public String getCompetenceDate() {
		return this.competenceDate;
	}

	/**
	 * @param competenceDate the competenceDate to set
	 */
	public void setCompetenceDate(final String competenceDate) {
		this.competenceDate = competenceDate;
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
	 * @return the otherExpenses
	 */
	public String getOtherExpenses() {
		return this.otherExpenses;
	}

	/**
	 * @param otherExpenses the otherExpenses to set
	 */
	public void setOtherExpenses(final String otherExpenses) {
		this.otherExpenses = otherExpenses;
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

	public IssTaxRegime getRegime() {
		return this.regime;
	}

	@Override
	public boolean validate() throws NfeValidationException {
		// Only the competence date is required. Every amount and the regime may be left unset.
		XmlUtil.requireText(this.getCompetenceDate(), "Data da presta\u00e7\u00e3o do servi\u00e7o no ISSQNtot");
		// Any object with a competence date passes; a missing date surfaces as
		// NfeValidationException.
		return true;
	}

	@Override
	public void writeXml() throws Exception {
		this.openTag("ISSQNtot");
		this.writeValue("vServ", this.getTotalServices());
		this.writeValue("vBC", this.getBc());
		this.writeValue("vISS", this.getIssTotal());
		this.writeValue("vPIS", this.getPis());
		this.writeValue("vCOFINS", this.getCofins());
		// The date goes out exactly as given, so the caller must supply it already in the form
		// this tag expects.
		this.writeValue("dCompet", this.getCompetenceDate());
		this.writeValue("vDeducao", this.getDeduction());
		this.writeValue("vOutro", this.getOtherExpenses());
		this.writeValue("vDescIncond", this.getUnconditionalDiscount());
		this.writeValue("vDescCond", this.getConditionalDiscount());
		this.writeValue("vISSRet", this.getIssRetained());
		// The regime is not checked by validate and is written last in the group.
		this.writeEnumField("cRegTrib", this.getRegime());
	}

}
