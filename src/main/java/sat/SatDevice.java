/*
 * Turns calls on one SAT device into SatApi commands, and their pipe-separated replies into Gson
 * JsonObjects keyed by SatKeys names. The constructor picks the adapter through SatFactory, so
 * devices of the same kind share one adapter instance. Each command method draws a fresh session
 * number, calls one SatApi method and hands the reply to parseResponse with the key list for a
 * full reply and a shorter list used when the reply has too few fields. Every command method is
 * synchronized, so one SatDevice runs one command at a time.
 */
package sat;

import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.regex.Pattern;

public class SatDevice {

    /**
     * Adapter for the chosen manufacturer and model, fixed at construction.
     */
    private SatApi api;

    public SatDevice(SatManufacturer manufacturer, SatModel model) {
        System.out.println("manufacturer " + manufacturer);
        api = SatFactory.forManufacturer(manufacturer, model);
    }

    /**
     * Used where success and error replies are named by the same key list.
     */
    private JsonObject parseFields(String response, List<String> fields) {
        return parseResponse(response, fields, fields);
    }

    /**
     * A null or blank reply gives error true with a fixed message. Otherwise the reply is split on
     * "|" and the i-th value is stored under the i-th key of fields, or of fieldsError when the
     * reply is short. Base64 CFe or log fields are also decoded into plain-text properties, and
     * error is set on every path. Any exception, such as more values than keys or bad Base64,
     * replaces the whole result with error true and the re-decoded raw reply as message.
     */
    public JsonObject parseResponse(String response, List<String> fields, List<String> fieldsError) {
        System.out.println("====================================================================");
        System.out.println(response);
        System.out.println("====================================================================");

        JsonObject data = new JsonObject();

        if (response == null || response.trim().isEmpty()) {
            data = new JsonObject();
            data.addProperty(SatKeys.ERROR, true);
            data.addProperty(SatKeys.MESSAGE, "SAT não reconhecido");
            return data;
        }

        // String.split drops trailing empty strings, so "123|0||" yields only two values.
        List<String> fieldValues = new LinkedList<>(Arrays.asList(response.split(Pattern.quote("|"))));

        // A full reply with n keys needs n-1 pipes; for sale, 12 keys need 11 pipes, so a reply
        // with 5 pipes (6 values) is named with its 6 error keys.
        boolean error = response.chars().filter(c -> c == '|').count() < fields.size() - 1;

        try {
            for (int i = 0; i < fieldValues.size(); i++) {
                // Reads each value's ISO-8859-1 bytes back as UTF-8, turning "Ã©" into "é" where
                // UTF-8 bytes were decoded as Latin-1; characters outside ISO-8859-1 become "?"
                // first.
                String value = new String(fieldValues.get(i).getBytes(StandardCharsets.ISO_8859_1),
                        StandardCharsets.UTF_8);

                // More values than keys throws IndexOutOfBoundsException, which the catch below
                // handles.
                data.addProperty(error ? fieldsError.get(i) : fields.get(i), value);
            }

            // Only present, non-null, non-empty CFe content is decoded; the text is kept beside
            // the Base64 field and is read with the platform default charset.
            if (data.has(SatKeys.CFE_BASE64) && !data.get(SatKeys.CFE_BASE64).isJsonNull() &&
                    !data.get(SatKeys.CFE_BASE64).getAsString().isEmpty()) {
                byte[] xmlBytes = Base64.getDecoder().decode(data.get(SatKeys.CFE_BASE64).getAsString());
                data.addProperty(SatKeys.CFE_FILE, new String(xmlBytes));
            }

            // Same decoding for the log returned by getLog.
            if (data.has(SatKeys.LOG_BASE64) && !data.get(SatKeys.LOG_BASE64).isJsonNull() &&
                    !data.get(SatKeys.LOG_BASE64).getAsString().isEmpty()) {
                byte[] fileBytes = Base64.getDecoder().decode(data.get(SatKeys.LOG_BASE64).getAsString());
                data.addProperty(SatKeys.LOG_FILE, new String(fileBytes));
            }

            data.addProperty(SatKeys.ERROR, error);
        } catch (Exception ex) {
            ex.printStackTrace();

            // Fields parsed so far are discarded; the message gets the same ISO-8859-1 to UTF-8
            // re-decoding as the fields.
            data = new JsonObject();
            data.addProperty(SatKeys.ERROR, true);
            data.addProperty(SatKeys.MESSAGE, new String(response.getBytes(StandardCharsets.ISO_8859_1),
                    StandardCharsets.UTF_8));
        }

        return data;
    }

