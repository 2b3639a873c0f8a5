/*
 * Sends sale and cancellation requests to the SAT device through SatClient and turns its JSON
 * replies into FiscalInvoice data. A reply counts as success only when its "error" field is
 * present, non-null and false. On success, the CF-e XML in "arquivoCFe" is parsed for the invoice
 * fields. On failure, the "mensagem" text, if any, is thrown as a SatException; otherwise the
 * method returns null or false. A cancellation request is built by copying the identification
 * block out of the stored sale XML.
 */
package core.fiscal;

import com.google.gson.JsonObject;

import cfe.CfeDocument;
import cfe.CfeIdentification;
import cfe.CfeInfo;
import cfe.CfeItem;
import core.invoice.model.FiscalInvoice;
import core.request.TerminalCommand;
import core.request.TerminalDevice;
import core.data.mongo.AppSessionDao;
import core.enums.ProcessingStatus;
import app.system.FormatUtils;

import java.math.BigDecimal;

public class SatResponseParser {

    /**
     * The request XML goes in as the command data next to the device config. The reply goes
     * straight to parseSaleResponse, so that method's null and exception rules apply to the
     * caller.
     */
    public FiscalInvoice sendSaleRequest(String saleRequest, TerminalDevice device, String ip) throws Exception {
        TerminalCommand command = new TerminalCommand();
        command.setConfigSat(device);
        command.setData(saleRequest);
        return parseSaleResponse(new SatClient().sale(ip, command));
    }

    /**
     * The cancellation XML is signed with command.getCommandKey(), which is read after the key has
     * been set. The reply is then applied to the given invoice in place.
     */
    public boolean sendCancelRequest(FiscalInvoice invoice, TerminalDevice device, String ip) throws Exception {
        TerminalCommand command = new TerminalCommand();
        command.setConfigSat(device);
        // parseSaleResponse stores the key with "CFe" removed, so the prefix is put back here.
        command.setKey("CFe" + invoice.getInvoiceKey());
        command.setData(signCancellation(invoice, command.getCommandKey()));
        return applyCancelResponse(new SatClient().cancel(ip, command), invoice);
    }

    /**
     * Parses the sale's stored XML and copies only its CNPJ, signature and series into a new
     * identification. The given value becomes the data signature, and nothing else from the sale
     * goes into the new document.
     */
    private String signCancellation(FiscalInvoice invoiceInfo, String sign) throws Exception {
        CfeDocument saleInfo = new CfeDocument();
        saleInfo.parse(invoiceInfo.getXml(), false);
        CfeIdentification saleIdentification = saleInfo.getCfe().getIdentification();
        CfeDocument data = new CfeDocument();
        CfeInfo info = new CfeInfo();
        info.setDataSignature(sign);
        CfeIdentification identification = new CfeIdentification();
        identification.setCnpj(saleIdentification.getCnpj());
        identification.setSignature(saleIdentification.getSignature());
        identification.setSeries(saleIdentification.getSeries());
        info.setIdentification(identification);
        data.setInfo(info);
        return data.toXmlString(true);
    }

