package server.fiscal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import core.data.mongo.ProductDao;
import core.data.mongo.SaleDao;
import core.data.mongo.SatConfigRepository;
import core.invoice.model.Product;
import core.invoice.model.Sale;
import core.request.TerminalDevice;
import nfe.NfeSample;
import support.Server;
import text.cleanup.SchemaMessages;

/**
 * Fiscal documents through the server: a sale's CF-e emitted by the terminal's SAT (the vendor library stand-in of
 * target/native), mailed and cancelled, a contingency NFC-e signed with a certificate uploaded to the cloud, the SAT
 * commands of the execute-sat route, the PAF invoice report and the fiscal settings. The catalogue product (with its
 * taxes) and the terminal's SAT config are saved through the DAOs.
 */
class FiscalTest {

    static final String SAT = "sat-fiscal-1";

    @BeforeAll
    static void start() throws Exception {
        Server.start();
        new ProductDao().save((Product) new Product().fromJson2(new JSONObject().put("id", "9001").put("code", "9001")
                .put("name", "Suco de Laranja").put("unitary_value", "8.50")
                .put("product_invoice", new JSONObject().put("cfop", "5102").put("ncm", "20091200").put("icms_origem_mercadoria", "0")
                        .put("ibpt", new JSONObject().put("nacionalfederal", 4.2).put("estadual", 18).put("municipal", 0).put("chave", "A1B2C3").put("versao", "24.2.A"))
                        .put("icms_group", new JSONObject().put("percent_icms", 0).put("icms_group_tributario", new JSONObject().put("code", "102").put("flg_simples_nacional", true)))
                        .put("pis_cofins_group", new JSONObject().put("percent_pis", 0).put("percent_cofins", 0)
                                .put("pis_group_tributario", new JSONObject().put("code", "49"))
                                .put("cofins_group_tributario", new JSONObject().put("code", "49")))).toString()));
        new SatConfigRepository().save((TerminalDevice) new TerminalDevice().fromJson2(new JSONObject().put("unique_id", SAT)
                .put("sat_id", "77").put("manufacturer", "DIMEP").put("activation_code", "12345678").put("layout_version", "0.08")
                .put("signature", "U0lHTkFD").toString()));
    }

    /** A sale of one product paid with the payment method of the catalogue (its id and NF-e code), as the POS sends it. */
    static void sell(String id, int method, String nfeCode) throws Exception {
        JSONObject sale = new JSONObject().put("unique_id", id).put("number", 951).put("app_key", "pdv").put("app_id", 1)
                .put("total_value", "8.50").put("sale_start", "2026-01-10 10:00:00").put("sale_end", "2026-01-10 10:05:00")
                .put("products", new JSONArray().put(new JSONObject().put("id", "9001").put("code", "9001").put("name", "Suco de Laranja")
                        .put("amount", "1").put("unitary_value", "8.50").put("total_value", "8.50")))
                .put("payments", new JSONArray().put(new JSONObject().put("unique_id", id + "-pay").put("payment_method_id", method)
                        .put("nfe_code", nfeCode).put("value", 8.5).put("installments", new JSONArray().put(new JSONObject().put("value", "8.50")))));
        assertEquals(201, Server.call("POST", "private/sale", sale).status());
    }

    /** Polls until the value is there: the sync and the job queue run in the background (a queue's turn may be long). */
    static <T> T await(Callable<T> value) throws Exception {
        for (int i = 0; i < 1500; i++) {
            T found = value.call();
            if (found != null) return found;
            Thread.sleep(200);
        }
        throw new AssertionError("tempo esgotado");
    }

