package tef.sitef;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import tef.TefConstants;
import tef.TefFailure;
import tef.TefGateway;
import tef.TefInteractionType;
import tef.TefManager;
import tef.TefRuntimeException;
import tef.TefSession;
import tef.TefTransaction;
import tef.model.DocumentType;
import tef.model.GatewayType;
import tef.model.PaymentMethod;

public class SitefSession implements TefGateway {

    private static CliSiTef sitef = CliSiTef.Instance;

    private TefTransaction transaction;
    private byte[] command;
    private byte[] type;
    private byte[] minLength;
    private byte[] maxLength;
    private byte[] buffer;

    private int continued;
    private int installments;

    private String menuData;
    private String storeId;
    private String companyId;
    private String terminalId;
    private String message;
    private String taxId;
    private String requestId;

    private boolean firstRequest;
    private String pinpadPort;
    private boolean pinpadError = false;
    private DocumentType documentType;
    private String pendingResult;

    public SitefSession() {
        this.transaction = new TefTransaction();
        this.continued = 0;
        this.firstRequest = true;
        this.command = new byte[4];
        this.type = new byte[4];
        this.minLength = new byte[4];
        this.maxLength = new byte[4];
    }

    private String nextRequestId(boolean create) {
        if (requestId == null || create) {
            requestId = String.valueOf(new Date().getTime());
        }
        return requestId;
    }

    private int checkReturnCode(int code) throws Exception {
        logExchange(code);
        if (code == 0 || code == 10000) {
            return code;
        }

        ResultCode resultCode = ResultCode.fromCode(code);
        if (resultCode != null && !resultCode.isFatal()) {
            throw new TefFailure(ResultCode.getMessageFor(resultCode, code));
        } else {
            if (ResultCode.PINPAD_ERROR.equals(resultCode)) {
                pinpadError = true;
            }
            throw new TefRuntimeException(ResultCode.getMessageFor(resultCode, code));
        }
    }

    private String buildClientParams() {
        String parmsClient = taxId.length() > 11 ? "1=" + taxId + ";2=00000000000000" : "2=00000000000000;3=" + taxId;
        String portaPinPad = pinpadPort.isEmpty() ? "AUTO_USB" : pinpadPort;
        return String.format("[ParmsClient=%s];[PortaPinPad=%s];", parmsClient, portaPinPad);
    }

    @Override
    public GatewayType getType() {
        return GatewayType.SITEF;
    }

    @Override
    public String getDisplayName() {
        return companyId;
    }

    @Override
    public void close() {
        companyId = null;
    }

    @Override
    public void start() throws Exception {
        TefManager.log("ConfiguraIntSiTefInterativoEx  = " + buildClientParams());
        if (terminalId == null || storeId == null || companyId == null || taxId == null) {
            return;
        }
        checkReturnCode(sitef.ConfiguraIntSiTefInterativoEx(terminalId, storeId, companyId, 0, buildClientParams()));
    }

    @Override
    public boolean checkStatus() throws Exception {
        if (terminalId == null || storeId == null || companyId == null || taxId == null) {
            return false;
        }
        logExchange(null);
        int code = checkReturnCode(sitef.ConfiguraIntSiTefInterativoEx(this.terminalId, this.storeId, this.companyId, 0, buildClientParams()));
        this.message = ResultCode.getMessageFor(ResultCode.fromCode(code), code);
        return false;
    }

    @Override
    public void reset() throws Exception {
        this.transaction = new TefTransaction();
        configureIfNeeded();
        checkReturnCode(sitef.IniciaFuncaoSiTefInterativo(0, null, nextRequestId(true), new SimpleDateFormat("yyyyMMdd").format(new Date()),
                new SimpleDateFormat("HHmmss").format(new Date()), "00001", ""));
    }

