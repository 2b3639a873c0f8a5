package nfe;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.assertThrows;

import cfe.util.XmlUtil;
import exceptions.NfeValidationException;
import java.io.StringReader;
import java.math.BigDecimal;
import javax.xml.crypto.KeySelector;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilderFactory;
import nfe.codigos.EmissionType;
import nfe.codigos.ExemptionReason;
import nfe.codigos.GoodsOrigin;
import nfe.codigos.PisCst;
import nfe.cofins2.Cofins;
import nfe.group.Identification;
import nfe.group.ItemDetail;
import nfe.group.Nfe;
import nfe.group.XmlGroup;
import nfe.ibscbs.GrupoIbs;
import nfe.ibscbs.GrupoIbsCbs;
import nfe.ibscbs.IbsCbsDetalhe;
import nfe.ibscbs.IbsCbsTotal;
import nfe.ibscbs.IbsCbsTrib;
import nfe.ibscbs.IbsUfMun;
import nfe.icms.Icms;
import nfe.icms.IcmsSn;
import nfe.icms.IcmsTotal;
import nfe.pis.PisGroup;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import text.cleanup.SchemaMessages;

class NfeXmlTest {

    private static String write(XmlGroup group) throws Exception {
        Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        document.appendChild(group.buildXml(document, null));
        return XmlUtil.toXmlString(document);
    }

    @Test
    void itemWithIcmsPisAndCofinsIsWrittenToXml() throws Exception {
        String xml = write(NfeSample.build());

        assertTrue(xml.contains("<det nItem=\"1\"><prod><cProd>10</cProd>"), xml);
        assertTrue(xml.contains("<imposto><vTotTrib>6.50</vTotTrib>"
                + "<ICMS><ICMS00><orig>0</orig><CST>00</CST><modBC>3</modBC><vBC>20.00</vBC><pICMS>18.00</pICMS><vICMS>3.60</vICMS></ICMS00></ICMS>"
                + "<PIS><PISAliq><CST>01</CST><vBC>16.40</vBC><pPIS>1.6500</pPIS><vPIS>0.27</vPIS></PISAliq></PIS>"
                + "<COFINS><COFINSAliq><CST>01</CST><vBC>16.40</vBC><pCOFINS>7.6000</pCOFINS><vCOFINS>1.25</vCOFINS></COFINSAliq></COFINS>"
                + "</imposto></det>"), xml);
    }