    @Test
    void saleIsEmittedAsCfeBySatMailedThenCancelledAndReported() throws Exception {
        sell("sale-fiscal-1", 2, "03");
        Server.Reply emitted = Server.call("GET", "private/sale/invoice", new JSONObject().put("sale_id", "sale-fiscal-1").put("sat_id", "77"));
        assertEquals(200, emitted.status(), emitted.body().toString());
        JSONObject invoice = emitted.body().getJSONObject("invoice");
        assertEquals("TRANSMITTED", emitted.body().getString("fiscal_status"));
        assertEquals("59", invoice.getString("type"));
        assertTrue(invoice.getString("xml").contains("<xProd>Suco de Laranja</xProd>"));
        assertTrue(invoice.getString("xml").contains("<CNPJ>11222333000181</CNPJ>"), "the emitter is the store of invoice-settings");
        assertTrue(invoice.getString("xml").contains("<MP><cMP>03</cMP><vMP>8.50</vMP>"), "the card payment's NF-e code");
        String key = invoice.getString("invoice_key");
        assertEquals(44, key.length());
        Sale stored = new SaleDao().findById("sale-fiscal-1");
        assertEquals(key, stored.getInvoice().getInvoiceKey());

        // asked again, the same CF-e comes back as a reprint, not a new one
        JSONObject again = Server.call("GET", "private/sale/invoice", new JSONObject().put("sale_id", "sale-fiscal-1").put("sat_id", "77")).body();
        assertEquals(key, again.getJSONObject("invoice").getString("invoice_key"));

        assertEquals(200, Server.call("SHOW", "private/sale/send/invoice/sale-fiscal-1", new JSONObject().put("email", "cliente@loja.com")).status());

        Server.Reply cancelled = Server.call("DELETE", "private/sale/invoice", new JSONObject().put("sale_id", "sale-fiscal-1"));
        assertEquals(200, cancelled.status(), cancelled.body().toString());
        assertEquals("CANCELED", cancelled.body().getString("fiscal_status"));
        assertFalse(new SaleDao().findById("sale-fiscal-1").getInvoice().getXmlCancel().isEmpty());
        assertEquals("CANCELED", new SaleDao().findById("sale-fiscal-1").getFiscalStatus());

        String report = Server.call("GET", "private/invoice/report", new JSONObject().put("app_name", "PDV").put("app_version", "1.0")
                .put("file_type", "TYPE_II")).body().getString("message");
        assertTrue(report.startsWith("EMPRESA|11222333000181|"), report);
        assertTrue(report.contains("|" + key + "|CANCELED|CANCELADA|"), report);
        // the mail goes to the cloud by the job queue, once the sale is there
        String web = await(() -> new SaleDao().findById("sale-fiscal-1").getSaleIdWeb());
        await(() -> Server.cloud("sale/send/sat/" + web).optJSONObject(0));
    }

    @Test
    void saleWithoutSatGetsContingencyNfceSignedWithTheUploadedCertificate() throws Exception {
        assertEquals(201, Server.call("POST", "private/certificates/upload", new JSONObject().put("name", "a1.pfx")
                .put("file", NfeSample.certificate()).put("password", NfeSample.CERT_PASS)).status());
        // the upload syncs the settings: the cloud hands the certificate back
        JSONObject certificate = await(() -> Optional.of(Server.call("GET", "private/invoice/config", new JSONObject()).body()
                .getJSONObject("certificate")).filter(held -> held.has("is_valid")).orElse(null));
        assertTrue(certificate.getBoolean("is_valid"));
        sell("sale-nfce-1", 1, "01");
        Server.Reply emitted = Server.call("GET", "private/sale/invoice", new JSONObject().put("sale_id", "sale-nfce-1"));
        assertEquals(200, emitted.status(), emitted.body().toString());
        assertEquals("CONTINGENCY", emitted.body().getString("fiscal_status"));
        JSONObject invoice = emitted.body().getJSONObject("invoice");
        assertEquals("65", invoice.getString("type"));
        assertEquals("9", invoice.getString("emission_type"));
        String xml = invoice.getString("xml");
        assertTrue(SchemaMessages.buildErrorMessages(xml).isEmpty(), xml);

        String web = await(() -> new SaleDao().findById("sale-nfce-1").getSaleIdWeb());
        assertEquals(xml, await(() -> Server.cloud("sale/" + web + "/nfce-contingency-offline").optJSONObject(0)).getString("xml"));
    }

    @Test
    void invoiceRequestsThatCannotBeServed() throws Exception {
        assertEquals(400, Server.call("GET", "private/sale/invoice", new JSONObject()).status());
        assertEquals(400, Server.call("GET", "private/sale/invoice", new JSONObject().put("sale_id", "no-such-sale")).status());
        sell("sale-fiscal-2", 1, "01");
        Server.Reply noSat = Server.call("GET", "private/sale/invoice", new JSONObject().put("sale_id", "sale-fiscal-2").put("sat_id", "404"));
        assertEquals(409, noSat.status());
        assertEquals("Equipamento sat não encontrado.", noSat.body().getString("message"));
        assertEquals(409, Server.call("DELETE", "private/sale/invoice", new JSONObject().put("sale_id", "sale-fiscal-2")).status());
        // an invoice is mailed only for a sale that has one
        assertEquals(422, Server.call("SHOW", "private/sale/send/invoice/sale-fiscal-2", new JSONObject().put("email", "a@b.com")).status());
        assertEquals(404, Server.call("SHOW", "private/sale/send/invoice/no-such-sale", new JSONObject().put("email", "a@b.com")).status());
    }

