/*
 * Wraps the native PGWebLib calls and keeps the state they share: ten PW_GetData items that
 * PW_iExecTransac fills, the count it writes back, the index of the item being handled, and byte
 * buffers for results and PIN pad events. The usual order is startTransaction, addParam for each
 * field, then execute. When execute returns false, setIndex picks an item whose attributes the
 * getters expose. The answer then goes back through addParam, or through a PIN pad command
 * followed by pollEvents. Each checked call turns any result other than OK into an Exception
 * carrying the library's RESULTMSG text.
 */
package tef.ntk;

import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.ptr.ShortByReference;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Acesso à biblioteca PGWebLib.
 */
public class PgwebSession {

    /**
     * One loaded native library instance is shared by every session.
     */
    private static PGWebLib library = PGWebLib.Instance;
    private final ShortByReference resultLength;
    private OperationCode currentTransaction = null;
    private int menuIndex; // índice do item atual em menuItems
    private PW_GetData[] menuItems; // estrutura de dados auxiliar PW_GetData que guarda as opções do menu.
    private byte[] inputBuffer;
    private byte[] resultBuffer;
    private int timeoutMs;

    PgwebSession(int timeoutMs) {
        // The initial value of 10 sets the array capacity; JNA's toArray lays the items out
        // contiguously, so the native side can fill them as one array.
        this.resultLength = new ShortByReference((short) 10);
        this.menuItems = (PW_GetData[]) new PW_GetData().toArray(
                resultLength.getValue());
        // inputBuffer receives PIN pad event text in pollEvents; resultBuffer is sized to match
        // the 1000 bytes passed to PW_iGetResult.
        this.inputBuffer = new byte[128];
        this.resultBuffer = new byte[1000];
        this.timeoutMs = timeoutMs;
    }

    /**
     * Faz a inicialização das variáveis internas.
     */
    void init() throws Exception {
        // Passes "." to PW_iInit; a non-OK result throws.
        checkResult(ResultCode.fromCode(library.PW_iInit(".")));
    }

    /**
     * Retornar a quantidade de itens PW_GetData
     */
    short getResultLength() {
        // This is the number of items the last execute reported as filled, not the array capacity.
        return resultLength.getValue();
    }

    /**
     * Faz a programação de um novo parâmetro para envio à biblioteca PWLib
     */
    void addParam(int field, String value) throws Exception {
        // The field code travels as an unsigned 16-bit WinDef.USHORT, and a null value is sent as
        // an empty string.
        checkResult(ResultCode.fromCode(library.PW_iAddParam(new WinDef.USHORT(field),
                value == null ? "" : value)));
    }

    /**
     * Inicia uma nova transação na biblioteca.
     */
    void startTransaction(OperationCode operation) throws Exception {
        // Records the operation before the native call, so it is set even when that call fails.
        currentTransaction = operation;
        checkResult(ResultCode.fromCode(library.PW_iNewTransac(operation.getCode())));
    }

    boolean execute() throws Exception {
        // Sleeps timeoutMs before each execute, so repeated calls from nextOperation are spaced
        // out.
        pause();
        // The library overwrites the count with the number of items it filled, so the count is
        // reset to the full capacity before each call.
        resultLength.setValue((short) menuItems.length);
        ResultCode result = ResultCode.fromCode(library.PW_iExecTransac(menuItems, resultLength));
        if (result == ResultCode.OK) {
            return true;
        }
        // MOREDATA and NOTHING both mean the transaction is still running and the filled items
        // must be handled.
        if (result == ResultCode.MOREDATA || result == ResultCode.NOTHING) {
            return false;
        }
        // A pending earlier transaction is resolved by confirming it with PWCNF_REV_MANU_AUT and
        // the PND* reference fields. The method still throws afterwards, and if confirm itself
        // fails, its exception is thrown instead.
        if (result == ResultCode.FROMHOSTPENDTRN) {
            confirm(ConfirmationCode.PWCNF_REV_MANU_AUT,
                    getField(FieldId.PNDREQNUM, true),
                    getField(FieldId.PNDAUTLOCREF, true),
                    getField(FieldId.PNDAUTEXTREF, true),
                    getField(FieldId.PNDVIRTMERCH, true),
                    getField(FieldId.PNDAUTHSYST, true));
        }
        throw new Exception(getErrorMessage());
    }

