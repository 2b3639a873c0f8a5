/*
 * Carries the technical responsible's contact data. It requires CNPJ, contact, email and phone
 * through XmlUtil.requireText, then writes those four fields inside infRespTec. The CSRT values
 * are stored, but neither checked nor written here.
 */
package nfe.group;

import cfe.util.XmlUtil;
import exceptions.NfeValidationException;

public class TechResponsible extends XmlGroup {

	private String cnpj;
	private String contact;
	private String email;
	private String phone;
	private String csrt;
	private String csrtId;

	public String getCnpj() {
		return cnpj;
	}

	public void setCnpj(String cnpj) {
		this.cnpj = cnpj;
	}

	public String getContact() {
		return contact;
	}

	public void setContact(String contact) {
		this.contact = contact;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getCsrtId() {
		return csrtId;
	}

	public void setCsrtId(String csrtId) {
		this.csrtId = csrtId;
	}

	public String getCsrt() {
		return csrt;
	}

	public void setCsrt(String csrt) {
		this.csrt = csrt;
	}

	@Override
	public boolean validate() throws NfeValidationException {
		XmlUtil.requireText(getCnpj(), "o CNPJ do responsavel técnico");
		XmlUtil.requireText(getContact(), "o CNPJ do responsavel técnico");
		XmlUtil.requireText(getEmail(), "o email do responsavel técnico");
		XmlUtil.requireText(getPhone(), "o fone do responsavel técnico");

		return true;
	}

	@Override
	public void writeXml() throws Exception {
		openTag("infRespTec");
		// Fields are written in the fixed order CNPJ, xContato, email, fone.
		writeValue("CNPJ", getCnpj());
		writeValue("xContato", getContact());
		writeValue("email", getEmail());
		writeValue("fone", getPhone());
	}

}
