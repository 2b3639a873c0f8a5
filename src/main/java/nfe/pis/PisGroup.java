/*
 * Holds the PIS tax of one item. Its CST picks a PisCalcMethod, and that method drives the
 * calculation, the fields validate requires and the tag writeXml emits. calculateVPis stores the
 * formatted tax in vPIS. It must run, or setVPIS must be called, before validate for rate and
 * quantity CSTs, since those require vPIS.
 */
package nfe.pis;

import cfe.util.XmlUtil;

import exceptions.NfeValidationException;

import java.math.BigDecimal;

import nfe.codigos.PisCalcMethod;
import nfe.codigos.PisCst;
import nfe.group.XmlGroup;

/**
 * PIS - Classe generica. Todos  os tipos de PIS são derivados e redirecionados
 *  para esta classe.
 */
public class PisGroup extends XmlGroup {
	private PisCst cst;
	private String  vBC;
	private String  pPIS;
	private String  vPIS;
	private String  qBCProd;
	private String  vAliqProd;
	
	public PisGroup(PisCst cst) {
		super();
		this.cst = cst;
	}
	
	
	
	/**
	 * A null CST gives a null method, which validate turns into false and writeXml into no output.
	 */
	public PisCalcMethod getTaxType() {
		return getCst() == null ? null : getCst().getTaxType();
	}



	/**
	 * Example dispatch: PIS_01 leads to ALIQUOTA, using vBC and pPIS; PIS_03 to QUANTIDADE, using
	 * vAliqProd and qBCProd; PIS_04 falls to default and gives zero.
	 */
	public BigDecimal calculateVPis() {
		BigDecimal value;
		// A null method is treated as untaxed, so the value becomes zero instead of failing in the
		// switch.
		switch (getTaxType() == null ? PisCalcMethod.NAO_TRIBUTADO : getTaxType()) {
		case ALIQUOTA:
			value = XmlUtil.percentOf(getVBC(), getPPIS());
			break;
		case QUANTIDADE:
			value = XmlUtil.multiplyStrings(getVAliqProd(), getQBCProd());
			break;
		case OUTRO:
			// When both pairs are present, the base-and-rate pair wins; when neither pair is
			// complete, the value is zero.
			if (getVBC() != null && getPPIS() != null)
				value = XmlUtil.percentOf(getVBC(), getPPIS());
			else if (getQBCProd() != null && getVAliqProd() != null)
				value = XmlUtil.multiplyStrings(getVAliqProd(), getQBCProd());
			else
				value = BigDecimal.ZERO;
			break;
		default:
			value = BigDecimal.ZERO;
			break;
		}
		BigDecimal icms = value;
		// The value is stored formatted and then parsed back, so the returned number matches the
		// vPIS string that writeXml emits.
		setVPIS(XmlUtil.formatAmount(icms));
		return XmlUtil.toBigDecimal(getVPIS());
	}
	
	public PisCst getCst() {
		return cst;
	}

	public void setCst(PisCst cst) {
		this.cst = cst;
	}

	public String getVBC() {
		return vBC;
	}

	public void setVBC(String vBC) {
		this.vBC = vBC;
	}

	public String getPPIS() {
		return pPIS;
	}

	public void setPPIS(String pPIS) {
		this.pPIS = pPIS;
	}

	public String getVPIS() {
		return vPIS;
	}

	public void setVPIS(String vPIS) {
		this.vPIS = vPIS;
	}

	public String getQBCProd() {
		return qBCProd;
	}

	public void setQBCProd(String qBCProd) {
		this.qBCProd = qBCProd;
	}

	public String getVAliqProd() {
		return vAliqProd;
	}

	public void setVAliqProd(String vAliqProd) {
		this.vAliqProd = vAliqProd;
	}

	@Override
	public boolean validate() throws NfeValidationException {
		// Returns false rather than throwing, unlike the field checks below.
		if ( getTaxType() == null )
			return false;
		if ( PisCalcMethod.ALIQUOTA.equals(getTaxType())) {
			XmlUtil.requireText(getVBC(), "o valor da BC do PIS do PIS Aliq");
			XmlUtil.requireText(getPPIS(), "Alíquota do PIS (em percentual) do PIS Aliq");
			XmlUtil.requireText(getVPIS(), "Valor do PIS do PIS Aliq");

		}
		// Only ALIQUOTA and QUANTIDADE have checks; OUTRO and NAO_TRIBUTADO pass with any fields.
		if ( PisCalcMethod.QUANTIDADE.equals(getTaxType())) {
			XmlUtil.requireText(getQBCProd(), "Quantidade Vendida do PIS do PIS Qtde");
			XmlUtil.requireText(getVAliqProd(), "Alíquota do PIS (em reais) do PIS Qtde");
			XmlUtil.requireText(getVPIS(), "Valor do PIS do PIS do PIS Qtde");
		}
		return true;
	}

	@Override
	public void writeXml() throws Exception {
		final PisCalcMethod method = getTaxType();
		if ( method == null )
			return;
		
		// The tag name joins "PIS" with the method code, for example PISAliq, PISQtde, PISNT or
		// PISOutr.
		openTag("PIS" + method.getCode());
		writeEnumField("CST", getCst());
		
		switch (method) {
		case ALIQUOTA:
			writeValue("vBC", getVBC());
			writeValue("pPIS", getPPIS());
			writeValue("vPIS", getVPIS());
			break;
		case QUANTIDADE:
			writeValue("qBCProd", getQBCProd());
			writeValue("vAliqProd", getVAliqProd());
			writeValue("vPIS",getVPIS());
			break;
		// OUTRO hands writeValue both pairs of inputs, whichever were used in the calculation.
		case OUTRO:
			writeValue("vBC",getVBC());
			writeValue("pPIS",getPPIS());
			writeValue("qBCProd", getQBCProd());
			writeValue("vAliqProd",getVAliqProd());
			writeValue("vPIS", getVPIS());
			break;

		// NAO_TRIBUTADO reaches this case, so its group holds only the CST.
		default:
			break;
		}
	}
}
