/*
 * Implements TefGateway on top of one shared PgwebSession, turning gateway calls into PGWebLib
 * transactions. Each operation entry (sendPayment, setTransaction, checkStatus, reset,
 * needsConfirmation) first starts a transaction and sends the automation identification fields,
 * then adds its own parameters. The caller then drives the exchange by calling nextOperation
 * repeatedly. Each call executes the transaction, and a pending data request comes back as a
 * TefSession, answered through processOperation or, for PIN pad steps, flush. Results are read
 * back afterwards through getTransaction, and abort sends the confirmation.
 */
package tef.ntk;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;

import org.json.JSONObject;

import tef.TefConstants;
import tef.TefGateway;
import tef.TefSession;
import tef.TefTransaction;
import tef.model.GatewayType;
import tef.model.PaymentMethod;

public class PgwebDriver implements TefGateway {

    /**
     * Sent as AUTHTECHUSER by the void, administrative and install operations, but not by a sale.
     */
    private static String authTechUser = "314159";

    /**
     * One session serves every operation; 100 ms is its initial pause before each execute and
     * between PIN pad event polls.
     */
    private PgwebSession session = new PgwebSession(100);
    private String autDev;
    private String autVer;
    private String autName;
    private String autCap = "15";
    /**
     * Filled by setTransaction and read by nextOperation when the library asks for the original
     * date or amount.
     */
    private String trnOrigDate;
    private String amountText;
    private String posId;
    private String merchantDoc;
    private String tcpDest;
    private String ppCommPort;

    @Override
    public void configure(String softwareName,
                          String softwareVersion, String softwareHouseCnpj, String merchantDoc,
                          String merchantKey, String posId, String tcpDest, String ppCommPort) {
        autDev = softwareHouseCnpj;
        autVer = softwareVersion;
        autName = softwareName;
        this.posId = posId;
        this.merchantDoc = merchantDoc;
        this.tcpDest = tcpDest;
        // A null port becomes "0"; otherwise only digits are kept, so "COM3" becomes "3" and "COM"
        // becomes "", which checkStatus then sends as "0".
        if (ppCommPort == null) {
            this.ppCommPort = "0";
        } else {
            // deixar somente os dígitos da porta
            this.ppCommPort = ppCommPort.replaceAll("[^0-9]", "");

        }
    }

    @Override
    public void setTimeout(int timeoutMs) {
        // Takes effect from the next execute or event poll.
        this.session.setTimeout(timeoutMs);
    }

    /*
    Inicia a transação e envia os dados de identificação da automação
    (AUTDEV, AUTVER, AUTNAME e AUTCAP).
     */
    private void sendAuthFields(OperationCode operation) throws Exception {
        // Starting the transaction first places the identification fields, and any parameters the
        // caller adds afterwards, in this new transaction; any non-OK result throws with the
        // library's result message.
        session.startTransaction(operation);
        session.addParam(FieldId.AUTDEV.getCode(), autDev);
        session.addParam(FieldId.AUTVER.getCode(), autVer);
        session.addParam(FieldId.AUTNAME.getCode(), autName);
        session.addParam(FieldId.AUTCAP.getCode(), autCap);
    }

    private String cardTypeCode(PaymentMethod paymentMethod) {
        // PIX, PAGSEGURO, PICPAY, MERCADOPAGO and OTHER all fall to the default code "8".
        switch (paymentMethod) {
            case DEBIT:
                return "2";
            case CREDIT:
                return "1";
            case VOUCHER:
                return "4";
            default:
                return "8";
        }
    }

