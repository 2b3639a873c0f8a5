package cfe;

import cfe.util.XmlUtil;
import java.io.StringReader;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import xml.binding.XmlField;
import xml.binding.XmlModel;

/**
 * Documento CF-e-SAT: a venda (CFe) enviada ao SAT e o CF-e que ele devolve, ou o pedido de
 * cancelamento (CFeCanc), escritos e lidos pelas anotações @XmlField.
 */
public class CfeDocument extends XmlModel {

    @XmlField(name = "infCFe", mandatory = true, clearable = false)
    private CfeInfo info;

    public CfeInfo getCfe() {
        return info;
    }

    public void setInfo(CfeInfo info) {
        this.info = info;
    }

    // lenient: campos obrigatórios ausentes não geram erro (os marcados emitEmpty saem vazios)
    public String toXmlString(boolean lenient) throws Exception {
        Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        // the cancellation request is the one that names the sale to cancel (chCanc)
        Element root = document.createElement(info != null && info.getDataSignature() != null ? "CFeCanc" : "CFe");
        if (info != null) {
            for (int i = 0; i < info.getItems().size(); i++) {
                info.getItems().get(i).setNumber(String.valueOf(i + 1));
            }
        }
        document.appendChild(toXml(root, document, lenient));
        return XmlUtil.toXmlString(document);
    }

    // lenient: os campos preenchidos pelo SAT (clearable) são descartados
    public void parse(String xml, boolean lenient) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        Document document = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
        fromXml(document.getDocumentElement(), lenient);
    }
}
