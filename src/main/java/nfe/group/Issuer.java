/*
 * Describes the invoice issuer: its identity by CNPJ or CPF, names, address, state and municipal
 * registrations and tax regime. validate first enforces how CNPJ, CPF and trade name may be
 * combined, then checks the required fields. writeXml emits the values under emit, with the
 * address nested under the name enderEmit.
 */
package nfe.group;

import cfe.util.XmlUtil;
import exceptions.NfeValidationException;
import nfe.codigos.TaxRegime;

public class Issuer extends XmlGroup {

	private String cnpj;
	private String cpf;
	private String name;
	private String tradeName;
	private Address address;
	private String ie;
	private String iest;
	private String im;
	private String cnae;
	private TaxRegime crt;

	public String getCnpj() {
		return this.cnpj;
	}

	public void setCnpj(String cnpj) {
		this.cnpj = cnpj;
	}

	public String getCpf() {
		return this.cpf;
	}

	public void setCpf(String cpf) {
		this.cpf = cpf;
	}

	public String getName() {
		return this.name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getTradeName() {
		return this.tradeName;
	}

	public void setTradeName(String tradeName) {
		this.tradeName = tradeName;
	}

	public Address getAddress() {
		return this.address;
	}

	public void setAddress(Address address) {
		this.address = address;
	}

	public String getIe() {
		return this.ie;
	}

	public void setIe(String ie) {
		this.ie = ie;
	}

	public String getIest() {
		return this.iest;
	}

	public void setIest(String iest) {
		this.iest = iest;
	}

	public String getIm() {
		return this.im;
	}

	public void setIm(String im) {
		this.im = im;
	}

	public String getCnae() {
		return this.cnae;
	}

	public void setCnae(String cnae) {
		this.cnae = cnae;
	}

	public TaxRegime getCrt() {
		return crt;
	}

	public void setCrt(TaxRegime crt) {
		this.crt = crt;
	}

	@Override
	public boolean validate() throws Exception {
		// The branches are tested in order and the first match throws. For example, with CNPJ, CPF
		// and trade name all set, it fails on the first branch with the trade-name message, not
		// the CNPJ-and-CPF one. Together the branches make CNPJ and trade name a required pair and
		// forbid either of them alongside a CPF.
		if (getTradeName() != null && getCpf() != null) {
			throw new NfeValidationException("Você não pode definir um nome fantasia para uma nota fiscal configurada com CPF (Pessoa física)");
		} else if (getCnpj() != null && getCpf() != null) {
			throw new NfeValidationException("Você não pode definir um CPF para uma nota fiscal já configurada com CNPJ");
		} else if (getCnpj() != null && getTradeName() == null) {
			throw new NfeValidationException("É obrigatório informar o nome fantasia se o CNPJ for informado");
		} else if (getTradeName() != null && getCnpj() == null) {
			throw new NfeValidationException("É obrigatório informar o CNPJ se o nome fantasia for informado");
		}
		// After the pairing rules, address, name and IE are required, and CPF or CNPJ must have
		// text. IEST, IM, CNAE and CRT are not checked.
		XmlUtil.requireNotNull(getAddress(), "o endereço do emitente");
		XmlUtil.requireText(getName(), "o nome do emitente");
		XmlUtil.requireText(getIe(), "a IE do emitente");
		XmlUtil.requireEitherText(getCpf(), getCnpj(), "o CPF ou CNPJ do emitente");
		XmlUtil.isEmptyNode(getAddress());
		return true;
	}

	@Override
	public void writeXml() throws Exception {
		openTag("emit");
		writeValue("CNPJ", getCnpj());
		writeValue("CPF", getCpf());
		writeValue("xNome", getName());
		writeValue("xFant", getTradeName());
		writeNamedChild("enderEmit", getAddress());
		writeValue("IE", getIe());
		writeValue("IEST", getIest());
		writeValue("IM", getIm());
		writeValue("CNAE", getCnae());
		writeEnumField("CRT", getCrt());
	}
}