    /**
     * Uses a new Random on each call and does not check earlier values, so two commands can draw
     * the same number.
     */
    private int newSessionNumber() {
        /*
         * número a enviar no segundo número do SAT a ser enviado ao SAT em cada intercâmbio.
         * O número da sessão será um valor de 1 a 999998.
         */
        return new Random().nextInt(999999 - 1) + 1;
    }

    /**
     * Calls api.activateSat with the code, IP and timeout; a full reply has six fields ending in
     * CSR, and a short one is named by the first five.
     */
    public synchronized JsonObject configureLan(
            String activationCode,
            int code,
            String ip,
            int timeoutInSeconds) {
        return parseResponse(
                api.activateSat(
                        newSessionNumber(), activationCode, code, ip, timeoutInSeconds),
                Arrays.asList(
                        SatKeys.SESSION_NUMBER,
                        SatKeys.RESPONSE_KEY_E,
                        SatKeys.MESSAGE,
                        SatKeys.CODE,
                        SatKeys.SEFAZ_MESSAGE,
                        SatKeys.CSR_KEY),
                Arrays.asList(
                        SatKeys.SESSION_NUMBER,
                        SatKeys.RESPONSE_KEY_E,
                        SatKeys.MESSAGE,
                        SatKeys.CODE,
                        SatKeys.SEFAZ_MESSAGE));
    }

    /**
     * Sends the receipt XML through api.sale; the twelve full-reply fields include the CFe Base64,
     * which parseResponse also decodes into CFE_FILE.
     */
    public synchronized JsonObject sale(String activationCode, String xmlReceipt) {
        return parseResponse(
                api.sale(newSessionNumber(), activationCode, xmlReceipt),
                Arrays.asList(
                        SatKeys.SESSION_NUMBER,
                        SatKeys.RESPONSE_KEY_E,
                        SatKeys.RESPONSE_KEY_C,
                        SatKeys.MESSAGE,
                        SatKeys.CODE,
                        SatKeys.SEFAZ_MESSAGE,
                        SatKeys.CFE_BASE64,
                        SatKeys.TIMESTAMP,
                        SatKeys.QUERY_KEY,
                        SatKeys.CFE_TOTAL_VALUE,
                        SatKeys.CPF_CNPJ,
                        SatKeys.QRCODE_SIGNATURE),
                Arrays.asList(
                        SatKeys.SESSION_NUMBER,
                        SatKeys.RESPONSE_KEY_E,
                        SatKeys.RESPONSE_KEY_C,
                        SatKeys.MESSAGE,
                        SatKeys.CODE,
                        SatKeys.SEFAZ_MESSAGE));
    }

    /**
     * Calls api.cancelLastSale with accessKey and requestKey and names the reply with the same
     * twelve and six keys as sale.
     */
    public synchronized JsonObject queryWithKeys(String activationCode, String accessKey, String requestKey) {
        return parseResponse(
                api.cancelLastSale(newSessionNumber(), activationCode, accessKey, requestKey),
                Arrays.asList(
                        SatKeys.SESSION_NUMBER,
                        SatKeys.RESPONSE_KEY_E,
                        SatKeys.RESPONSE_KEY_C,
                        SatKeys.MESSAGE,
                        SatKeys.CODE,
                        SatKeys.SEFAZ_MESSAGE,
                        SatKeys.CFE_BASE64,
                        SatKeys.TIMESTAMP,
                        SatKeys.QUERY_KEY,
                        SatKeys.CFE_TOTAL_VALUE,
                        SatKeys.CPF_CNPJ,
                        SatKeys.QRCODE_SIGNATURE),
                Arrays.asList(
                        SatKeys.SESSION_NUMBER,
                        SatKeys.RESPONSE_KEY_E,
                        SatKeys.RESPONSE_KEY_C,
                        SatKeys.MESSAGE,
                        SatKeys.CODE,
                        SatKeys.SEFAZ_MESSAGE));
    }