    @Override
    public boolean processRequest(DocumentType documentType) throws Exception {
        if (toDocumentCode(documentType) == null) {
            return false;
        }
        pendingResult = null;
        this.documentType = documentType;
        this.transaction = new TefTransaction();
        configureIfNeeded();
        checkReturnCode(sitef.IniciaFuncaoSiTefInterativo(789, null, nextRequestId(true), new SimpleDateFormat("yyyyMMdd").format(new Date()),
                new SimpleDateFormat("HHmmss").format(new Date()), "00001", ""));
        return true;
    }

    @Override
    public String getReceipt() {
        documentType = null;
        String result = this.pendingResult;
        this.pendingResult = null;
        return result;
    }

    int toPaymentCode(PaymentMethod paymentMethod) {
        switch (paymentMethod) {
            case DEBIT:
            case VOUCHER:
                return 2;
            case CREDIT:
                return 3;
            case PIX:
            case PICPAY:
            case PAGSEGURO:
            case MERCADOPAGO:
                return 122;
            default:
                return 0;
        }
    }

    String toDocumentCode(DocumentType documentType) {
        switch (documentType) {
            case CPF:
                return "7";
            case RG:
                return "9";
            case CNPJ:
                return "D";
            case PHONE:
                return "5";
            case BIRTH_DATE:
                return "16";
            default:
                return null;
        }
    }

    int documentLength(DocumentType documentType) {
        switch (documentType) {
            case CPF:
                return 11;
            case RG:
                return 9;
            case CNPJ:
                return 14;
            case PHONE:
                return 11;
            case BIRTH_DATE:
                return 8;
            default:
                return 0;
        }
    }

