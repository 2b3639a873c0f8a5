/*
 * PIS item holding only CST 49; unlike the CST fields of the other PIS items, this one is not
 * declared mandatory.
 */
package fiscal.pis;

import static xml.binding.XmlFieldType.NUMBER;

import xml.binding.XmlField;
import xml.binding.XmlModel;

public class PisSimples extends XmlModel implements PisFields {
	@XmlField(name = "CST", clearable = false, type = NUMBER, exactLength = 2, allowedValues = "49")
	private String cst;

	@Override
	public String getCst() {
		return cst;
	}

	@Override
	public void setCst(String cst) throws Exception {
		this.cst = cst;
	}
}
