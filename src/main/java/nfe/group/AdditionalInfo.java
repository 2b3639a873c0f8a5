/*
 * Holds the invoice's complementary free-text note, checks it through XmlUtil.requireText on
 * validation, and writes it as infCpl inside an infAdic element.
 */
package nfe.group;

import cfe.util.XmlUtil;
import exceptions.NfeValidationException;

public class AdditionalInfo extends XmlGroup {

	private String infCpl;

	public String getInfCpl() {
		return infCpl;
	}

	public void setInfCpl(String infCpl) {
		this.infCpl = infCpl;
	}

	@Override
	public boolean validate() throws NfeValidationException {
		XmlUtil.requireText(getInfCpl(), "o campo infCpl de informacoes adicionais.");
		return true;
	}

	@Override
	public void writeXml() {
		openTag("infAdic");
		writeValue("infCpl", getInfCpl());
	}

}
