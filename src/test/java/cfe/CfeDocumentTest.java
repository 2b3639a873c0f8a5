package cfe;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cfe.detail.Product;
import cfe.detail.Taxes;
import cfe.total.CfePayment;
import cfe.total.PaymentList;
import cfe.total.Totals;
import fiscal.icms.IcmsGroup;
import fiscal.issuer.Emitter;
import fiscal.pis.PisGroup;
import nfe.cofins.CofinsGroup;
import org.junit.jupiter.api.Test;
import xml.binding.XmlBindingException;

class CfeDocumentTest {

    private static final String KEY = "CFe35250611222333000181599000040190001231234567";

    // A sale as SatSaleTransmitter builds it
    private static CfeInfo sale(String description) throws Exception {
        CfeInfo info = new CfeInfo();
        info.setSatSerial("0.08");
        info.setIdentification(identification());
        Emitter emitter = new Emitter();
        emitter.setCnpj("11222333000181");
        emitter.setStateRegistration("111222333444");
        emitter.setIssqnRatio("N");
        info.setContributor(emitter);
        CfeRecipient recipient = new CfeRecipient();
        recipient.setCpf("12345678909");
        info.setCustomer(recipient);

        Product product = new Product();
        product.setCProd("10");
        product.setDescription(description);
        product.setNcm("22030000");
        product.setCfop("5102");
        product.setUnit("UN");
        product.setQuantity("2.0000");
        product.setUnitPrice("10.00");
        product.setRuleIndicator("A");
        product.setDiscount("0.00");
        Taxes taxes = new Taxes();
        taxes.setVItem12741("6.50");
        taxes.setIcms(new IcmsGroup());
        taxes.getIcms().fillIcms("0", "00", "18.00");
        taxes.setPis(new PisGroup());
        taxes.getPis().fillPis("01", "20.00", "0.0165", null, null);
        taxes.setCofins(new CofinsGroup());
        taxes.getCofins().fillByCst("01", "20.00", "0.0760", null, null);
        CfeItem item = new CfeItem();
        item.setProduct(product);
        item.setTaxes(taxes);
        info.getItems().add(item);

        CfePayment payment = new CfePayment();
        payment.setCMP("01");
        payment.setAmount("20.00");
        PaymentList payments = new PaymentList();
        payments.getPayments().add(payment);
        info.setPayments(payments);
        info.setTotals(new Totals());
        CfeSignature additional = new CfeSignature();
        additional.setText("Trib aprox R$ 6,50");
        info.setAdditionalInfo(additional);
        return info;
    }

    private static CfeIdentification identification() {
        CfeIdentification identification = new CfeIdentification();
        identification.setCnpj("16716114000172");
        identification.setSignature("SGR-SAT SISTEMA DE GESTAO E RETAGUARDA DO SAT");
        identification.setSeries("001");
        return identification;
    }

    private static String write(CfeInfo info, boolean lenient) throws Exception {
        CfeDocument document = new CfeDocument();
        document.setInfo(info);
        String xml = document.toXmlString(lenient);
        return xml.substring(xml.indexOf("?>") + 2);
    }

    @Test
    void saleIsWrittenAndReadBack() throws Exception {
        String xml = write(sale("Chopp Pilsen 500ml"), false);

        assertTrue(xml.startsWith("<CFe><infCFe versaoDadosEnt=\"0.08\"><ide><CNPJ>16716114000172</CNPJ>"
                + "<signAC>SGR-SAT SISTEMA DE GESTAO E RETAGUARDA DO SAT</signAC><numeroCaixa>001</numeroCaixa></ide>"
                + "<emit><CNPJ>11222333000181</CNPJ><IE>111222333444</IE><indRatISSQN>N</indRatISSQN></emit>"
                + "<dest><CPF>12345678909</CPF></dest><det nItem=\"1\"><prod><cProd>10</cProd>"), xml);
        assertTrue(xml.contains("<imposto><vItem12741>6.50</vItem12741><ICMS><ICMS00><Orig>0</Orig><CST>00</CST><pICMS>18.00</pICMS></ICMS00></ICMS>"
                + "<PIS><PISAliq><CST>01</CST><vBC>20.00</vBC><pPIS>0.0165</pPIS></PISAliq></PIS>"), xml);
        assertTrue(xml.endsWith("<total/><pgto><MP><cMP>01</cMP><vMP>20.00</vMP></MP></pgto><infAdic><infCpl>Trib aprox R$ 6,50</infCpl></infAdic></infCFe></CFe>"), xml);

        CfeDocument read = new CfeDocument();
        read.parse(xml, false);
        CfeInfo info = read.getCfe();
        assertEquals("SGR-SAT SISTEMA DE GESTAO E RETAGUARDA DO SAT", info.getIdentification().getSignature());
        assertEquals("001", info.getIdentification().getSeries());
        assertEquals("11222333000181", info.getEmitter().getCnpj());
        assertEquals("12345678909", info.getRecipient().getCpf());
        assertEquals("10", info.getItems().get(0).getProduct().getCode());
        assertEquals("18.00", info.getItems().get(0).getTaxes().getIcms().getIcms00().getIcmsRate());
        assertEquals("Trib aprox R$ 6,50", info.getAdditionalInfo().getText());
    }