    @Test
    void signedNfcePassesTheSchemaAndKeepsItsSignature() throws Exception {
        NfeXmlProcessor processor = new NfeXmlProcessor(NfeSample.build());
        processor.setCscToken("123456789012345678901234567890123456");
        processor.setCscId("000001");
        JSONObject json = processor.toJson(NfeSample.certificate(), NfeSample.CERT_PASS, "20.00", "Maria");
        String xml = json.getString("xml");

        assertTrue(processor.isValid());
        assertTrue(SchemaMessages.buildErrorMessages(xml).isEmpty());
        assertTrue(xml.contains("<infNFe Id=\"NFe" + json.getString("invoice_key") + "\""), xml);
        assertTrue(json.getString("url_qrcode").startsWith("https://www.homologacao.nfce.fazenda.sp.gov.br/NFCeConsultaPublica/Paginas/ConsultaQRCode.aspx?p="
                + json.getString("invoice_key") + "|2|2|10|20.00|"), json.getString("url_qrcode"));

        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Document document = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
        Element infNFe = (Element) document.getElementsByTagNameNS("http://www.portalfiscal.inf.br/nfe", "infNFe").item(0);
        infNFe.setIdAttribute("Id", true);
        KeySelector certificateKey = KeySelector.singletonKeySelector(
                NfeSample.keyStore().getCertificate("nfe").getPublicKey());
        DOMValidateContext context = new DOMValidateContext(certificateKey,
                document.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature").item(0));
        context.setProperty("org.jcp.xml.dsig.secureValidation", Boolean.FALSE); // the NF-e layout signs with SHA-1
        assertTrue(XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(context).validate(context));
    }

    @Test
    void icmsExemptionAndRetainedStGoToTheirOwnGroups() throws Exception {
        Icms exempt = new Icms("40");
        exempt.setOrigem(GoodsOrigin.NACIONAL);
        exempt.setValorDesonerado("3.60");
        exempt.setMotivoDesoneracao(ExemptionReason.OUTROS);
        Icms retained = new Icms("60");
        retained.setOrigem(GoodsOrigin.NACIONAL);
        retained.setValorBcStRetido("20.00");
        retained.setValorIcmsStRetido("3.60");

        assertEquals("<ICMS40><orig>0</orig><CST>40</CST><vICMSDeson>3.60</vICMSDeson><motDesICMS>9</motDesICMS></ICMS40>", body(write(exempt)));
        assertEquals("<ICMS60><orig>0</orig><CST>60</CST><vBCSTRet>20.00</vBCSTRet><vICMSSTRet>3.60</vICMSSTRet></ICMS60>", body(write(retained)));
    }

    @Test
    void ibsAndCbsGroupsAreNamedByTheirParents() throws Exception {
        IbsCbsTrib trib = new IbsCbsTrib("000");
        trib.setCodigoClassTrib("000001");
        GrupoIbsCbs group = new GrupoIbsCbs();
        group.setBaseCalculo("20.00");
        group.setIbsUf(detail("0.1000", "0.02"));
        group.setIbsMun(detail("0.0000", "0.00"));
        group.setValorIbs("0.02");
        group.setCbs(detail("0.9000", "0.18"));
        trib.setGrupoIbsCbs(group);
        IbsCbsTotal total = new IbsCbsTotal();
        total.setBaseCalculo("20.00");
        total.setIbs(new GrupoIbs());
        total.getIbs().setUf(new IbsUfMun());
        total.getIbs().getUf().setValorIbs("0.02");

        assertEquals("<IBSCBS><CST>000</CST><cClassTrib>000001</cClassTrib><gIBSCBS><vBC>20.00</vBC>"
                + "<gIBSUF><pIBSUF>0.1000</pIBSUF><vIBSUF>0.02</vIBSUF></gIBSUF><gIBSMun><pIBSMun>0.0000</pIBSMun><vIBSMun>0.00</vIBSMun></gIBSMun>"
                + "<vIBS>0.02</vIBS><gCBS><pCBS>0.9000</pCBS><vCBS>0.18</vCBS></gCBS></gIBSCBS></IBSCBS>", body(write(trib)));
        assertEquals("<IBSCBSTot><vBCIBSCBS>20.00</vBCIBSCBS><gIBS><gIBSUF><vIBSUF>0.02</vIBSUF></gIBSUF></gIBS></IBSCBSTot>", body(write(total)));
    }

    private static IbsCbsDetalhe detail(String rate, String value) {
        IbsCbsDetalhe detail = new IbsCbsDetalhe();
        detail.setAliquota(rate);
        detail.setValor(value);
        return detail;
    }

    private static String body(String xml) {
        return xml.substring(xml.indexOf("?>") + 2);
    }

    @Test
    void serviceFeeIsWrittenWithTheOtherExpenses() throws Exception {
        Nfe nfe = NfeSample.build();
        ItemDetail item = nfe.getItems().get(0);
        item.setOtherExpenses("1.00");
        item.setServiceFee("2.00");
        IcmsTotal total = nfe.getTotal().getIcmsTot();
        total.setServiceFee("2.00");

        String xml = write(nfe);
        assertTrue(xml.contains("<vUnTrib>10.0000000000</vUnTrib><vOutro>3.00</vOutro><indTot>"), xml);
        assertTrue(xml.contains("<vCOFINS>1.25</vCOFINS><vOutro>2.00</vOutro><vNF>"), xml);
    }

    @Test
    void otherPisCofinsAndSimpleNationalIcmsAreWorkedOutFromTheirBase() {
        PisGroup pis = new PisGroup(PisCst.PIS_99);
        pis.setVBC("20.00");
        pis.setPPIS("1.6500");
        pis.calculateVPis();
        assertEquals("0.33", pis.getVPIS());
        Cofins cofins = new Cofins(PisCst.PIS_99);
        cofins.setBaseCalculo("20.00");
        cofins.setAliquota("7.6000");
        cofins.calcular();
        assertEquals("1.52", cofins.getValor());
        // CSOSN 900: the base is the subtotal less its reduction
        IcmsSn icms = new IcmsSn("900");
        icms.setBcReduction("25.00");
        icms.calculateBase(new BigDecimal("20.00"));
        assertEquals("15.00", icms.getBc());
    }

    @Test
    void contingencyDataIsRequiredOnlyInContingency() throws Exception {
        Identification ide = NfeSample.build().getIdentification();
        ide.setContingencyDateTimeRaw(null);
        ide.setContingencyJustification(null);

        NfeValidationException error = assertThrows(NfeValidationException.class, ide::validate);
        assertTrue(error.getMessage().contains("(dhCont)"), error.getMessage());
        ide.setEmissionType(EmissionType.NORMAL);
        assertTrue(ide.validate());
        ide.setPrintType(null);
        assertTrue(assertThrows(NfeValidationException.class, ide::validate).getMessage().contains("(tpImp)"));
    }
}