    private void configureIfNeeded() {
        if (!pinpadError) {
            return;
        }
        pinpadError = false;
        try {
            start();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void sendPayment(Double amount, PaymentMethod paymentMethod, int installments, JSONObject params) throws Exception {
        this.transaction = new TefTransaction();
        configureIfNeeded();
        transaction.setGatewayType(getType());
        transaction.setPaymentMethod(paymentMethod);

        int code = toPaymentCode(paymentMethod);
        this.installments = installments;
        this.transaction.setAmount(amount);

        String buildParams = "";
        if (params != null && params.optBoolean("showQrcodePix")) {
            buildParams += "{DevolveStringQRCode=1}";
        }
        checkReturnCode(sitef.IniciaFuncaoSiTefInterativo(code, new DecimalFormat("#.00", TefConstants.AMOUNT_SYMBOLS).format(transaction.getAmount()),
                nextRequestId(true), new SimpleDateFormat("yyyyMMdd").format(new Date()),
                new SimpleDateFormat("HHmmss").format(new Date()), "00001",
                installments > 1 ? "[16;24;26;34;];" : "[10;18;19;27;28;34;35;44;];" + buildParams));
    }

    @Override
    public void configure(String currency, String country, String sender, String taxId, String storeId, String companyId, String terminalId, String pinpad) {
        clearBuffer();
        this.storeId = String.format("%08d", Long.parseLong(storeId));
        if (companyId.length() < 8) {
            companyId = String.format("%08d", Long.parseLong(companyId));
        }
        this.companyId = companyId;
        this.terminalId = terminalId;
        this.taxId = taxId;
        this.pinpadPort = pinpad != null ? pinpad.replaceAll("[^0-9]", "") : "";
    }

    @Override
    public JSONObject getConfig() {
        return null;
    }

    @Override
    public void showMessage(String message) {
    }

    private long getCommand() {
        return ByteBuffer.wrap(this.command).order(ByteOrder.LITTLE_ENDIAN).getInt() & 0xffffffffL;
    }

    private long getFieldType() {
        return ByteBuffer.wrap(this.type).order(ByteOrder.LITTLE_ENDIAN).getInt();
    }

    private int getMinLength() {
        return ByteBuffer.wrap(this.minLength).order(ByteOrder.LITTLE_ENDIAN).getInt();
    }

    private int getMaxLength() {
        return ByteBuffer.wrap(this.maxLength).order(ByteOrder.LITTLE_ENDIAN).getInt();
    }

    private String bytesToText(byte[] buffer) {
        return new String(buffer).replace('\u0000', ' ').replaceAll("\\s+", " ").trim();
    }

    private Map<? extends String, ? extends String> parseParams(String message) {
        Map<String, String> params = new HashMap<>();
        for (String token : message.split(";")) {
            try {
                String[] param = token.split(":");
                params.put(param[1], param[0]);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return params;
    }

    private byte[] getBuffer() {
        return this.buffer;
    }

    private void setBuffer(byte[] buffer) {
        this.buffer = buffer;
    }

    private String getBufferText() {
        return bytesToText(this.buffer);
    }

    private void clearBuffer() {
        setBuffer(new byte[2048]);
    }

    private String integerToString(Integer value) {
        return value == null ? null : value.toString();
    }

    private String longToString(Long value) {
        return value == null ? null : value.toString();
    }

    private void logExchange(Integer result) {
        try {
            Map<String, String> exchange = new HashMap<>();
            if (result == null) {
                TefManager.log(String.format("| %s | %s | %s | %s | %s | %d | %s | >>>\n",
                        getCommand(), getFieldType(), getMinLength(), getMaxLength(), getBufferText(), continued, this.message));
                exchange.put("operation", "REQUEST");
            } else {
                TefManager.log(String.format("/ %d | %s | %s | %s | %s | %s | %d | %s | <<<\n",
                        result, getCommand(), getFieldType(), getMinLength(), getMaxLength(), getBufferText(), continued, this.message));
                exchange.put("operation", "RESPONSE");
                exchange.put("result", integerToString(result));
            }
            exchange.put("command", longToString(getCommand()));
            exchange.put("type", longToString(getFieldType()));
            exchange.put("minLength", integerToString(getMinLength()));
            exchange.put("maxLength", integerToString(getMaxLength()));
            exchange.put("buffer", getBufferText());
            exchange.put("continued", integerToString(continued));
            exchange.put("message", this.message);

            // identical exchanges are counted in "amount" instead of being stored again
            for (Map<String, String> item : this.transaction.getExtraFields()) {
                int amount = Integer.parseInt(item.get("amount"));
                item.remove("amount");
                if (item.equals(exchange)) {
                    item.put("amount", integerToString(amount + 1));
                    exchange = null;
                    break;
                } else {
                    item.put("amount", integerToString(amount));
                }
            }
            if (exchange != null) {
                exchange.put("amount", "1");
                this.transaction.getExtraFields().add(exchange);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public TefSession nextOperation() throws Exception {
        logExchange(null);
        int code = checkReturnCode(sitef.ContinuaFuncaoSiTefInterativo(this.command, this.type, this.minLength, this.maxLength, getBuffer(), 2048, this.continued));
        this.continued = 0;
        try {
            if (code != 10000) {
                return null;
            }
            TefSession session = new TefSession();
            session.setFinished(this.firstRequest);
            session.setMinLength(getMinLength());
            session.setMaxLength(getMaxLength());
            String text = getBufferText();
            if (!text.isEmpty()) {
                this.message = text;
            }
            session.setMessage(this.message);
            transaction.setAuthorization(this.message);
            
            if (getCommand() == 1 || getCommand() == 3) {
                session.setOperation(TefInteractionType.OTHER);

            } else if (Arrays.asList(2L, 11L, 12L, 13L, 14L, 16L).contains(getCommand())) {
                this.message = "";
                session.setMessage(this.message);
                return continueWithoutInput();

            } else if (getCommand() == 4) {
                this.menuData = bytesToText(buffer);
                this.message = "";
                session.setMessage(this.message);
                return continueWithoutInput();

            } else if (getCommand() == 29 || getCommand() == 30) {
                session.setOperation(TefInteractionType.TYPED);
                
            } else if (getCommand() == 20) {
                this.message = "";
                session.setMessage(this.message);
                return continueWith("0");

            } else if (getCommand() == 31) {
                session.setOperation(TefInteractionType.CHEQUE);
            
            } else if (getCommand() == 34) {
                if (getFieldType() == 130 || getFieldType() == 143 || getFieldType() == 504) {
                    return continueWith("0.00");
                } else if (getFieldType() == 144 || getFieldType() == 145 || getFieldType() == 146 || getFieldType() == 147) {
                    return continueWith(new DecimalFormat("#.00", TefConstants.AMOUNT_SYMBOLS).format(this.transaction.getAmount()));
                }
                session.setOperation(TefInteractionType.TYPED);

            } else if (getCommand() == 35) {
                session.setOperation(TefInteractionType.BARCODE);

            } else if (getCommand() == 41) {
                session.setOperation(TefInteractionType.TYPED);
                session.setConfirmed(true);
            
            } else if (getCommand() == 21 || getCommand() == 42) {
                session.setOperation(TefInteractionType.MENU);
                session.setMessage(this.menuData);
                session.setData(parseParams(text));
                this.message = "";
                session.setMessage(this.message);
                return session;
            }

            if (getFieldType() == 105) {
                transaction.setTimestamp(new SimpleDateFormat("yyyyMMddHHmmss").parse(text));
            } else if (getFieldType() == 106) {
                transaction.setCardMask(text);
            } else if (getFieldType() == 107) {
                transaction.setAuthCode(text);
            } else if (getFieldType() == 121) {
                transaction.setReceiptId(text);
            } else if (getFieldType() == 122) {
                transaction.setCardBrand(text);
            } else if (getFieldType() == 131) {
                transaction.setCardHolder(text);
            } else if (getFieldType() == 132) {
                transaction.setTerminalId(text);
            } else if (getFieldType() == 133) {
                transaction.setInstallments(text);
            } else if (getFieldType() == 134) {
                transaction.setNsu(text);
            } else if (getFieldType() == 136) {
                transaction.setMerchantId(text);
            } else if (getFieldType() == 156) {
                transaction.setHolderDocument(text);
            } else if (getFieldType() == 157) {
                transaction.setMessage(text);
            } else if (getFieldType() == 500) {
                return continueWith("********");
            } else if (getFieldType() == 504) {
                session.setOperation(TefInteractionType.TYPED);
            } else if (getFieldType() == 950) {
                transaction.setCustomerReceipt(text);
                transaction.setMerchantReceipt(text);
            } else if (getFieldType() == 951) {
                transaction.setErrorCode(text);
            } else if (getFieldType() == 952) {
                transaction.setErrorMessage(text);
            } else if (getCommand() != 0 && getFieldType() == 505) {
                return continueWith(String.valueOf(installments));
            } else if (getFieldType() == 2967 && documentType != null) {
                String documentCode = toDocumentCode(documentType);
                if (documentCode != null && !documentCode.isEmpty()) {
                    return continueWith(documentCode);
                }
            } else if (getFieldType() == 2968 || getFieldType() == 2969) {
                return continueWith(String.valueOf(documentLength(documentType)));
            } else if (getFieldType() == 2970) {
                return continueWith("0");
            } else if (getFieldType() == 2971 && this.message != null && !this.message.isEmpty()) {
                pendingResult = this.message;
            } else if (getFieldType() == 669) {
                pendingResult = "";
                return continueWith(pendingResult);
            } else if (getFieldType() == 670 && this.message != null && !this.message.isEmpty()) {
                pendingResult = this.message;
            } else if (getFieldType() == 513) {
                session.setOperation(TefInteractionType.TYPED);
            } else if (getFieldType() == 514) {
                session.setOperation(TefInteractionType.TYPED);
            } else if (getFieldType() == 584 && getCommand() == 50) {
                session.setExtra(session.getMessage());
                session.setMessage("");
                session.setOperation(TefInteractionType.QRCODE);
            } else if (getFieldType() == 4153) {
                transaction.setBankName(text);
            } else if (getCommand() == 51) {
                session.setExtra((String) null);
                session.setOperation(TefInteractionType.QRCODE);

            } else if (getCommand() != 0 && getFieldType() == 515) {
                if (transaction.getTimestamp() == null) {
                    transaction.setTimestamp(new Date(System.currentTimeMillis()));
                }
                return continueWith(new SimpleDateFormat("ddMMyyyy").format(transaction.getTimestamp()));
            } else if (getCommand() != 0 && getFieldType() == 516) {
                if (transaction.getInstallments() != null) {
                    this.message = "";
                    session.setMessage(this.message);
                    return continueWith(transaction.getNsu());
                }
                session.setOperation(TefInteractionType.TYPED);
            }

            if (getCommand() != 0 || session.getOperation() != null) {
                return session;
            }
            this.message = "";
            session.setMessage(this.message);
            return continueWithoutInput();
        } finally {
            clearBuffer();
        }
    }

    private TefSession continueWith(String operationData) throws Exception {
        processOperation(operationData);
        return nextOperation();
    }

    private TefSession continueWithoutInput() throws Exception {
        clearBuffer();
        return nextOperation();
    }

    @Override
    public void processOperation(String operationData) {
        if (operationData == null) {
            return;
        }
        ByteBuffer buffer = ByteBuffer.allocate(2048);
        buffer.put(operationData.getBytes());
        setBuffer(buffer.array());
    }

    @Override
    public void abort() throws Exception {
        checkReturnCode(sitef.FinalizaFuncaoSiTefInterativo(1, nextRequestId(false),
                new SimpleDateFormat("yyyyMMdd").format(new Date()),
                new SimpleDateFormat("HHmmss").format(new Date()), ""));
    }

    @Override
    public TefTransaction getTransaction() {
        return transaction;
    }

    @Override
    public void setSafeMode(boolean enabled) throws Exception {
        this.continued = -1;
        this.nextOperation();
        TefSession session = this.nextOperation();
        String message = session != null ? session.getMessage() : null;
        if (!enabled) {
            return;
        }
        if (message == null || !message.contains("13")) {
            sendPayment(1d, PaymentMethod.DEBIT, 1, null);
            try {
                // runs until the library reports an error
                while (true) {
                    this.nextOperation();
                }
            } catch (Exception ex) {
                throw new Exception("Operação cancelada.");
            }
        }
        throw new Exception(message);
    }

    @Override
    public TefSession getCurrentSession() throws Exception {
        this.continued = 1;
        return this.nextOperation();
    }

    @Override
    public void setTransaction(TefTransaction transaction) throws Exception {
        this.transaction = transaction;
        checkReturnCode(sitef.IniciaFuncaoSiTefInterativo(getFunctionCode(), new DecimalFormat("#.00", TefConstants.AMOUNT_SYMBOLS).format(transaction.getAmount()),
                nextRequestId(true), new SimpleDateFormat("yyyyMMdd").format(transaction.getTimestamp()),
                new SimpleDateFormat("HHmmss").format(transaction.getTimestamp()), "00001", ""));
    }

    private int getFunctionCode() {
        if (this.transaction == null || this.transaction.getPaymentMethod() == null) {
            return 200;
        }
        if (this.transaction.getPaymentMethod() == PaymentMethod.CREDIT) {
            return 210;
        }
        if (this.transaction.getPaymentMethod() == PaymentMethod.DEBIT || this.transaction.getPaymentMethod() == PaymentMethod.VOUCHER) {
            return 211;
        }
        if (this.transaction.getPaymentMethod() == PaymentMethod.PAGSEGURO || this.transaction.getPaymentMethod() == PaymentMethod.PICPAY) {
            return 123;
        }
        if (this.transaction.getPaymentMethod() == PaymentMethod.MERCADOPAGO) {
            return 123;
        }
        if (this.transaction.getPaymentMethod() != PaymentMethod.PIX) {
            return 200;
        }
        return 123;
    }

    @Override
    public String getMessage() {
        return message;
    }
}
