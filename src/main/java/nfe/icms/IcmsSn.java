/*
 * Builds one item's ICMS group for the code in cst, which is fixed at construction, from string
 * fields set through the setters. For code "900", calculateBase and calculateIcmsValue derive bc
 * and icms. calculateIcmsValue reads the bc that calculateBase stores, so the base has to be
 * computed first. validate checks the fields each code requires and reports whether the code is
 * one of nine accepted ones. writeXml picks the tag from the code, with 102, 103, 300 and 400
 * sharing one group, and writes only that code's fields.
 */
package nfe.icms;

import cfe.util.XmlUtil;
import exceptions.NfeValidationException;
import nfe.codigos.GoodsOrigin;
import nfe.codigos.IcmsBasisMethod;
import nfe.codigos.ModBcStMode;
import nfe.group.XmlGroup;

import java.math.BigDecimal;
import java.util.Arrays;

public class IcmsSn extends XmlGroup {

	/**
	 * Must not be null: calculateBase, calculateIcmsValue and the switch in writeXml all
	 * dereference it, while validate's list and equals checks would merely reject null.
	 */
	private final String cst;

	private GoodsOrigin origin;
	private String creditRate;
	private String creditValue;

	private ModBcStMode stModality;
	private String margin;
	private String reduction;
	private String stBase;
	private String stRate;
	private String stValue;

	private String retBase;
	private String retValue;

	private IcmsBasisMethod modBc;
	private String bc;
	private String bcReduction;
	private String icmsRate;
	private String icms;

	public IcmsSn(final String cst) {
		this.cst = cst;
	}

	/**
	 * For "900" the base is productSub times XmlUtil.reductionFactor(1, bcReduction), formatted
	 * and written back into bc, replacing any value set through setBc. For every other code
	 * nothing is computed, and the result is just the stored bc parsed, so the caller must have
	 * set it.
	 */
	public BigDecimal calculateBase(final BigDecimal productSub) {
		if (this.cst.equals("900")) {
			this.setBc(XmlUtil.formatAmount(productSub
					.multiply(XmlUtil.reductionFactor(BigDecimal.ONE, this.getBcReduction()))));
		}
		return XmlUtil.toBigDecimal(this.getBc());
	}

	/**
	 * For "900" the value is icmsRate percent of the stored bc string, formatted and stored in
	 * icms. Calling this before calculateBase or setBc computes from a stale or null base. Other
	 * codes return the stored icms parsed.
	 */
	public BigDecimal calculateIcmsValue() {
		if (this.cst.equals("900")) {
			this.setIcms(XmlUtil.formatAmount(XmlUtil.percentOf(this.getBc(), this.getIcmsRate())));
		}
		return XmlUtil.toBigDecimal(this.getIcms());
	}

	/**
	 * @return the origin
	 */
	public GoodsOrigin getOrigin() {
		return this.origin;
	}

	/**
	 * @param origin the origin to set
	 */
	public void setOrigin(final GoodsOrigin origin) {
		this.origin = origin;
	}

	/**
	 * @return the cst
	 */
	public String getCst() {
		return this.cst;
	}

	/**
	 * @return the creditRate
	 */
	public String getCreditRate() {
		return this.creditRate;
	}

	/**
	 * @param creditRate the creditRate to set
	 */
	public void setCreditRate(final String creditRate) {
		this.creditRate = creditRate;
	}

	/**
	 * @return the creditValue
	 */
	public String getCreditValue() {
		return this.creditValue;
	}

	/**
	 * @param creditValue the creditValue to set
	 */
	public void setCreditValue(final String creditValue) {
		this.creditValue = creditValue;
	}

	/**
	 * @return the stModality
	 */
	public ModBcStMode getStModality() {
		return this.stModality;
	}

	/**
	 * @param stModality the stModality to set
	 */
	public void setStModality(final ModBcStMode stModality) {
		this.stModality = stModality;
	}

	/**
	 * @return the margin
	 */
	public String getMargin() {
		return this.margin;
	}

	/**
	 * @param margin the margin to set
	 */
	public void setMargin(final String margin) {
		this.margin = margin;
	}

	/**
	 * @return the reduction
	 */
	public String getReduction() {
		return this.reduction;
	}