    /**
     * Prepara o estorno (PWOPER_SALEVOID) de uma transação.
     */
    @Override
    public void setTransaction(TefTransaction transaction) throws Exception {
        // The void is only started and parameterised here; it runs on the following nextOperation
        // calls.
        sendAuthFields(OperationCode.PWOPER_SALEVOID);
        // Formatting as "ddMMyy HHmmss" and splitting at the space leaves the six-digit date in
        // datetime[0] and the six-digit time in datetime[1].
        String[] datetime = (new SimpleDateFormat("ddMMyy HHmmss")).format(transaction.getTimestamp()).split(" ");
        session.addParam(FieldId.AUTHTECHUSER.getCode(), authTechUser);
        // "#.00" always gives two decimals and no grouping, and commas are then removed; with a
        // comma decimal separator in AMOUNT_SYMBOLS, 12.5 becomes "12,50" and then "1250", and 0.5
        // becomes ",50" and then "50".
        session.addParam(FieldId.TOTAMNT.getCode(), new DecimalFormat("#.00", TefConstants.AMOUNT_SYMBOLS).format(transaction.getAmount()).replace(",", ""));
        session.addParam(FieldId.CURRENCY.getCode(), "986"); // Moeda ISO - 986
        session.addParam(FieldId.CURREXP.getCode(), "2");  // Expoente ISO - 2
        session.addParam(FieldId.TRNORIGNSU.getCode(), transaction.getNsu());  // NSU
        session.addParam(FieldId.TRNORIGAUTH.getCode(), transaction.getInstallments());  // Código autorizador original
        session.addParam(FieldId.CARDTYPE.getCode(), cardTypeCode(transaction.getPaymentMethod()));  // 1-credito 2-debito 4-Voucher
        session.addParam(FieldId.TRNORIGTIME.getCode(), datetime[1]);  // Hora original (HHmmss)
        // The date and amount are not sent now; nextOperation supplies them when the library
        // prompts for them.
        trnOrigDate = datetime[0];
        amountText = new DecimalFormat("#.00", TefConstants.AMOUNT_SYMBOLS).format(transaction.getAmount()).replace(",", "");
    }

    @Override
    public GatewayType getType() {
        return GatewayType.PAYGO;
    }

    @Override
    public String getDisplayName() {
        return posId;
    }

    @Override
    public void close() {
        // Only posId is cleared, so getDisplayName returns null afterwards.
        posId = null;
    }

    @Override
    public void start() throws Exception {
        // init throws unless the library returns OK; the idle call's result is not checked.
        session.init();
        session.idle();
    }

    @Override
    public boolean needsConfirmation() throws Exception {
        sendAuthFields(OperationCode.PWOPER_ADMIN);
        session.addParam(FieldId.AUTHTECHUSER.getCode(), authTechUser);
        session.addParam(FieldId.VIRTMERCH.getCode(), "999999999");
        session.addParam(FieldId.LOCALINFO1.getCode(), "MANUTENCAO");
        // The administrative transaction is executed once here; the boolean from execute is
        // ignored, so only an error result, which throws, changes the outcome.
        session.execute();
        session.addParam(45, "2");
        return true;
    }

    @Override
    public void showMessage(String message) throws Exception {
        // Shows the text on the PIN pad and blocks for 200 ms inside display.
        session.display(message);
    }

