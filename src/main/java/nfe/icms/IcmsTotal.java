package nfe.icms;

import cfe.util.XmlUtil;
import exceptions.NfeValidationException;
import nfe.group.XmlGroup;

/**
 * Invoice-wide ICMSTot group. Every amount is a ready-formatted string written as set, and nothing
 * here adds up item values.
 */
public class IcmsTotal extends XmlGroup {

	private String bc;
	private String icms;
	private String icmsDeson;
	private String fcp;
	private String stBase;
	private String stValue;
	private String prod;
	private String freight;
	private String insurance;
	private String discount;
	private String ii;
	private String ipi;
	private String pis;
	private String cofins;
	private String otherExpenses;
	private String serviceFee;
	private String invoiceTotal;

	private String totalTrib;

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
	 * @return the icms
	 */
	public String getIcms() {
		return this.icms;
	}

	/**
	 * @param icms the icms to set
	 */
	public void setIcms(final String icms) {
		this.icms = icms;
	}

	/**
	 * @return the icmsDeson
	 */
	public String getIcmsDeson() {
		return this.icmsDeson;
	}

	/**
	 * @param icmsDeson the icmsDeson to set
	 */
	public void setIcmsDeson(final String icmsDeson) {
		this.icmsDeson = icmsDeson;
	}

	/**
	 * @return the fcp
	 */
	public String getFcp() {
		return this.fcp;
	}

	/**
	 * @param fcp the fcp to set
	 */
	public void setFcp(final String fcp) {
		this.fcp = fcp;
	}

	/**
	 * @return the stBase
	 */
	public String getStBase() {
		return this.stBase;
	}

	/**
	 * @param stBase the stBase to set
	 */
	public void setStBase(final String stBase) {
		this.stBase = stBase;
	}

	/**
	 * @return the stValue
	 */
	public String getStValue() {
		return this.stValue;
	}

	/**
	 * @param stValue the stValue to set
	 */
	public void setStValue(final String stValue) {
		this.stValue = stValue;
	}

	/**
	 * @return the prod
	 */
	public String getProd() {
		return this.prod;
	}

	/**
	 * @param prod the prod to set
	 */
	public void setProd(final String prod) {
		this.prod = prod;
	}

	/**
	 * @return the freight
	 */
	public String getFreight() {
		return this.freight;
	}

	/**
	 * @param freight the freight to set
	 */
	public void setFreight(final String freight) {
		this.freight = freight;
	}

	/**
	 * @return the insurance
	 */
	public String getInsurance() {
		return this.insurance;
	}

	/**
	 * @param insurance the insurance to set
	 */
	public void setInsurance(final String insurance) {
		this.insurance = insurance;
	}

	/**
	 * @return the discount
	 */
	public String getDiscount() {
		return this.discount;
	}

	/**
	 * @param discount the discount to set
	 */
	public void setDiscount(final String discount) {
		this.discount = discount;
	}

	/**
	 * @return the ii
	 */
	public String getIi() {
		return this.ii;
	}

	/**
	 * @param ii the ii to set
	 */
	public void setIi(final String ii) {
		this.ii = ii;
	}

	/**
	 * @return the ipi
	 */
	public String getIpi() {
		return this.ipi;
	}