	/**
	 * @param reduction the reduction to set
	 */
	public void setReduction(final String reduction) {
		this.reduction = reduction;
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
	 * @return the stRate
	 */
	public String getStRate() {
		return this.stRate;
	}

	/**
	 * @param stRate the stRate to set
	 */
	public void setStRate(final String stRate) {
		this.stRate = stRate;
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
	 * @return the retBase
	 */
	public String getRetBase() {
		return this.retBase;
	}

	/**
	 * @param retBase the retBase to set
	 */
	public void setRetBase(final String retBase) {
		this.retBase = retBase;
	}

	/**
	 * @return the retValue
	 */
	public String getRetValue() {
		return this.retValue;
	}

	/**
	 * @param retValue the retValue to set
	 */
	public void setRetValue(final String retValue) {
		this.retValue = retValue;
	}

	/**
	 * @return the modBc
	 */
	public IcmsBasisMethod getModBc() {
		return this.modBc;
	}

	/**
	 * @param modBc the modBc to set
	 */
	public void setModBc(final IcmsBasisMethod modBc) {
		this.modBc = modBc;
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
	 * @return the bcReduction
	 */
	public String getBcReduction() {
		return this.bcReduction;
	}

	/**
	 * @param bcReduction the bcReduction to set
	 */
	public void setBcReduction(final String bcReduction) {
		this.bcReduction = bcReduction;
	}

	/**
	 * @return the icmsRate
	 */
	public String getIcmsRate() {
		return this.icmsRate;
	}

	/**
	 * @param icmsRate the icmsRate to set
	 */
	public void setIcmsRate(final String icmsRate) {
		this.icmsRate = icmsRate;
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

	@Override
	public boolean validate() throws NfeValidationException {
		// Origin is checked for every code before any code-specific rule, so a missing origin is
		// reported even when the code itself is unknown.
		XmlUtil.requireNotNull(this.getOrigin(), "a origem da mercadoria (orig) do ICMSSN" + this.getCst());
		// Codes 101 and 201 need both credit fields. Code 201 also falls into the next block, so
		// it must carry the credit pair and the ST fields together.
		if (Arrays.asList("101", "201").contains(this.getCst())) {
			XmlUtil.requireText(this.getCreditRate(), "a Al\u00edquota aplic\u00e1vel de c\u00e1lculo do cr\u00e9dito (Simples Nacional) (pCredSN) do ICMSSN" + this.getCst());
			XmlUtil.requireText(this.getCreditValue(), "a Valor cr\u00e9dito do ICMS que pode ser aproveitado nos termos do art. 23 da LC 123 (Simples Nacional) (vCredICMSSN) do ICMSSN" + this.getCst());

		}
		// Margin and reduction are written for these codes but not required here, so they stay
		// optional.
		if (Arrays.asList("201", "202").contains(this.getCst())) {
			XmlUtil.requireNotNull(this.getStModality(), "a Modalidade de determina\u00e7\u00e3o da BC do ICMS ST (modBCST) do ICMSSN" + this.getCst());
			XmlUtil.requireText(this.getStBase(), "o Valor da BC do ICMS ST (vBCST) do ICMSSN" + this.getCst());
			XmlUtil.requireText(this.getStRate(), "a Al\u00edquota do imposto do ICMS ST (pICMSST) do ICMSSN" + this.getCst());
			XmlUtil.requireText(this.getStValue(), "a Valor do ICMS ST (vICMSST) do ICMSSN" + this.getCst());
		}

		// The two mirrored calls tie retained base and retained value to each other in both
		// directions, with the same message either way.
		if ("500".equals(this.getCst())) {
			XmlUtil.requireTextIfOther(this.getRetBase(), this.getRetValue(), "o Valor da BC do ICMS ST retido junto do Valor do ICMS ST retido do ICMSSN" + this.getCst());
			XmlUtil.requireTextIfOther(this.getRetValue(), this.getRetBase(), "o Valor da BC do ICMS ST retido junto do Valor do ICMS ST retido do ICMSSN" + this.getCst());
		}

		// An unknown code yields false instead of an exception, but only after the checks above
		// have passed. Code "900" has no required field beyond origin, so it passes with just orig
		// set.
		return Arrays.asList("101", "102", "103", "201", "202", "300", "400", "500", "900").contains(this.getCst());
	}

	@Override
	public void writeXml() throws Exception {
		// Only the tag name uses the remapped code; CSOSN below still receives the real cst. For
		// example, cst "300" writes ICMSSN102 containing CSOSN 300.
		String code = this.getCst();
		// these CSOSN codes all share the ICMSSN102 group
		if (Arrays.asList("102", "103", "300", "400").contains(code)) {
			code = "102";
		}

		this.openTag("ICMSSN" + code);

		this.writeEnumField("orig", this.getOrigin());
		this.writeValue("CSOSN", this.getCst());

		// Code 102 has no case, so the shared group carries only orig and CSOSN. An unrecognized
		// code opens ICMSSN plus that code and writes just those two fields as well.
		switch (code) {
		case "101":
			this.writeValue("pCredSN", this.getCreditRate());
			this.writeValue("vCredICMSSN", this.getCreditValue());
			break;
		case "201":
			this.writeEnumField("modBCST", this.getStModality());
			this.writeValue("pMVAST", this.getMargin());
			this.writeValue("pRedBCST", this.getReduction());
			this.writeValue("vBCST", this.getStBase());
			this.writeValue("pICMSST", this.getStRate());
			this.writeValue("vICMSST", this.getStValue());
			this.writeValue("pCredSN", this.getCreditRate());
			this.writeValue("vCredICMSSN", this.getCreditValue());
			break;
		case "202":
			this.writeEnumField("modBCST", this.getStModality());
			this.writeValue("pMVAST", this.getMargin());
			this.writeValue("pRedBCST", this.getReduction());
			this.writeValue("vBCST", this.getStBase());
			this.writeValue("pICMSST", this.getStRate());
			this.writeValue("vICMSST", this.getStValue());
			break;
		case "500":
			this.writeValue("vBCSTRet", this.getRetBase());
			this.writeValue("vICMSSTRet", this.getRetValue());
			break;
		// Code 900 writes every subset in a fixed sequence: its own ICMS fields, then the ST
		// fields, then the credit pair. Each write appends in call order, so reordering these
		// lines reorders the output elements.
		case "900":
			this.writeEnumField("modBC", this.getModBc());
			this.writeValue("vBC", this.getBc());
			this.writeValue("pRedBC", this.getBcReduction());
			this.writeValue("pICMS", this.getIcmsRate());
			this.writeValue("vICMS", this.getIcms());

			this.writeEnumField("modBCST", this.getStModality());
			this.writeValue("pMVAST", this.getMargin());
			this.writeValue("pRedBCST", this.getReduction());
			this.writeValue("vBCST", this.getStBase());
			this.writeValue("pICMSST", this.getStRate());
			this.writeValue("vICMSST", this.getStValue());

			this.writeValue("pCredSN", this.getCreditRate());
			this.writeValue("vCredICMSSN", this.getCreditValue());
			break;
		}
	}

}