    /**
     * Calls api.queryInfo with only a session number; the reply is named by five keys either way.
     */
    public synchronized JsonObject queryInfo() {
        return parseFields(
                api.queryInfo(newSessionNumber()),
                Arrays.asList(
                        SatKeys.SESSION_NUMBER,
                        SatKeys.RESPONSE_KEY_E,
                        SatKeys.MESSAGE,
                        SatKeys.CODE,
                        SatKeys.SEFAZ_MESSAGE));
    }

    /**
     * Calls api.endToEndTest with activationCode and xml; a full reply has nine fields, including
     * CFE_BASE64 and FISCAL_DOC_NUMBER.
     */
    public synchronized JsonObject cancelLastSale(String activationCode, String xml) {
        return parseResponse(
                api.endToEndTest(newSessionNumber(), activationCode, xml),
                Arrays.asList(
                        SatKeys.SESSION_NUMBER,
                        SatKeys.RESPONSE_KEY_E,
                        SatKeys.MESSAGE,
                        SatKeys.CODE,
                        SatKeys.SEFAZ_MESSAGE,
                        SatKeys.CFE_BASE64,
                        SatKeys.TIMESTAMP,
                        SatKeys.FISCAL_DOC_NUMBER,
                        SatKeys.QUERY_KEY),
                Arrays.asList(
                        SatKeys.SESSION_NUMBER,
                        SatKeys.RESPONSE_KEY_E,
                        SatKeys.MESSAGE,
                        SatKeys.CODE,
                        SatKeys.SEFAZ_MESSAGE));
    }

    /**
     * Calls api.queryOperationalStatus; a full reply fills 28 keys, with network, memory,
     * firmware, CFe and certificate details after SEFAZ_MESSAGE, so at least 27 pipes are needed
     * for error to be false.
     */
    public synchronized JsonObject queryOperationalStatus(String activationCode) {
        return parseResponse(
                api.queryOperationalStatus(newSessionNumber(), activationCode),
                Arrays.asList(
                        SatKeys.SESSION_NUMBER,
                        SatKeys.RESPONSE_KEY_E,
                        SatKeys.MESSAGE,
                        SatKeys.CODE,
                        SatKeys.SEFAZ_MESSAGE,
                        SatKeys.SERIAL_NUMBER,
                        SatKeys.LAN_TYPE,
                        SatKeys.IP,
                        SatKeys.MAC,
                        SatKeys.NETMASK,
                        SatKeys.GATEWAY,
                        SatKeys.NDS,
                        SatKeys.NDS2,
                        SatKeys.LAN_STATUS,
                        SatKeys.BATTERY,
                        SatKeys.MEMORY,
                        SatKeys.MEMORY_USED,
                        SatKeys.DATA,
                        SatKeys.FIRMWARE,
                        SatKeys.LAYOUT,
                        SatKeys.LAST_CFE,
                        SatKeys.FIRST_PENDING_CFE,
                        SatKeys.LAST_PENDING_CFE,
                        SatKeys.CFE_DATE,
                        SatKeys.SEFAZ_DATE,
                        SatKeys.CERTIFICATE_DATE,
                        SatKeys.CERTIFICATE_EXPIRY_DATE,
                        SatKeys.STATUS),
                Arrays.asList(
                        SatKeys.SESSION_NUMBER,
                        SatKeys.RESPONSE_KEY_E,
                        SatKeys.MESSAGE,
                        SatKeys.CODE,
                        SatKeys.SEFAZ_MESSAGE));
    }

