package cfe;

import cfe.total.PaymentList;
import cfe.total.Totals;
import fiscal.issuer.Emitter;
import java.util.ArrayList;
import java.util.List;
import xml.binding.XmlField;
import xml.binding.XmlModel;

/**
 * Informações do CF-e (infCFe), tanto da venda quanto do cancelamento (CFeCanc, com chCanc).
 */
public class CfeInfo extends XmlModel {

    @XmlField(name = "versaoDadosEnt", attribute = true, clearable = false)
    private String satSerial;

    @XmlField(name = "chCanc", attribute = true, clearable = false)
    private String dataSignature;

    @XmlField(name = "ide", mandatory = true, clearable = false)
    private CfeIdentification identification;

    @XmlField(name = "emit", mandatory = true, emitEmpty = true, clearable = false)
    private Emitter emitter;

    @XmlField(name = "dest", mandatory = true, emitEmpty = true, clearable = false)
    private CfeRecipient recipient;

    @XmlField(name = "entrega", clearable = false)
    private CfeAddress deliveryAddress;

    @XmlField(name = "det", mandatory = true, clearable = false)
    private List<CfeItem> items;

    @XmlField(name = "total", mandatory = true, emitEmpty = true, clearable = false)
    private Totals totals;

    @XmlField(name = "pgto", mandatory = true, clearable = false)
    private PaymentList payments;

    @XmlField(name = "infAdic", clearable = false)
    private CfeSignature additionalInfo;

    public void setSatSerial(String satSerial) {
        this.satSerial = satSerial;
    }

    public String getDataSignature() {
        return dataSignature;
    }

    public void setDataSignature(String dataSignature) {
        this.dataSignature = dataSignature;
    }

    public CfeIdentification getIdentification() {
        return identification;
    }

    public void setIdentification(CfeIdentification identification) {
        this.identification = identification;
    }

    public Emitter getEmitter() {
        return emitter;
    }

    public void setContributor(Emitter emitter) {
        this.emitter = emitter;
    }

    public CfeRecipient getRecipient() {
        return recipient;
    }

    public void setCustomer(CfeRecipient recipient) {
        this.recipient = recipient;
    }

    public void setDeliveryAddress(CfeAddress deliveryAddress) {
        this.deliveryAddress = deliveryAddress;
    }

    public List<CfeItem> getItems() {
        if (items == null)
            items = new ArrayList<>();
        return items;
    }

    public void setTotals(Totals totals) {
        this.totals = totals;
    }

    public void setPayments(PaymentList payments) {
        this.payments = payments;
    }

    public CfeSignature getAdditionalInfo() {
        return additionalInfo;
    }

    public void setAdditionalInfo(CfeSignature additionalInfo) {
        this.additionalInfo = additionalInfo;
    }
}
