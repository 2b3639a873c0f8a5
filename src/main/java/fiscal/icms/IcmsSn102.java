/*
 * ICMS item for CSOSN 102, 300, 400 and 500, carrying origin and the three-digit CSOSN.
 */
package fiscal.icms;

import static xml.binding.XmlFieldType.NUMBER;

import xml.binding.XmlField;
import xml.binding.XmlModel;

public class IcmsSn102 extends XmlModel implements IcmsItem {
	@XmlField(name = "Orig", mandatory = true, clearable = false, type = NUMBER, exactLength = 1, minValue = 0, maxValue = 8)
	private String origin;
	
	@XmlField(name = "CSOSN", mandatory = true, clearable = false, type = NUMBER, exactLength = 3, allowedValues = {"102", "300", "400", "500"})
	private String csosn;

	public String getOrigin() {
		return origin;
	}

	@Override
	public void setOrigin(String origin) throws Exception {
		this.origin = origin;
	}
	
	public String getCsosn() {
		return csosn;
	}

	public void setCsosnCode(String csosn) throws Exception {
		this.csosn = csosn;
	}
	
	/**
	 * Reached from IcmsGroup.fillIcms through IcmsItem. It stores into csosn just as setCsosnCode
	 * does, because this element has no CST field.
	 */
	@Override
	public void setCst(String csosn) throws Exception {
		this.csosn = csosn;
	}
}
