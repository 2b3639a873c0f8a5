/*
 * Carries an intermediary's CNPJ and idCadIntTran and writes both, in that order, inside an
 * infIntermed element.
 */
package nfe.group;

public class IntermediaryInfo extends XmlGroup {

	private String cnpj;
	private String idCadIntTran;

	public String getCnpj() {
		return cnpj;
	}

	public void setCnpj(String cnpj) {
		this.cnpj = cnpj;
	}

	public String getIdCadIntTran() {
		return idCadIntTran;
	}

	public void setIdCadIntTran(String idCadIntTran) {
		this.idCadIntTran = idCadIntTran;
	}

	@Override
	public boolean validate() throws Exception {
		return true;
	}

	@Override
	public void writeXml() throws Exception {
		openTag("infIntermed");
		writeValue("CNPJ", getCnpj());
		writeValue("idCadIntTran", getIdCadIntTran());
	}

}
