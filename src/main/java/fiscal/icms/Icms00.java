/*
 * Holds origin, CST, rate and value for an ICMS item with CST 00, 20 or 90. Each field is bound to
 * an XML element through its annotation. IcmsGroup.fillIcms creates it and fills it through the
 * IcmsItem setters.
 */
package fiscal.icms;

import static xml.binding.XmlFieldType.NUMBER;

import xml.binding.XmlField;
import xml.binding.XmlModel;

public class Icms00 extends XmlModel implements IcmsItem {
	/**
	 * Declared as one digit from 0 to 8; setOrigin stores any string without checking.
	 */
	@XmlField(name = "Orig", mandatory = true, clearable = false, type = NUMBER, exactLength = 1, minValue = 0, maxValue = 8)
	private String origin;
	
	@XmlField(name = "CST", mandatory = true, clearable = false, type = NUMBER, exactLength = 2, allowedValues = {"00", "20", "90"})
	private String cst;
	
	@XmlField(name = "pICMS", mandatory = true, clearable = false, type = NUMBER, minLength = 3, maxLength = 5, maxDecimals = 2)
	private String icmsRate;
	
	/**
	 * Only the element name is declared, and no method here assigns it.
	 */
	@XmlField(name = "vICMS")
	private String icmsValue;

	public String getOrigin() {
		return origin;
	}

	@Override
	public void setOrigin(String origin) throws Exception {
		this.origin = origin;
	}

	public String getCst() {
		return cst;
	}

	@Override
	public void setCst(String cst) throws Exception {
		this.cst = cst;
	}

	public String getIcmsRate() {
		return icmsRate;
	}

	@Override
	public void setIcmsRate(String icmsRate) throws Exception {
		this.icmsRate = icmsRate;
	}

	public String getIcmsValue() {
		return icmsValue;
	}
}
