/*
 * PIS item for CST 01, 02 and 05, stated as a base value and a percentage rate. PisGroup.fillPis
 * fills CST, base and rate.
 */
package fiscal.pis;

import static xml.binding.XmlFieldType.NUMBER;

import xml.binding.XmlField;
import xml.binding.XmlModel;

public class PisAliq extends XmlModel implements PisFields {
	@XmlField(name = "CST", mandatory = true, clearable = false, type = NUMBER, exactLength = 2, allowedValues = {"01", "02", "05"})
	private String cst;

	@XmlField(name = "vBC", mandatory = true, clearable = false, type = NUMBER, minLength = 3, maxLength = 15, maxDecimals = 2)
	private String base;

	/**
	 * Exactly 5 characters with up to four decimals, unlike the base, which ranges from 3 to 15
	 * with two.
	 */
	@XmlField(name = "pPIS", mandatory = true, clearable = false, type = NUMBER, exactLength = 5, maxDecimals = 4)
	private String rate;

	@XmlField(name = "vPIS")
	private String value;

	@Override
	public String getCst() {
		return cst;
	}

	@Override
	public void setCst(String cst) throws Exception {
		this.cst = cst;
	}

	@Override
	public String getBase() {
		return base;
	}

	@Override
	public void setBase(String base) throws Exception {
		this.base = base;
	}

	@Override
	public String getRate() {
		return rate;
	}

	/**
	 * Declares no exception, unlike the PisFields method it overrides; callers going through the
	 * interface must still handle Exception.
	 */
	@Override
	public void setRate(String rate) {
		this.rate = rate;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) throws Exception {
		this.value = value;
	}
}
