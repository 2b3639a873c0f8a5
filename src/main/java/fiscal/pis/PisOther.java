/*
 * PIS item for CST 99, which may be stated either by base and rate or by quantity base and unit
 * rate. fillPis fills one pair or the other, and shouldSerialize accepts only one complete pair.
 */
package fiscal.pis;

import static xml.binding.XmlFieldType.NUMBER;

import xml.binding.XmlField;
import xml.binding.XmlModel;

public class PisOther extends XmlModel implements PisFields {
	@XmlField(name = "CST", mandatory = true, clearable = false, type = NUMBER, exactLength = 2, allowedValues = "99")
	private String cst;

	@XmlField(name = "vBC", clearable = false, type = NUMBER, minLength = 3, maxLength = 15, maxDecimals = 2)
	private String base;

	/**
	 * Declared as 3 to 15 characters with four decimals, wider than the exact 5 characters of
	 * PisAliq's rate.
	 */
	@XmlField(name = "pPIS", clearable = false, type = NUMBER, minLength = 3, maxLength = 15, maxDecimals = 4)
	private String rate;

	@XmlField(name = "qBCProd", clearable = false, type = NUMBER, minLength = 5, maxLength = 16, maxDecimals = 4)
	private String quantityBase;

	@XmlField(name = "vAliqProd", clearable = false, minLength = 5, maxLength = 15, maxDecimals = 4)
	private String unitRate;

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

	@Override
	public void setRate(String rate) {
		this.rate = rate;
	}

	@Override
	public String getQuantityBase() {
		return quantityBase;
	}

	@Override
	public void setQuantityBase(String quantityBase) throws Exception {
		this.quantityBase = quantityBase;
	}

	@Override
	public String getUnitRate() {
		return unitRate;
	}

	@Override
	public void setUnitRate(String unitRate) {
		this.unitRate = unitRate;
	}

	public String getValue() {
		return value;
	}

	@Override
	protected boolean shouldSerialize() throws Exception {
		// True only when exactly one pair is complete. Base "10.00" with rate "0.6500" and no
		// quantity fields gives true XOR false, which is true. All four set, none set, or base
		// alone without a rate all give false.
		return (((base != null) && (rate != null)) ^ ((unitRate != null) && (quantityBase != null)));
	}
}
