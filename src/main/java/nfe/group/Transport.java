/*
 * Holds the freight mode, which validate requires to be non-null and writeXml writes as modFrete
 * inside transp.
 */
package nfe.group;

import cfe.util.XmlUtil;
import exceptions.NfeValidationException;
import nfe.codigos.FreightResponsibility;

public class Transport extends XmlGroup {

	/**
	 * Final and set only in the constructor, so a Transport's freight mode cannot change after
	 * creation.
	 */
	private final FreightResponsibility modFrete;

	public Transport(FreightResponsibility modFrete) {
		this.modFrete = modFrete;
	}

	public FreightResponsibility getModFrete() {
		return modFrete;
	}

	@Override
	public boolean validate() throws NfeValidationException {
		XmlUtil.requireNotNull(getModFrete(), "a modalidade do frete no transp.");
		return true;
	}

	@Override
	public void writeXml() {
		openTag("transp");
		writeEnumField("modFrete", getModFrete());
	}

}
