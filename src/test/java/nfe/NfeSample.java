package nfe;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Base64;
import nfe.codigos.ConsumerType;
import nfe.codigos.DanfeFormat;
import nfe.codigos.DestinationScope;
import nfe.codigos.EmissionType;
import nfe.codigos.Environment;
import nfe.codigos.FreightResponsibility;
import nfe.codigos.GoodsOrigin;
import nfe.codigos.IcmsBasisMethod;
import nfe.codigos.InvoiceFinality;
import nfe.codigos.InvoiceModel;
import nfe.codigos.ItemType;
import nfe.codigos.OperationDirection;
import nfe.codigos.PaymentMethod;
import nfe.codigos.PaymentTerm;
import nfe.codigos.PisCst;
import nfe.codigos.PurchasePresence;
import nfe.codigos.StateCode;
import nfe.codigos.TaxRegime;
import nfe.codigos.YesNoFlag;
import nfe.cofins2.Cofins;
import nfe.group.AdditionalInfo;
import nfe.group.Address;
import nfe.group.Identification;
import nfe.group.Issuer;
import nfe.group.ItemDetail;
import nfe.group.Nfe;
import nfe.group.TaxGroup;
import nfe.group.Total;
import nfe.group.Transport;
import nfe.icms.Icms;
import nfe.icms.IcmsTotal;
import nfe.pagamento.PaymentDetail;
import nfe.pagamento.PaymentGroup;
import nfe.pis.PisGroup;

/** An NFC-e in contingency with one item (ICMS 00, PIS and COFINS by rate), as NfceInvoiceBuilder fills it. */
public class NfeSample {

    public static final String CERT_PASS = "senha123";

