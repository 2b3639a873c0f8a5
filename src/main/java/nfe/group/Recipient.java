/*
 * Describes the invoice recipient. Its three identifiers, CNPJ, CPF and foreign ID, are kept
 * mutually exclusive when set: each setter throws if either of the other two is already non-null.
 * validate then requires one identifier, the IE indicator, and an IE when the indicator is
 * CONTRIBUINTE_ICMS. writeXml emits the values under dest, with the address nested under the name
 * enderDest.
 */
package nfe.group;

import cfe.util.XmlUtil;
import exceptions.NfeValidationException;
import nfe.codigos.IcmsContributorType;

public class Recipient extends XmlGroup {

    private String cnpj;
    private String cpf;
    private String foreignId;
    private String name;
    private IcmsContributorType ieIndicator;
    private String ie;
    private String suframa;
    private String im;
    private String email;
    private Address address;

    public String getCnpj() {
        return this.cnpj;
    }

    /**
     * Rejects the value when CPF or foreign ID is already set. Setting null is allowed whenever
     * the other two are null, so switching from CPF to CNPJ takes two steps. With cpf set, setCnpj
     * throws; after setCpf(null), the same call succeeds.
     */
    public void setCnpj(String cnpj) throws NfeValidationException {
        if (this.cpf != null) {
            throw new NfeValidationException("Você não pode definir um CNPJ do destinatario para um destinatario já configurado com CPF");
        } else if (this.foreignId != null) {
            throw new NfeValidationException("Você não pode definir um CNPJ do destinatario para um destinatario já configurado com idEstrangeiro");
        } else {
            this.cnpj = cnpj;
        }
    }

    public String getCpf() {
        return this.cpf;
    }

    /**
     * Same exclusion as setCnpj, checked against CNPJ and foreign ID.
     */
    public void setCpf(String cpf) throws NfeValidationException {
        if (this.cnpj != null) {
            throw new NfeValidationException("Você não pode definir um CPF do destinatario para um destinatario já configurado com CNPJ");
        } else if (this.foreignId != null) {
            throw new NfeValidationException("Você não pode definir um CPF do destinatario para um destinatario já configurado com idEstrangeiro");
        } else {
            this.cpf = cpf;
        }
    }

    public String getForeignId() {
        return this.foreignId;
    }

    /**
     * Same exclusion, checked against CNPJ and CPF.
     */
    public void setForeignId(String foreignId) throws NfeValidationException{
        if (this.cnpj != null) {
            throw new NfeValidationException("Você não pode definir um idEstrangeiro do destinatario para um destinatario já configurado com CNPJ");
        } else if (this.cpf != null) {
            throw new NfeValidationException("Você não pode definir um idEstrangeiro do destinatario para um destinatario já configurado com CPF");
        } else {
            this.foreignId = foreignId;
        }
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public IcmsContributorType getIeIndicator() {
        return this.ieIndicator;
    }

    public void setIeIndicator(IcmsContributorType ieIndicator) {
        this.ieIndicator = ieIndicator;
    }

    public String getIe() {
        return this.ie;
    }

    public void setIe(String ie) {
        this.ie = ie;
    }

    public String getSuframa() {
        return this.suframa;
    }

    public void setSuframa(String suframa) {
        this.suframa = suframa;
    }

    public String getIm() {
        return this.im;
    }

    public void setIm(String im) {
        this.im = im;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public Address getAddress() {
        return this.address;
    }

    public void setAddress(Address address) {
        this.address = address;
    }

    @Override
    public boolean validate() throws Exception {
        // Any one of CPF, CNPJ or foreign ID satisfies this check; the setters already stop more
        // than one from being set. Name, SUFRAMA, IM and email are not required here.
        XmlUtil.requireAnyText(getCpf(), getCnpj(), getForeignId(), "CPF ou CNPJ ou idEstrangeiro do destinatario"  );
        // The indicator must be set even when the IE itself is not required.
        XmlUtil.requireNotNull(getIeIndicator(), "o indicador do IE do Destinatário do destinatario");
        // IE is demanded only for the CONTRIBUINTE_ICMS indicator. For any other indicator it may
        // be absent, and it is still written if set.
        if (IcmsContributorType.CONTRIBUINTE_ICMS.equals(getIeIndicator())) {
            XmlUtil.requireText(getIe(), "o indicador a IE do do destinatario para o Indicador da IE do Destinatario igual a Contribuinte ICMS");
        }
        XmlUtil.isEmptyNode(getAddress());
       return true;
    }

    @Override
    public void writeXml() throws Exception {
        // The address is written right after xNome and before indIEDest. All three identifiers are
        // passed, with the unset ones as null.
        openTag("dest");
        writeValue("CNPJ", getCnpj());
        writeValue("CPF", getCpf());
        writeValue("idEstrangeiro", getForeignId());
        writeValue("xNome", getName());
        writeNamedChild("enderDest", getAddress());
        writeEnumField("indIEDest", getIeIndicator());
        writeValue("IE", getIe());
        writeValue("ISUF", getSuframa());
        writeValue("IM", getIm());
        writeValue("email", getEmail());
    }
}
