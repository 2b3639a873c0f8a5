/*
 * PIS item for CST 03, stated as a quantity base and a per-unit rate rather than a value and a
 * percentage. fillPis sets CST, quantity base and unit rate, while the base and rate accessors
 * keep their null and no-op PisFields defaults.
 */
package fiscal.pis;

import static xml.binding.XmlFieldType.NUMBER;

import xml.binding.XmlField;
import xml.binding.XmlModel;

public class PisQty extends XmlModel implements PisFields {
	@XmlField(name = "CST", mandatory = true, clearable = false, type = NUMBER, exactLength = 2, allowedValues = "03")
	private String cst;

	/**
	 * Declared mandatory here, unlike in PisOther and PisDetail, where the same element is
	 * optional.
	 */
	@XmlField(name = "qBCProd", mandatory = true, clearable = false, type = NUMBER, minLength = 5, maxLength = 16, maxDecimals = 4)
	private String quantityBase;

	@XmlField(name = "vAliqProd", mandatory = true, clearable = false, type = NUMBER, minLength = 5, maxLength = 15, maxDecimals = 4)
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
	public void setUnitRate(String unitRate) throws Exception {
		this.unitRate = unitRate;
	}

	public String getValue() {
		return value;
	}
}