    boolean pollEvents() throws Exception {
        // OK and AUTORIZED end the wait, NOTHING and DISPLAY ask the caller to poll again, and
        // anything else throws.
        ResultCode result = ResultCode.fromCode(library.PW_iPPEventLoop(inputBuffer, inputBuffer.length));
        if (result == ResultCode.OK || result == ResultCode.AUTORIZED) {
            return true;
        }
        if (result == ResultCode.NOTHING || result == ResultCode.DISPLAY) {
            return false;
        }
        throw new Exception(getErrorMessage());
    }

    void waitEvent(int time) throws Exception {
        checkResult(ResultCode.fromCode(library.PW_iPPWaitEvent(time)));
    }

    void idle() {
        // The idle call's result code is ignored.
        library.PW_iIdleProc();
    }

    void display(String txt) throws Exception {
        displayFor(txt, 200l);
    }

    void displayFor(String txt, long interval) throws Exception {
        checkResult(ResultCode.fromCode(library.PW_iPPDisplay(txt)));
        try {
            // Holds the caller for the given interval after the message is shown; an interruption
            // is printed and not rethrown.
            Thread.sleep(interval);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    void finishChip() throws Exception {
        // Every PIN pad command passes menuIndex as the item index, so setIndex must point at the
        // item that requested the command.
        checkResult(ResultCode.fromCode(library.PW_iPPFinishChip((short) menuIndex)));
    }

    void goOnChip() throws Exception {
        checkResult(ResultCode.fromCode(library.PW_iPPGoOnChip((short) menuIndex)));
    }

    void removeCard() throws Exception {
        checkResult(ResultCode.fromCode(library.PW_iPPRemoveCard()));
    }

    void getData() throws Exception {
        checkResult(ResultCode.fromCode(library.PW_iPPGetData((short) menuIndex)));
    }

    void getPin() throws Exception {
        checkResult(ResultCode.fromCode(library.PW_iPPGetPIN((short) menuIndex)));
    }

    void getCard() throws Exception {
        checkResult(ResultCode.fromCode(library.PW_iPPGetCard((short) menuIndex)));
    }

    void genericCommand() throws Exception {
        checkResult(ResultCode.fromCode(library.PW_iPPGenericCMD((short) menuIndex)));
    }

    String getField(FieldId field, boolean decode) throws Exception {
        // A fresh buffer for each read keeps bytes from a longer earlier value from leaking into
        // the text, because toText reads the whole buffer.
        resultBuffer = new byte[1000];
        checkResult(ResultCode.fromCode(library.PW_iGetResult(field.getCode(), resultBuffer, 1000)));
        return decodeResult(decode);
    }

    void confirm(ConfirmationCode modoDeRetorno, String reqNum, String autLocRef, String autExtRef, String VirtMerchant, String autHost) throws Exception {
        // The mode goes to the library as its integer code, and a non-OK result throws.
        checkResult(ResultCode.fromCode(library.PW_iConfirmation(
                modoDeRetorno.getCode(),
                reqNum,
                autLocRef,
                autExtRef,
                VirtMerchant,
                autHost)));
    }

    void confirmData() throws Exception {
        checkResult(ResultCode.fromCode(library.PW_iPPConfirmData((short) menuIndex)));
    }

    void dataConfirm() throws Exception {
        checkResult(ResultCode.fromCode(library.PW_iPPPositiveConfirmation((short) menuIndex)));
    }

    void abort() throws Exception {
        checkResult(ResultCode.fromCode(library.PW_iPPAbort()));
    }

    String getErrorMessage() {
        try {
            // RESULTMSG is read without checkResult, because checkResult calls this method on
            // failure and would recurse; a failure here yields null.
            resultBuffer = new byte[1000];
            library.PW_iGetResult(FieldId.RESULTMSG.getCode(), resultBuffer, 1000);
            return decodeResult(true);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    String getInputText() {
        // Text received by the last pollEvents, normalised the same way as trimmed results.
        return toText(inputBuffer);
    }

    private String decodeResult(boolean trim) {
        // Trimming collapses whitespace through toText, while the untrimmed form only removes NULs
        // and keeps line breaks and spacing.
        return trim ? toText(resultBuffer) : new String(resultBuffer).replace("\0", "");
    }

    Map<String, String> getMenuOptions() {
        // The option count comes from the current item, so setIndex must be called first.
        int count = (int) menuItems[menuIndex].bNumOpcoesMenu;
        Map<String, String> options = new HashMap<>();
        Field[] fields = menuItems[menuIndex].stMenu.getClass().getDeclaredFields(); //Array de Fields
        // Each description field at index i is paired with the code field at i + 40, so a count of
        // 3 pairs fields 0/40, 1/41 and 2/42. Any character other than a letter, digit, whitespace
        // or colon is removed from both.
        for (int i = 0; i < count; i++) {
            try {
                // chave em fields[i] e valor em fields[i + 40]
                String desc = new String((byte[]) fields[i].get(menuItems[menuIndex].stMenu)).replaceAll("[^a-zA-Z\\d\\s:]", "");
                String code = new String((byte[]) fields[i + 40].get(menuItems[menuIndex].stMenu)).replaceAll("[^a-zA-Z\\d\\s:]", "");
                // A repeated description keeps the last code, and the HashMap does not preserve
                // menu order.
                options.put(desc, code);
            } catch (IllegalAccessException ex) {
                // An inaccessible field skips that option and leaves the others in place.
                ex.printStackTrace();
            }
        }
        return options;
    }

    int getIndex() {
        return menuIndex;
    }

    void setIndex(int index) {
        this.menuIndex = index;
    }

    /**
     * @return the identifier
     */
    Integer getIdentifier() {
        try {
            // Each getter returns null instead of throwing when menuIndex falls outside the array,
            // for example -1 after an execute that filled no items.
            return (int) menuItems[menuIndex].wIdentificador;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * @return the dataType
     */
    DataType getDataType() {
        try {
            // An unknown type byte maps to DataType.OTHER, which makes flush send no PIN pad
            // command.
            return findDataType(menuItems[menuIndex].bTipoDeDado);
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * @return the prompt
     */
    String getPrompt() {
        try {
            return toText(menuItems[menuIndex].szPrompt);
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * @return the menuOptionCount
     */
    Integer getMenuOptionCount() {
        try {
            return (int) menuItems[menuIndex].bNumOpcoesMenu;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * @return the captureMask
     */
    String getCaptureMask() {
        try {
            return toText(menuItems[menuIndex].szMascaraDeCaptura);
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * @return the allowedInputTypes
     */
    Integer getAllowedInputTypes() {
        try {
            return (int) menuItems[menuIndex].bTiposEntradaPermitidos;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * @return the minLength
     */
    Integer getMinLength() {
        try {
            return (int) menuItems[menuIndex].bTamanhoMinimo;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * @return the maxLength
     */
    Integer getMaxLength() {
        try {
            return (int) menuItems[menuIndex].bTamanhoMaximo;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * @return the minValue
     */
    Integer getMinValue() {
        try {
            return menuItems[menuIndex].ulValorMinimo;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * @return the maxValue
     */
    Integer getMaxValue() {
        try {
            return menuItems[menuIndex].ulValorMaximo;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * @return the hidden
     */
    Integer isHidden() {
        try {
            return (int) menuItems[menuIndex].bOcultarDadosDigitados;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * @return the validation
     */
    Integer getValidation() {
        try {
            return (int) menuItems[menuIndex].bValidacaoDado;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * @return the allowsNull
     */
    Integer getAllowsNull() {
        try {
            return (int) menuItems[menuIndex].bAceitaNulo;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * @return the initialValue
     */
    String getInitialValue() {
        try {
            return toText(menuItems[menuIndex].szValorInicial);
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * @return the shortcutKeys
     */
    Integer getShortcutKeys() {
        try {
            return (int) menuItems[menuIndex].bTeclasDeAtalho;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * @return the validationMsg
     */
    String getValidationMsg() {
        try {
            return toText(menuItems[menuIndex].szMsgValidacao);
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * @return the confirmMsg
     */
    String getConfirmMsg() {
        try {
            return toText(menuItems[menuIndex].szMsgConfirmacao);
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * @return the maxValueMsg
     */
    String getMaxValueMsg() {
        try {
            return toText(menuItems[menuIndex].szMsgDadoMaior);
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * @return the minValueMsg
     */
    String getMinValueMsg() {
        try {
            return toText(menuItems[menuIndex].szMsgDadoMenor);
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * @return the captureExpiry
     */
    Integer getCaptureExpiry() {
        try {
            return (int) menuItems[menuIndex].bCapturarDataVencCartao;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * @return the cardEntryType
     */
    Integer getCardEntryType() {
        try {
            return menuItems[menuIndex].ulTipoEntradaCartao;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * @return the initialItem
     */
    Integer getInitialItem() {
        try {
            return (int) menuItems[menuIndex].bItemInicial;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * @return the captureCount
     */
    Integer getCaptureCount() {
        try {
            return (int) menuItems[menuIndex].bNumeroCapturas;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * @return the previewMsg
     */
    String getPreviewMsg() {
        try {
            return toText(menuItems[menuIndex].szMsgPrevia);
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * @return the barcodeEntryType
     */
    Integer getBarcodeEntryType() {
        try {
            return (int) menuItems[menuIndex].bTipoEntradaCodigoBarras;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * @return the skipAlert
     */
    Integer getSkipAlert() {
        try {
            return (int) menuItems[menuIndex].bOmiteMsgAlerta;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * @return the startLeft
     */
    Integer getStartLeft() {
        try {
            return (int) menuItems[menuIndex].bIniciaPelaEsquerda;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * @return the notifyCancel
     */
    Integer getNotifyCancel() {
        try {
            return (int) menuItems[menuIndex].bNotificarCancelamento;
        } catch (Exception ex) {
            return null;
        }
    }

    void pause() {
        try {
            // Shared by execute and by the polling loop in PgwebDriver.flush; an interruption is
            // printed and the wait simply ends.
            Thread.sleep(timeoutMs);
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
    }

    void setTimeout(int timeout) {
        // The value must be zero or more, since Thread.sleep in pause throws
        // IllegalArgumentException for a negative time.
        this.timeoutMs = timeout;
    }

    private String toText(byte[] data) {
        // NULs become spaces, whitespace runs collapse to one space, and the last character is
        // dropped. For "AB" followed by NULs this gives "AB " and then "AB", and "A  B" followed
        // by NULs becomes "A B".
        String result = new String(data);
        result = result.replace('\0', ' ');
        Matcher matcher = Pattern.compile("\\s+").matcher(result);
        result = matcher.replaceAll(" ");
        return result.substring(0, result.length() - 1);
    }

    private FieldId findEntry(short code) {
        // A linear scan that returns FieldId.OTHER when no constant has the code.
        for (FieldId field : FieldId.values()) {
            if (field.getCode() == code) {
                return field;
            }
        }
        return FieldId.OTHER;
    }

    private DataType findDataType(byte value) {
        // A linear scan that returns DataType.OTHER when no constant has the value.
        for (DataType type : DataType.values()) {
            if (type.getCode() == value) {
                return type;
            }
        }
        return DataType.OTHER;
    }

    private void checkResult(ResultCode result) throws Exception {
        // Only OK passes; any other result throws an Exception whose message is the library's
        // RESULTMSG text.
        if (result == ResultCode.OK) {
            return;
        }
        throw new Exception(getErrorMessage());
    }

}
