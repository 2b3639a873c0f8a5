package nfe;

import cfe.util.Constants;
import cfe.util.XmlUtil;
import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import nfe.group.Identification;
import nfe.group.Issuer;
import nfe.group.Nfe;
import nfe.group.QrCodeSection;
import nfe.group.Recipient;
import nfe.group.XmlGroup;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Gera o XML final da NFC-e: os grupos de nfe.group no namespace da NF-e, a assinatura do infNFe com o
 * certificado A1 do emitente e o QR Code (infNFeSupl), e devolve os dados da nota no formato de FiscalInvoice.
 */
public class NfeXmlProcessor {

    private final Nfe nfe;
    private String cscToken;
    private String cscId;

    public NfeXmlProcessor(Nfe nfe) {
        this.nfe = nfe;
    }

    public void setCscToken(String cscToken) {
        this.cscToken = cscToken;
    }

    public void setCscId(String cscId) {
        this.cscId = cscId;
    }

    // Regras de preenchimento dos grupos da nota
    public boolean isValid() throws Exception {
        return nfe.validate();
    }

    /**
     * @param certContent certificado A1 (PKCS#12) em base64
     * @param certPass senha do certificado
     * @param vNF valor total da nota, que entra no QR Code
     * @param user vendedor
     */
    public JSONObject toJson(String certContent, String certPass, String vNF, String user) throws Exception {
        Document document = inNamespace(nfe);
        Element infNFe = (Element) document.getDocumentElement().getFirstChild();
        String digest = sign(document, infNFe, certContent, certPass);

        QrCodeSection qrCode = new QrCodeSection(nfe.getIdentification(), vNF);
        qrCode.setDigest(digest);
        qrCode.setCsc(cscToken);
        qrCode.setCscIdValue(cscId);
        Node supl = document.importNode(inNamespace(qrCode).getDocumentElement().getFirstChild(), true);
        document.getDocumentElement().insertBefore(supl, infNFe.getNextSibling());

        Identification ide = nfe.getIdentification();
        Issuer issuer = nfe.getIssuer();
        Recipient recipient = nfe.getRecipient();
        JSONObject json = new JSONObject();
        json.put("xml", XmlUtil.toXmlString(document));
        json.put("invoice_key", ide.getAccessKey());
        json.put("invoice_number", ide.getDocumentNumber());
        json.put("invoice_serie", ide.getSerie());
        json.put("emission_date", ide.getEmissionDate());
        json.put("emission_environment", ide.getEnvironment() == null ? null : ide.getEnvironment().getCode());
        json.put("emission_type", ide.getEmissionType() == null ? null : ide.getEmissionType().getCode());
        json.put("type", ide.getModel() == null ? null : ide.getModel().getCode());
        json.put("url_qrcode", qrCode.getUrl());
        json.put("seller", user);
        if (issuer != null) {
            json.put("cnpj", issuer.getCnpj());
            json.put("emitter_name", issuer.getName());
            json.put("emitter_trade_name", issuer.getTradeName());
            json.put("inscricao_estadual", issuer.getIe());
            if (issuer.getAddress() != null) {
                json.put("emitter_street", issuer.getAddress().getStreet());
                json.put("emitter_number", issuer.getAddress().getNumber());
                json.put("emitter_city", issuer.getAddress().getCityName());
                json.put("emitter_state", issuer.getAddress().getState() == null ? null : issuer.getAddress().getState().getCode());
            }
        }
        if (recipient != null) {
            json.put("customer_name", recipient.getName());
            json.put("customer_cpf", recipient.getCpf());
            json.put("customer_cnpj", recipient.getCnpj());
        }
        if (nfe.getTotal() != null && nfe.getTotal().getIcmsTot() != null) {
            json.put("tributes", nfe.getTotal().getIcmsTot().getTotalTrib());
        }
        if (nfe.getAdditionalInfo() != null) {
            json.put("additional_information", nfe.getAdditionalInfo().getInfCpl());
        }
        return json;
    }

    // The groups write plain elements; written under <NFe xmlns=...> and read back, every element is in the NF-e namespace
    private static Document inNamespace(XmlGroup group) throws Exception {
        Document plain = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element root = plain.createElement("NFe");
        root.setAttribute("xmlns", Constants.NFE_NAMESPACE);
        root.appendChild(group.buildXml(plain, null));
        plain.appendChild(root);

        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder().parse(new InputSource(new StringReader(XmlUtil.toXmlString(plain))));
    }

    // Assinatura XMLDSig do infNFe (RSA-SHA1, C14N, enveloped), como pede o leiaute; devolve o DigestValue
    private static String sign(Document document, Element infNFe, String certContent, String certPass) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        char[] password = certPass == null ? new char[0] : certPass.toCharArray();
        keyStore.load(new ByteArrayInputStream(Base64.getMimeDecoder().decode(certContent)), password);
        String alias = null;
        for (Enumeration<String> aliases = keyStore.aliases(); aliases.hasMoreElements() && alias == null; ) {
            String candidate = aliases.nextElement();
            if (keyStore.isKeyEntry(candidate)) alias = candidate;
        }
        if (alias == null) throw new IllegalArgumentException("Certificado digital sem chave privada.");
        PrivateKey key = (PrivateKey) keyStore.getKey(alias, password);
        X509Certificate certificate = (X509Certificate) keyStore.getCertificate(alias);

        infNFe.setIdAttribute("Id", true);
        XMLSignatureFactory factory = XMLSignatureFactory.getInstance("DOM");
        List<Transform> transforms = List.of(
                factory.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null),
                factory.newTransform(CanonicalizationMethod.INCLUSIVE, (TransformParameterSpec) null));
        Reference reference = factory.newReference("#" + infNFe.getAttribute("Id"),
                factory.newDigestMethod(DigestMethod.SHA1, null), transforms, null, null);
        SignedInfo signedInfo = factory.newSignedInfo(
                factory.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE, (C14NMethodParameterSpec) null),
                factory.newSignatureMethod(SignatureMethod.RSA_SHA1, null), Collections.singletonList(reference));
        KeyInfoFactory keyInfoFactory = factory.getKeyInfoFactory();
        KeyInfo keyInfo = keyInfoFactory.newKeyInfo(List.of(keyInfoFactory.newX509Data(List.of(certificate))));
        factory.newXMLSignature(signedInfo, keyInfo).sign(new DOMSignContext(key, document.getDocumentElement()));
        // the NF-e takes no line breaks: the base64 values are written in one line
        for (String tag : List.of("SignatureValue", "X509Certificate")) {
            Node node = document.getElementsByTagNameNS(XMLSignature.XMLNS, tag).item(0);
            node.setTextContent(node.getTextContent().replaceAll("\\s", ""));
        }
        return Base64.getEncoder().encodeToString(reference.getDigestValue());
    }
}
