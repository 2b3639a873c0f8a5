package cfe;

import xml.binding.XmlField;
import xml.binding.XmlFieldType;
import xml.binding.XmlModel;

/**
 * Destinatário do CF-e (dest): CPF ou CNPJ do consumidor; o nome vem no CF-e devolvido pelo SAT.
 */
public class CfeRecipient extends XmlModel {

    @XmlField(name = "CNPJ", clearable = false, type = XmlFieldType.NUMBER, exactLength = 14)
    private String cnpj;

    @XmlField(name = "CPF", clearable = false, type = XmlFieldType.NUMBER, exactLength = 11)
    private String cpf;

    @XmlField(name = "xNome", clearable = false, maxLength = 60)
    private String name;

    // the CF-e layout has no address for the recipient, so it is kept but not written
    private String address;

    public String getCnpj() {
        return cnpj;
    }

    public void setCnpj(String cnpj) {
        this.cnpj = cnpj;
    }

    public String getCpf() {
        return cpf;
    }

    public void setCpf(String cpf) {
        this.cpf = cpf;
    }

    public String getName() {
        return name;
    }

    public void setAddress(String address) {
        this.address = address;
    }
}