	/**
	 * @param ipi the ipi to set
	 */
	public void setIpi(final String ipi) {
		this.ipi = ipi;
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

	public String getServiceFee() {
		return this.serviceFee;
	}

	public void setServiceFee(final String serviceFee) {
		this.serviceFee = serviceFee;
	}

	/**
	 * @return the invoiceTotal
	 */
	public String getInvoiceTotal() {
		return this.invoiceTotal;
	}

	/**
	 * @param invoiceTotal the invoiceTotal to set
	 */
	public void setInvoiceTotal(final String invoiceTotal) {
		this.invoiceTotal = invoiceTotal;
	}

	/**
	 * @return the totalTrib
	 */
	public String getTotalTrib() {
		return this.totalTrib;
	}

	/**
	 * @param totalTrib the totalTrib to set
	 */
	public void setTotalTrib(final String totalTrib) {
		this.totalTrib = totalTrib;
	}

	@Override
	public boolean validate() throws NfeValidationException {
		// Every total must be present except the service fee and totalTrib, which stay optional.
		XmlUtil.requireText(this.getBc(), "a base de calculo do ICMS (vBC) do ICMSTot.");
		XmlUtil.requireText(this.getIcms(), "a valor total do ICMS (vICMS) do ICMSTot.");
		XmlUtil.requireText(this.getIcmsDeson(), "o valor total do ICMS desonerado (vICMSDeson) do ICMSTot.");
		XmlUtil.requireText(this.getFcp(), "o valor total do ICMS desonerado (vFCP) do ICMSTot.");
		XmlUtil.requireText(this.getStBase(), "o Base de C\u00e1lculo do ICMS ST (vBCST) do ICMSTot.");
		XmlUtil.requireText(this.getStValue(), "o Valor Total do ICMS ST (vST) do ICMSTot.");
		XmlUtil.requireText(this.getProd(), "o Valor Total dos produtos e servi\u00e7os (vProd) do ICMSTot.");
		XmlUtil.requireText(this.getFreight(), "o Valor Total do Frete (vProd) do ICMSTot.");
		XmlUtil.requireText(this.getInsurance(), "o Valor Total do Seguro (vSeg) do ICMSTot.");
		XmlUtil.requireText(this.getDiscount(), "o Valor Total do Desconto (vDesc) do ICMSTot.");
		XmlUtil.requireText(this.getIi(), "o Valor Total do II (vII) do ICMSTot.");
		XmlUtil.requireText(this.getIpi(), "o Valor Total do IPI (vIPI) do ICMSTot.");
		XmlUtil.requireText(this.getPis(), "o Valor Total do PIS (vPIS) do ICMSTot.");
		XmlUtil.requireText(this.getCofins(), "o Valor da COFINS (vCOFINS) do ICMSTot.");
		XmlUtil.requireText(this.getOtherExpenses(), "Outras Despesas acess\u00f3rias do ICMSTot.");
		XmlUtil.requireText(this.getInvoiceTotal(), "Valor total da NF-e do ICMSTot.");
		// Failures surface only as NfeValidationException, so a pass always returns true.
		return true;
	}

	@Override
	public void writeXml() throws Exception {
		this.openTag("ICMSTot");
		this.writeValue("vBC", this.getBc());
		this.writeValue("vICMS", this.getIcms());
		this.writeValue("vICMSDeson", this.getIcmsDeson());
		this.writeValue("vFCP", this.getFcp());
		this.writeValue("vBCST", this.getStBase());
		this.writeValue("vST", this.getStValue());
		// Fixed zero. This group has no field for the two FCP ST totals, so a nonzero value cannot
		// be sent from here.
		this.writeValue("vFCPST", "0.00");
		this.writeValue("vFCPSTRet", "0.00");

		this.writeValue("vProd", this.getProd());
		this.writeValue("vFrete", this.getFreight());
		this.writeValue("vSeg", this.getInsurance());
		this.writeValue("vDesc", this.getDiscount());
		this.writeValue("vII", this.getIi());
		this.writeValue("vIPI", this.getIpi());
		// Also a fixed zero with no field behind it.
		this.writeValue("vIPIDevol", "0.00");
		this.writeValue("vPIS", this.getPis());
		this.writeValue("vCOFINS", this.getCofins());

		// the service fee has no tag of its own: it is part of vOutro, as in each item
		this.writeValue("vOutro", XmlUtil.sumAmounts(this.getOtherExpenses(), this.getServiceFee()));
		// vNF is written as set and is never checked here against the other totals, including the
		// vOutro sum above.
		this.writeValue("vNF", this.getInvoiceTotal());
		// totalTrib is not required by validate, so this tag may be written with no value.
		this.writeValue("vTotTrib", this.getTotalTrib());
	}

}