    @Test
    void invoiceComplementChecksItsSatAndFiles() throws Exception {
        JSONArray files = new JSONArray().put(new JSONObject().put("name", "nota").put("path", "target/nota.txt"));
        Server.Reply noSat = Server.call("POST", "private/invoice-complement", new JSONObject().put("sat_id", "404").put("files", files));
        assertEquals(422, noSat.status());
        assertEquals("Equipamento sat não encontrado", noSat.body().getString("message"));
        Server.Reply txt = Server.call("POST", "private/invoice-complement", new JSONObject().put("sat_id", "77").put("files", files));
        assertEquals("Extensão do arquivo target/nota.txt inválida", txt.body().getString("message"));

        // a product whose ICMS code (CST 10) has no CF-e group
        new ProductDao().save((Product) new Product().fromJson2(new JSONObject().put("id", "9002").put("code", "9002")
                .put("name", "Refrigerante").put("unitary_value", "5.00").put("product_invoice", new JSONObject().put("icms_origem_mercadoria", "0")
                        .put("icms_group", new JSONObject().put("percent_icms", 18).put("icms_group_tributario", new JSONObject().put("code", "10"))))
                .toString()));
        Files.writeString(Path.of("target/nota-10.xml"), "<CFe><infCFe Id=\"CFe35260111222333000181599000040190001239999999\" versaoDadosEnt=\"0.08\">"
                + "<emit><xNome>Loja</xNome></emit><det nItem=\"1\"><prod><cProd>9002</cProd><xProd>Refrigerante</xProd><vItem>5.00</vItem></prod>"
                + "<imposto><ICMS><ICMS00><Orig>0</Orig><CST>00</CST><pICMS>18.00</pICMS></ICMS00></ICMS></imposto></det><total/></infCFe></CFe>");
        Server.Reply cst10 = Server.call("POST", "private/invoice-complement", new JSONObject().put("sat_id", "77")
                .put("files", new JSONArray().put(new JSONObject().put("name", "nota-10").put("path", "target/nota-10.xml"))));
        assertEquals("produto Refrigerante possui configurações de icms inválidas. para nota fiscal target/nota-10.xml",
                cst10.body().optString("message"), cst10.body().toString());
    }

    @Test
    void satCommandsRunOnTheLocalSat() throws Exception {
        JSONObject config = new JSONObject().put("manufacturer", "DIMEP").put("activation_code", "12345678");
        Server.Reply status = Server.call("PUT", "execute-sat", new JSONObject().put("config_sat", config).put("command", "CONSULT_STATUS")
                .put("internal_request", true));
        assertEquals(201, status.status(), status.body().toString());
        assertEquals("10000", status.body().getString("EEEEE"));
        assertFalse(status.body().getBoolean("error"));
        assertEquals("08000", Server.call("PUT", "execute-sat", new JSONObject().put("config_sat", config).put("command", "CONSULT")
                .put("internal_request", true)).body().getString("EEEEE"));
        assertEquals(400, Server.call("PUT", "execute-sat", new JSONObject().put("command", "CONSULT")).status());
        assertEquals(400, Server.call("PUT", "execute-sat", new JSONObject().put("config_sat", config).put("internal_request", true)
                .put("data", "x")).status());
    }

    @Test
    void satAndInvoiceSettings() throws Exception {
        assertTrue(Server.call("GET", "private/sat", new JSONObject()).body().getJSONArray("data").toString().contains(SAT));
        JSONObject options = Server.call("GET", "private/sat-config", new JSONObject()).body();
        assertTrue(options.getJSONArray("manufacturers").toString().contains("DIMEP"));
        assertEquals("U0FUIHN0YW5kLWluIGFzc2luYXR1cmEgQUM=", options.getString("signature"));
        assertEquals("abc", Server.call("GET", "private/sat-config", new JSONObject().put("signature", "abc")).body().getString("signature"));

        assertEquals("11222333000181", Server.call("GET", "private/invoice-settings", new JSONObject()).body().getString("cnpj"));
        JSONObject status = Server.call("GET", "private/invoice/config", new JSONObject()).body();
        assertTrue(status.getBoolean("invoice_offline"), "the NFC-e series of invoice-settings");
        assertEquals(422, Server.call("GET", "private/invoice/report", new JSONObject().put("app_name", "PDV").put("app_version", "1.0")
                .put("file_type", "TYPE_IV")).status());
        String program = Server.call("GET", "private/invoice/report", new JSONObject().put("app_name", "PDV").put("app_version", "1.0")
                .put("file_type", "TYPE_III")).body().getString("message");
        assertTrue(program.contains("\nPROGRAMA|PDV|1.0|"), program);
        assertTrue(program.contains("\nDESENVOLVEDORA|16716114000172|"), "the software house of invoice-settings: " + program);
    }
}