    public static Nfe build() {
        Identification ide = new Identification();
        ide.setUf(StateCode.SP);
        ide.setNatureOperation("Venda");
        ide.setModel(InvoiceModel.MODELO_65);
        ide.setAccessKeySerie("11222333000181");
        ide.setSerie("1");
        ide.setDocumentNumber("15");
        ide.setEmissionDateRaw("2025-06-10T10:00:00-03:00");
        ide.setYearMonth("25");
        ide.setAccessKeyUf("6");
        ide.setOperationType(OperationDirection.SAIDA);
        ide.setDestination(DestinationScope.INTERNA);
        ide.setFactGeneratorCity("3550308");
        ide.setPrintType(DanfeFormat.DANFE_NFCE);
        ide.setEmissionType(EmissionType.CONTINGENCIA);
        ide.setEnvironment(Environment.HOMOLOGACAO);
        ide.setFinality(InvoiceFinality.NORMAL);
        ide.setFinalConsumer(ConsumerType.CONSUMIDOR_FINAL);
        ide.setPresence(PurchasePresence.PRESENCIAL);
        ide.setProcessVersion("2.12.19");
        ide.setContingencyDateTimeRaw("2025-06-10T09:55:00-03:00");
        ide.setContingencyJustification("Falha de comunicacao com a SEFAZ");

        Address address = new Address();
        address.setStreet("Rua das Flores");
        address.setNumber("100");
        address.setDistrict("Centro");
        address.setCityCode("3550308");
        address.setCityName("Sao Paulo");
        address.setState(StateCode.SP);
        address.setZip("01001000");
        Issuer issuer = new Issuer();
        issuer.setCnpj("11222333000181");
        issuer.setName("Bar do Teste Ltda");
        issuer.setTradeName("Bar do Teste");
        issuer.setIe("111222333444");
        issuer.setCrt(TaxRegime.REGIME_NORMAL);
        issuer.setAddress(address);

        ItemDetail item = new ItemDetail(ItemType.PRODUTO);
        item.setCode("10");
        item.setDescription("Chopp Pilsen 500ml");
        item.setNcm("22030000");
        item.setCfop("5102");
        item.setUnit("UN");
        item.setQuantity("2.0000");
        item.setUnitValue("10.0000000000");
        item.setTotalValue("20.00");
        item.setTradeGtin("SEM GTIN");
        item.setTradeUnit("UN");
        item.setTradeQuantity("2.0000");
        item.setTradeUnitValue("10.0000000000");
        item.setIndTot(YesNoFlag.SIM);
        TaxGroup tax = new TaxGroup();
        tax.setTotalTaxes("6.50");
        Icms icms = new Icms("00");
        icms.setOrigem(GoodsOrigin.NACIONAL);
        icms.setModBc(IcmsBasisMethod.VALOR_OPERACAO);
        icms.setValorBc("20.00");
        icms.setAliquota("18.00");
        icms.setValorIcms("3.60");
        tax.setIcms(icms);
        PisGroup pis = new PisGroup(PisCst.PIS_01);
        pis.setVBC("16.40");
        pis.setPPIS("1.6500");
        pis.calculateVPis();
        tax.setPis(pis);
        Cofins cofins = new Cofins(PisCst.PIS_01);
        cofins.setBaseCalculo("16.40");
        cofins.setAliquota("7.6000");
        cofins.calcular();
        tax.setCofins(cofins);
        item.setTax(tax);

        IcmsTotal icmsTotal = new IcmsTotal();
        icmsTotal.setIcmsDeson("0.00");
        icmsTotal.setFcp("0.00");
        icmsTotal.setStBase("0.00");
        icmsTotal.setStValue("0.00");
        icmsTotal.setFreight("0.00");
        icmsTotal.setInsurance("0.00");
        icmsTotal.setDiscount("0.00");
        icmsTotal.setIi("0.00");
        icmsTotal.setIpi("0.00");
        icmsTotal.setOtherExpenses("0.00");
        icmsTotal.setBc("20.00");
        icmsTotal.setIcms("3.60");
        icmsTotal.setProd("20.00");
        icmsTotal.setPis(pis.getVPIS());
        icmsTotal.setCofins(cofins.getValor());
        icmsTotal.setInvoiceTotal("20.00");
        icmsTotal.setTotalTrib("6.50");
        Total total = new Total();
        total.setIcmsTot(icmsTotal);

        PaymentDetail payment = new PaymentDetail(PaymentTerm.A_VISTA, PaymentMethod.DINHEIRO);
        payment.setVPag("20.00");
        PaymentGroup payments = new PaymentGroup();
        payments.getPayments().add(payment);

        AdditionalInfo info = new AdditionalInfo();
        info.setInfCpl("Trib aprox R$ 6,50");

        Nfe nfe = new Nfe();
        nfe.setIdentification(ide);
        nfe.setIssuer(issuer);
        nfe.getItems().add(item);
        nfe.setTotal(total);
        nfe.setTransport(new Transport(FreightResponsibility.SEM_FRETE));
        nfe.setPayment(payments);
        nfe.setAdditionalInfo(info);
        return nfe;
    }

    public static KeyStore keyStore() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(new ByteArrayInputStream(Base64.getDecoder().decode(certificate())), CERT_PASS.toCharArray());
        return keyStore;
    }

    /** An A1 certificate (PKCS#12, base64) made with the JDK's keytool. */
    public static synchronized String certificate() throws Exception {
        File store = new File(System.getProperty("java.io.tmpdir"), "nfe-sample-" + ProcessHandle.current().pid() + ".p12");
        if (!store.exists()) {
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-alias", "nfe", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30", "-storetype", "PKCS12",
                    "-keystore", store.getPath(), "-storepass", CERT_PASS, "-dname", "CN=BAR DO TESTE LTDA:11222333000181")
                    .inheritIO().start();
            if (keytool.waitFor() != 0) throw new IllegalStateException("keytool falhou");
            store.deleteOnExit();
        }
        return Base64.getEncoder().encodeToString(Files.readAllBytes(store.toPath()));
    }

    /** The signed NFC-e XML written by NfeXmlProcessor. */
    public static String signedXml(Nfe nfe) throws Exception {
        NfeXmlProcessor processor = new NfeXmlProcessor(nfe);
        processor.setCscToken("123456789012345678901234567890123456");
        processor.setCscId("000001");
        return processor.toJson(certificate(), CERT_PASS, "20.00", "Maria").getString("xml");
    }
}