    @Override
    public JSONObject getConfig() {
        JSONObject config = null;
        try {
            config = new JSONObject();
            // getField returns null only after a failed library call, and then no config is built.
            String server = getField(FieldId.DESTTCPIP, true);
            if (server == null) {
                return null;
            }
            // The split happens at the first colon only, so "host:port" gives server "host" and
            // port "port"; with no colon, connection[1] throws, the catch prints it, and the
            // object is returned holding only gateway, capture_point and server.
            String[] connection = server.split(":", 2);
            config.put("gateway", GatewayType.PAYGO.toString());
            config.put("capture_point", getField(FieldId.POSID, true));
            config.put("server", connection[0]);
            config.put("port", connection[1]);
            config.put("usb_port", "0");
            config.put("installment", true);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return config;
    }

    @Override
    public void reset() throws Exception {
        // Only starts the administrative transaction; it is executed by later nextOperation calls.
        sendAuthFields(OperationCode.PWOPER_ADMIN);
        session.addParam(FieldId.AUTHTECHUSER.getCode(), authTechUser);
    }

    @Override
    public boolean checkStatus() throws Exception {
        // Nothing is executed here and the method always returns true; the real outcome appears in
        // the following nextOperation calls.
        sendAuthFields(OperationCode.PWOPER_INSTALL);
        session.addParam(FieldId.AUTHTECHUSER.getCode(), authTechUser);
        session.addParam(FieldId.POSID.getCode(), posId); // Identificacao PDV
        session.addParam(FieldId.MERCHCNPJCPF.getCode(), merchantDoc); // CNPJ/CPF do estabelecimento
        session.addParam(FieldId.USINGPINPAD.getCode(), "1"); // Usando PinPad.
        session.addParam(FieldId.PPCOMMPORT.getCode(), ppCommPort.isEmpty() ? "0" : ppCommPort); // porta do PinPad; "0" quando não informada
        session.addParam(FieldId.DESTTCPIP.getCode(), tcpDest); // servidor:porta
        return true;
    }

    @Override
    public void sendPayment(Double amount, PaymentMethod paymentMethod, int installments, JSONObject menuData) throws Exception {
        // Installments are sent as their decimal text, so 3 becomes "3"; the amount uses the same
        // format as setTransaction.
        sendAuthFields(OperationCode.PWOPER_SALE);
        session.addParam(FieldId.TOTAMNT.getCode(), new DecimalFormat("#.00", TefConstants.AMOUNT_SYMBOLS).format(amount).replace(",", ""));
        session.addParam(FieldId.CURRENCY.getCode(), "986"); // Moeda ISO - 986
        session.addParam(FieldId.CURREXP.getCode(), "2");  // Expoente ISO - 2
        session.addParam(FieldId.CARDTYPE.getCode(), cardTypeCode(paymentMethod));  // 1-credito 2-debito 4-Voucher
        session.addParam(FieldId.INSTALLMENTS.getCode(), String.valueOf(installments));
    }

    @Override
    public TefSession nextOperation() throws Exception {
        TefSession result = null;
        try {
            // A true result means the library returned OK, and the null return tells the caller
            // that no more input is needed.
            if (session.execute()) {
                return result; // null
            }
            // The library reports how many items it filled, and the last one becomes current;
            // every getter and PIN pad command below reads menuIndex.
            session.setIndex(session.getResultLength() - 1);

            System.out.println(session.getPrompt());
            System.out.println(session.getDataType());

            // Requests for the original date or amount of a void are answered from the values
            // setTransaction saved. The recursion keeps executing until a request needs the caller
            // or the transaction ends.
            if (session.getIdentifier() == FieldId.TRNORIGDATE.getCode()) {
                processOperation(trnOrigDate);
                return nextOperation();
            }
            if (session.getIdentifier() == FieldId.TRNORIGAMNT.getCode()) {
                processOperation(amountText);
                return nextOperation();
            }

            // Any other request is copied from the current PW_GetData item into a new TefSession
            // for the caller to present.
            result = new TefSession();

            result.setOperation(DataType.toOperation(session.getDataType()));
            // The map goes from option description to option code, as built by getMenuOptions.
            result.setData(session.getMenuOptions());

            result.setMessage(session.getPrompt());

            result.setPrintable(session.getShortcutKeys() != 0);
            result.setSelection(session.getInitialItem());

            result.setPrompt(session.getCaptureMask());
            result.setTimeoutSeconds(session.getAllowedInputTypes());

            result.setMaxLength(session.getMaxLength());
            result.setMinLength(session.getMinLength());
            result.setColumns(session.getMinValue());
            result.setRows(session.getMaxValue());

            result.setConfirmed(session.isHidden() != 0);
            result.setStatusCode(session.getValidation());
            result.setDone(session.getAllowsNull() != 0);
            result.setLabel(session.getInitialValue());

            result.setTitle(session.getValidationMsg());
            result.setFooter(session.getConfirmMsg());

            result.setHeader(session.getMinValueMsg());
            result.setOption(session.getMaxValueMsg());

            result.setInput(session.getPreviewMsg());
            result.setAttempts(session.getCaptureCount());

            result.setAttempts(session.getCaptureCount());
            result.setVisible(session.getCaptureExpiry() == 0);

            result.setSessionId(session.getCardEntryType());

        } catch (Exception ex) {
            // Any failure, including one from a recursive call, is printed and replaced by a new
            // Exception carrying the library's current result message.
            ex.printStackTrace();
            throw new Exception(session.getErrorMessage());
        }
        return result;
    }

    /**
     * Sends the PIN pad command that matches the current item's data type, using the menuIndex set
     * by nextOperation, then blocks until the event loop reports completion. A null data type
     * throws NullPointerException at the switch itself.
     */
    @Override
    public void flush() throws Exception {
        // enviar comando ao PinPad conforme o tipo de dado
        switch (session.getDataType()) {
            case CARDINF:
                session.getCard();
                break;
            case PPENTRY:
                session.getData();
                break;
            case PPENCPIN:
                session.getPin();
                break;
            case CARDOFF:
                session.goOnChip();
                break;
            case CARDONL:
                session.finishChip();
                break;
            case PPCONF:
                session.confirmData();
                break;
            case PPREMCRD:
                session.removeCard();
                break;
            case PPDATAPOSCNF:
                session.dataConfirm();
                break;
            // OTHER and every unlisted data type send no command but still wait on the event loop.
            default:
                break;
        }
        // receber resposta da máquina
        try {
            // pollEvents returns false while the PIN pad is busy or showing a message, so the loop
            // sleeps one pause between polls. An error result leaves the loop unchanged, while a
            // NullPointerException is turned into an Exception carrying the library's result
            // message.
            while (!session.pollEvents()) {
                session.pause();
            }
        } catch (NullPointerException ex) {
            throw new Exception(session.getErrorMessage());
        }
    }

    @Override
    public void processOperation(String input) throws Exception {
        // Answers the current request by adding the input under the current item's identifier; the
        // library consumes it on the next execute, and a null input is sent as "".
        session.addParam(session.getIdentifier(), input);
    }

    private void processRequest(ConfirmationCode code) throws Exception {
        // Each reference argument is read trimmed from the library's results for the transaction
        // just completed.
        session.confirm(code,
                session.getField(FieldId.REQNUM, true),
                session.getField(FieldId.AUTLOCREF, true),
                session.getField(FieldId.AUTEXTREF, true),
                session.getField(FieldId.VIRTMERCH, true),
                session.getField(FieldId.AUTHSYST, true));
    }

    /*
    * Confirma a transação quando a biblioteca exige confirmação.
    * */
    @Override
    public void abort() throws Exception {
        // CNFREQ is read trimmed, so a buffer holding "1" followed by NULs compares equal to "1";
        // any other value sends nothing.
        if (session.getField(FieldId.CNFREQ, true).equals("1")) {
            processRequest(ConfirmationCode.PWCNF_CNF_AUTO);
        }
    }

    @Override
    public void setSafeMode(boolean option) throws Exception {
        throw new Exception("Operação cancelada.");
    }

    @Override
    public TefSession getCurrentSession() throws Exception {
        // Executes a further step instead of returning a stored session, so each call advances the
        // transaction.
        return nextOperation();
    }

    @Override
    public TefTransaction getTransaction() {
        TefTransaction trn = null;
        try {
            trn = new TefTransaction();
            trn.setGatewayType(getType());
            trn.setCardHolder(getField(FieldId.AUTHSYST, true));
            trn.setMerchantId(getField(FieldId.CARDPARCPAN, true));
            trn.setInstallments(getField(FieldId.AUTHCODE, true));
            trn.setAuthorization(session.getErrorMessage());
            trn.setNsu(getField(FieldId.AUTEXTREF, true));
            // The receipt fields are read untrimmed, so decodeResult only strips NULs and their
            // line breaks and spacing survive.
            trn.setReceiptId(getField(FieldId.RCPTCHOLDER, false));
            trn.setCardBrand(getField(FieldId.RCPTMERCH, false));
            // The raw total is scaled by 0.01, so "1050" gives 10.5.
            trn.setAmount(Double.parseDouble(session.getField(FieldId.TOTAMNT, true)) * 0.01);
            trn.setTerminalId(getField(FieldId.PRODUCTNAME, true));

            trn.setTimestamp(new SimpleDateFormat("yyyyMMddHHmmss").parse(getField(FieldId.DATETIME, true)));

            trn.setTimestamp(new SimpleDateFormat("yyyyMMddHHmmss").parse(getField(FieldId.DATETIME, true)));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return trn;
    }

    private String getField(FieldId field, boolean trim) {
        try {
            // Failures are printed and turned into a null return instead of propagating.
            return session.getField(field, trim);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    @Override
    public String getMessage() {
        try {
            // Returns the library's RESULTMSG text, or null if reading it fails.
            return session.getErrorMessage();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }
}
