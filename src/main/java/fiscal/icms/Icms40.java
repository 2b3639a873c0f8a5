/*
 * ICMS item for CST 40, 41 and 60 that carries only origin and CST. It keeps the inherited no-op
 * setIcmsRate, so a rate passed to it is dropped.
 */
package fiscal.icms;

import static xml.binding.XmlFieldType.NUMBER;

import xml.binding.XmlField;
import xml.binding.XmlModel;

public class Icms40 extends XmlModel implements IcmsItem {
	@XmlField(name = "Orig", mandatory = true, clearable = false, type = NUMBER, exactLength = 1, minValue = 0, maxValue = 8)
	private String origin;
	
	/**
	 * The allowed codes match the second branch of IcmsGroup.fillIcms.
	 */
	@XmlField(name = "CST", mandatory = true, clearable = false, type = NUMBER, exactLength = 2, allowedValues = {"40", "41", "60"})
	private String cst;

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
}