    public FiscalInvoice parseSaleResponse(JsonObject result) throws Exception {
        if (result == null) {
            return null;
        }
        String resultMessage = result.has("mensagem") && !result.get("mensagem").isJsonNull() ? result.get("mensagem").getAsString() : null;
        // A missing or null "error" field counts as failure, the same as "error": true.
        boolean success = result.has("error") && !result.get("error").isJsonNull() && !result.get("error").getAsBoolean();
        if (success) {
            String xmlData = result.has("arquivoCFe") && !result.get("arquivoCFe").isJsonNull() ? result.get("arquivoCFe").getAsString() : null;
            // A success reply without XML gives null rather than an exception.
            if (xmlData == null) {
                return null;
            }
            FiscalInvoice invoice = new FiscalInvoice();
            CfeDocument parsed = new CfeDocument();
            parsed.parse(xmlData, false);
            invoice.setXml(xmlData);
            invoice.setMessage(resultMessage);
            invoice.setFiscalStatus(ProcessingStatus.TRANSMITTED.toString());
            invoice.setInvoiceNumber(parsed.getCfe().getIdentification().getInvoiceNumber());
            invoice.setInvoiceSerie(parsed.getCfe().getIdentification().getInvoiceSerie());
            invoice.setEmissionEnvironment(parsed.getCfe().getIdentification().getEmissionEnvironment());
            if (result.has("timeStamp") && !result.get("timeStamp").isJsonNull()) {
                invoice.setEmissionDate(FormatUtils.compactTimestampText(result.get("timeStamp").getAsString()));
            }
            String key = null;
            if (result.has("chaveConsulta") && !result.get("chaveConsulta").isJsonNull()) {
                // The reply's key carries a "CFe" prefix that is stripped before storing, e.g.
                // "CFe123" becomes "123".
                key = result.get("chaveConsulta").getAsString().replace("CFe", "");
            }
            invoice.setEmissionType("1");
            invoice.setCustomerName(parsed.getCfe().getRecipient().getName());
            invoice.setCustomerCpf(parsed.getCfe().getRecipient().getCpf());
            invoice.setCustomerCnpj(parsed.getCfe().getRecipient().getCnpj());
            invoice.setInvoiceKey(key);
            // The QR code text is key|timeStamp|valorTotalCFe|CPFCNPJValue|assinaturaQRCODE, with
            // each missing or null field left empty. For example, a reply without a CPF/CNPJ gives
            // "k|t|v||s".
            invoice.setUrlQrcode(joinWithPipe(key, result.has("timeStamp") && !result.get("timeStamp").isJsonNull() ? result.get("timeStamp").getAsString() : null, result.has("valorTotalCFe") && !result.get("valorTotalCFe").isJsonNull() ? result.get("valorTotalCFe").getAsString() : null, result.has("CPFCNPJValue") && !result.get("CPFCNPJValue").isJsonNull() ? result.get("CPFCNPJValue").getAsString() : null, result.has("assinaturaQRCODE") && !result.get("assinaturaQRCODE").isJsonNull() ? result.get("assinaturaQRCODE").getAsString() : null));
            // Tributes are the sum of each item's getItemNumber tax value, skipping nulls. With no
            // items the result is zero, still formatted as money.
            BigDecimal sum = BigDecimal.ZERO;
            for (CfeItem productSAT : parsed.getCfe().getItems()) {
                if (productSAT.getTaxes().getItemNumber() != null) {
                    sum = sum.add(new BigDecimal(productSAT.getTaxes().getItemNumber()));
                }
            }
            invoice.setTributes(FormatUtils.formatMoneyPlain(sum));
            invoice.setLaw("Lei 12.741/2012");
            invoice.setAdditionalInformation(parsed.getCfe().getAdditionalInfo().getText());
            invoice.setType(parsed.getCfe().getIdentification().getType());
            invoice.setCnpj(parsed.getCfe().getEmitter().getCnpj());
            if (parsed.getCfe().getEmitter().getAddress() != null) {
                invoice.setEmitterStreet(parsed.getCfe().getEmitter().getAddress().getStreet());
                invoice.setEmitterCity(parsed.getCfe().getEmitter().getAddress().getCity());
            }
            invoice.setEmitterTradeName(parsed.getCfe().getEmitter().getTradeName());
            // The emitter state comes from the session settings group, not from the XML. It falls
            // back to "SP" when that value is empty.
            invoice.setEmitterState(new AppSessionDao().getSettingsGroup().getState());
            if (FormatUtils.isEmptyText(invoice.getEmitterState())) {
                invoice.setEmitterState("SP");
            }
            invoice.setInscricaoEstadual(parsed.getCfe().getEmitter().getStateRegistration());
            return invoice;
        }
        // On failure, the device message becomes a SatException. With no message, the caller
        // simply gets null.
        if (resultMessage != null) {
            throw new SatException(result.get("mensagem").getAsString());
        }
        return null;
    }

    /**
     * Uses the same success rule as parseSaleResponse. On success it changes the invoice in place
     * (cancel XML, CANCELED status, message and cancellation date when a timestamp is given) and
     * returns true. A success reply without XML returns false. result is read without a null
     * check.
     */
    public boolean applyCancelResponse(JsonObject result, FiscalInvoice invoice) throws SatException {
        String message = result.has("mensagem") && !result.get("mensagem").isJsonNull() ? result.get("mensagem").getAsString() : null;
        boolean success = result.has("error") && !result.get("error").isJsonNull() && !result.get("error").getAsBoolean();
        if (success) {
            String xml = result.has("arquivoCFe") && !result.get("arquivoCFe").isJsonNull() ? result.get("arquivoCFe").getAsString() : null;
            if (xml == null) {
                return false;
            }
            if (result.has("timeStamp") && !result.get("timeStamp").isJsonNull()) {
                invoice.setCancellationDate(FormatUtils.compactTimestampText(result.get("timeStamp").getAsString()));
            }
            invoice.setMessage(message);
            invoice.setXmlCancel(xml);
            invoice.setFiscalStatus(ProcessingStatus.CANCELED.toString());
            return true;
        }
        if (message != null) {
            throw new SatException(message);
        }
        return false;
    }

    // Joins the values with "|", null values become empty
    private String joinWithPipe(String... list) {
        // No arguments give null, and one argument gives itself, or "" when it is null. For
        // example, ("a", null, "b") gives "a||b".
        String text = null;
        for (String s : list) {
            if (s == null) {
                s = "";
            }
            if (text == null) {
                text = s;
            } else {
                text = text + "|" + s;
            }
        }
        return text;
    }

}
