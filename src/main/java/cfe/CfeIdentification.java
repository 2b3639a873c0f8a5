package cfe;

import xml.binding.XmlField;
import xml.binding.XmlFieldType;
import xml.binding.XmlModel;

/**
 * Identificação do CF-e (ide). O aplicativo comercial informa CNPJ da software house, signAC e
 * numeroCaixa; modelo, série do SAT, número do CF-e e ambiente vêm no CF-e devolvido pelo SAT.
 */
public class CfeIdentification extends XmlModel {

    @XmlField(name = "mod")
    private String type;

    @XmlField(name = "nserieSAT")
    private String invoiceSerie;

    @XmlField(name = "nCFe")
    private String invoiceNumber;

    @XmlField(name = "tpAmb")
    private String emissionEnvironment;

    @XmlField(name = "CNPJ", mandatory = true, clearable = false, type = XmlFieldType.NUMBER, exactLength = 14)
    private String cnpj;

    @XmlField(name = "signAC", mandatory = true, clearable = false, minLength = 1, maxLength = 344)
    private String signature;

    @XmlField(name = "numeroCaixa", mandatory = true, clearable = false, type = XmlFieldType.NUMBER, exactLength = 3)
    private String series;

    public String getType() {
        return type;
    }

    public String getInvoiceSerie() {
        return invoiceSerie;
    }

    public String getInvoiceNumber() {
        return invoiceNumber;
    }

    public String getEmissionEnvironment() {
        return emissionEnvironment;
    }

    public String getCnpj() {
        return cnpj;
    }

    public void setCnpj(String cnpj) {
        this.cnpj = cnpj;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public String getSeries() {
        return series;
    }

    public void setSeries(String series) {
        this.series = series;
    }
}