    /**
     * Calls api.configureNetworkInterface, passing accessKey as its third argument.
     */
    public synchronized JsonObject queryStatus(String activationCode, String accessKey) {
        return parseFields(
                api.configureNetworkInterface(newSessionNumber(), activationCode, accessKey),
                Arrays.asList(
                        SatKeys.SESSION_NUMBER,
                        SatKeys.RESPONSE_KEY_E,
                        SatKeys.MESSAGE,
                        SatKeys.CODE,
                        SatKeys.SEFAZ_MESSAGE));
    }

    /**
     * Delegates to queryWithKeys, so queryKey and xml become the accessKey and requestKey of
     * api.cancelLastSale; Java monitors are reentrant, so this synchronized method can call
     * another on the same object.
     */
    public synchronized JsonObject cancelSale(String activationCode, String queryKey, String xml) {
        return queryWithKeys(activationCode, queryKey, xml);
    }

    /**
     * Calls api.associateSignature with the CNPJ value and signature; five keys either way.
     */
    public synchronized JsonObject associateSignature(String activationCode, String cnpjValue, String signature) {
        return parseFields(
                api.associateSignature(newSessionNumber(), activationCode, cnpjValue, signature),
                Arrays.asList(
                        SatKeys.SESSION_NUMBER,
                        SatKeys.RESPONSE_KEY_E,
                        SatKeys.MESSAGE,
                        SatKeys.CODE,
                        SatKeys.SEFAZ_MESSAGE));
    }

    /**
     * Calls api.updateSoftware with the XML and no activation code.
     */
    public synchronized JsonObject activate(String xml) {
        return parseFields(
                api.updateSoftware(newSessionNumber(), xml),
                Arrays.asList(
                        SatKeys.SESSION_NUMBER,
                        SatKeys.RESPONSE_KEY_E,
                        SatKeys.MESSAGE,
                        SatKeys.CODE,
                        SatKeys.SEFAZ_MESSAGE));
    }

    /**
     * Calls api.getLog; the sixth field is Base64 and is also decoded into LOG_FILE.
     */
    public synchronized JsonObject getLog(String activationCode) {
        return parseResponse(
                api.getLog(newSessionNumber(), activationCode),
                Arrays.asList(
                        SatKeys.SESSION_NUMBER,
                        SatKeys.RESPONSE_KEY_E,
                        SatKeys.MESSAGE,
                        SatKeys.CODE,
                        SatKeys.SEFAZ_MESSAGE,
                        SatKeys.LOG_BASE64),
                Arrays.asList(
                        SatKeys.SESSION_NUMBER,
                        SatKeys.RESPONSE_KEY_E,
                        SatKeys.MESSAGE,
                        SatKeys.CODE,
                        SatKeys.SEFAZ_MESSAGE));
    }

    /**
     * Calls api.blockSat with the activation code.
     */
    public synchronized JsonObject queryLastSale(String activationCode) {
        return parseFields(
                api.blockSat(newSessionNumber(), activationCode),
                Arrays.asList(
                        SatKeys.SESSION_NUMBER,
                        SatKeys.RESPONSE_KEY_E,
                        SatKeys.MESSAGE,
                        SatKeys.CODE,
                        SatKeys.SEFAZ_MESSAGE));
    }

    /**
     * Calls api.unblockSat, passing queryKey as its second argument.
     */
    public synchronized JsonObject queryCfeInfo(String queryKey) {
        return parseFields(
                api.unblockSat(newSessionNumber(), queryKey),
                Arrays.asList(
                        SatKeys.SESSION_NUMBER,
                        SatKeys.RESPONSE_KEY_E,
                        SatKeys.MESSAGE,
                        SatKeys.CODE,
                        SatKeys.SEFAZ_MESSAGE));
    }

    /**
     * Calls api.changeActivationCode, where activationCode fills password and code fills the int
     * ip parameter.
     */
    public synchronized JsonObject setupNetwork(String activationCode, int code, String deviceName) {
        return parseFields(
                api.changeActivationCode(newSessionNumber(), activationCode, code, deviceName),
                Arrays.asList(
                        SatKeys.SESSION_NUMBER,
                        SatKeys.RESPONSE_KEY_E,
                        SatKeys.MESSAGE,
                        SatKeys.CODE,
                        SatKeys.SEFAZ_MESSAGE));
    }

}
