/*
 * Groups both ways of stating a PIS amount, base with percentage rate and quantity base with unit
 * rate, plus the value. It implements no PisFields, and none of its fields is declared mandatory,
 * so any subset may be set. vPIS has only a getter and no declared constraints.
 */
package fiscal.pis;

import static xml.binding.XmlFieldType.NUMBER;

import xml.binding.XmlField;
import xml.binding.XmlModel;

public class PisDetail extends XmlModel {
	@XmlField(name = "vBC", clearable = false, type = NUMBER, minLength = 3, maxLength = 15, maxDecimals = 2)
	private String base;

	@XmlField(name = "pPIS", clearable = false, type = NUMBER, exactLength = 5, maxDecimals = 4)
	private String rate;

	/**
	 * Declared with 5 to 16 characters and up to four decimals; unitRate below allows 5 to 15.
	 */
	@XmlField(name = "qBCProd", clearable = false, type = NUMBER, minLength = 5, maxLength = 16, maxDecimals = 4)
	private String quantityBase;

	@XmlField(name = "vAliqProd", clearable = false, type = NUMBER, minLength = 5, maxLength = 15, maxDecimals = 4)
	private String unitRate;

	@XmlField(name = "vPIS")
	private String value;

	public String getBase() {
		return base;
	}

	public void setBase(String base) throws Exception {
		this.base = base;
	}

	public String getRate() {
		return rate;
	}

	public void setRate(String rate) throws Exception {
		this.rate = rate;
	}

	public String getQuantityBase() {
		return quantityBase;
	}

	public void setQuantityBase(String quantityBase) throws Exception {
		this.quantityBase = quantityBase;
	}

	public String getUnitRate() {
		return unitRate;
	}

	public void setUnitRate(String unitRate) throws Exception {
		this.unitRate = unitRate;
	}

	public String getValue() {
		return value;
	}
}
