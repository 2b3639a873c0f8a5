/*
 * Carries one CPF or CNPJ for an autXML group, checks its length against the document type and
 * writes it as the single child of autXML.
 */
package nfe.group;

import cfe.util.SizeValidator;
import nfe.codigos.TaxIdType;

/**
 * Grupo autXML com o CPF ou CNPJ informado.
 */
public class AuthorizedXml extends XmlGroup {

    private final String cnpjOrCpf;
    private final TaxIdType documentType;

    public AuthorizedXml(String cnpjOrCpf, TaxIdType documentType) {
        this.cnpjOrCpf = cnpjOrCpf;
        this.documentType = documentType;
    }

    public String getDocumentNumber() {
        return cnpjOrCpf;
    }

    public TaxIdType getDocumentType() {
        return documentType;
    }

    @Override
    public boolean validate() throws Exception {
        // Lengths must match exactly: 14 for CNPJ and 11 for CPF. Any other document type passes
        // unchecked.
        if (TaxIdType.CNPJ.equals(getDocumentType())) {
            SizeValidator.checkLength(getDocumentNumber(), 14, 14);
        }
        if (TaxIdType.CPF.equals(getDocumentType())) {
            SizeValidator.checkLength(getDocumentNumber(), 11, 11);
        }
        return true;
    }

    @Override
    public void writeXml() throws Exception {
        openTag("autXML");
        // The child element is named after the document type's code.
        writeValue(getDocumentType().getCode(), getDocumentNumber());
    }
}