    @Test
    void cofinsOnQuantityIsWrittenWithItsBase() throws Exception {
        CfeInfo info = sale("Chopp Pilsen 500ml");
        info.getItems().get(0).getTaxes().setCofins(new CofinsGroup());
        info.getItems().get(0).getTaxes().getCofins().fillByCst("03", null, null, "2.0000", "0.5000");

        String xml = write(info, false);
        assertTrue(xml.contains("<COFINS><COFINSQtde><CST>03</CST><qBCProd>2.0000</qBCProd><vAliqProd>0.5000</vAliqProd></COFINSQtde></COFINS>"), xml);
    }

    @Test
    void cfeReturnedBySatIsReadAndLenientReadingDropsWhatTheSatFilled() throws Exception {
        String xml = write(sale("Chopp Pilsen 500ml"), false)
                .replace("<infCFe ", "<infCFe Id=\"" + KEY + "\" ")
                .replace("<ide>", "<ide><cUF>35</cUF><mod>59</mod><nserieSAT>900004019</nserieSAT><nCFe>000123</nCFe><tpAmb>2</tpAmb>")
                .replace("<CNPJ>11222333000181</CNPJ>", "<CNPJ>11222333000181</CNPJ><xNome>Bar do Teste Ltda</xNome><xFant>Bar do Teste</xFant>"
                        + "<enderEmit><xLgr>Rua das Flores</xLgr><nro>100</nro><xBairro>Centro</xBairro><xMun>Sao Paulo</xMun><CEP>01001000</CEP></enderEmit>")
                .replace("</dest>", "<xNome>Maria</xNome></dest>");

        CfeDocument read = new CfeDocument();
        read.parse(xml, false);
        CfeIdentification ide = read.getCfe().getIdentification();
        assertEquals("000123", ide.getInvoiceNumber());
        assertEquals("900004019", ide.getInvoiceSerie());
        assertEquals("2", ide.getEmissionEnvironment());
        assertEquals("59", ide.getType());
        assertEquals("Rua das Flores", read.getCfe().getEmitter().getAddress().getStreet());
        assertEquals("Sao Paulo", read.getCfe().getEmitter().getAddress().getCity());
        assertEquals("Bar do Teste", read.getCfe().getEmitter().getTradeName());
        assertEquals("Maria", read.getCfe().getRecipient().getName());

        CfeDocument lenient = new CfeDocument();
        lenient.parse(xml, true);
        assertNull(lenient.getCfe().getIdentification().getInvoiceNumber());
        assertEquals("001", lenient.getCfe().getIdentification().getSeries());
    }

    @Test
    void cancellationRequestIsWrittenLeniently() throws Exception {
        CfeInfo cancel = new CfeInfo();
        cancel.setDataSignature(KEY);
        cancel.setIdentification(identification());

        assertEquals("<CFeCanc><infCFe chCanc=\"" + KEY + "\"><ide><CNPJ>16716114000172</CNPJ>"
                + "<signAC>SGR-SAT SISTEMA DE GESTAO E RETAGUARDA DO SAT</signAC><numeroCaixa>001</numeroCaixa></ide>"
                + "<emit/><dest/><total/></infCFe></CFeCanc>", write(cancel, true));
        XmlBindingException error = assertThrows(XmlBindingException.class, () -> write(cancel, false));
        assertEquals("É obrigatório informar o campo (infCFe.emit)", error.getMessage());
    }

    @Test
    void fieldRulesAreCheckedWhenWriting() throws Exception {
        CfeInfo badRule = sale("Chopp");
        badRule.getItems().get(0).getProduct().setRuleIndicator("X");
        CfeInfo badCnpj = sale("Chopp");
        badCnpj.getIdentification().setCnpj("1671611400017");
        CfeInfo badQuantity = sale("Chopp");
        badQuantity.getItems().get(0).getProduct().setQuantity("2.00001");
        CfeInfo noSignature = sale("Chopp");
        noSignature.getIdentification().setSignature(null);

        assertTrue(assertThrows(XmlBindingException.class, () -> write(badRule, false)).getMessage()
                .startsWith("O conteúdo do campo (prod.indRegra) não esta entre as opções possíveis [A, T]"));
        assertTrue(assertThrows(XmlBindingException.class, () -> write(badCnpj, false)).getMessage()
                .startsWith("O tamanho do campo (ide.CNPJ) deve ser de 14 caracteres"));
        assertTrue(assertThrows(XmlBindingException.class, () -> write(badQuantity, false)).getMessage()
                .startsWith("O campo (prod.qCom) deve ter até 4 casas decimais"));
        assertEquals("É obrigatório informar o campo (ide.signAC)",
                assertThrows(XmlBindingException.class, () -> write(noSignature, false)).getMessage());
    }

    @Test
    void markupCharactersAreEscapedOnce() throws Exception {
        String xml = write(sale("Chopp & Cia <500ml>"), false);

        assertTrue(xml.contains("<xProd>Chopp &amp; Cia &lt;500ml&gt;</xProd>"), xml);
        CfeDocument read = new CfeDocument();
        read.parse(xml, false);
        assertEquals("Chopp & Cia <500ml>", read.getCfe().getItems().get(0).getProduct().getDescription());
    }
}
