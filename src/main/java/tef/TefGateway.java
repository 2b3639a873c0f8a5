/*
 * Contract for a payment-terminal driver that TefManager configures, starts and then drives as a
 * loop. An action such as sendPayment starts a flow, and nextOperation then yields each step as a
 * TefSession until it returns null. processOperation or flush answers each step. After the loop,
 * the manager aborts and reads the outcome from getTransaction.
 */
package tef;

import org.json.JSONObject;

import tef.model.DocumentType;
import tef.model.GatewayType;
import tef.model.PaymentMethod;

public interface TefGateway {
    public GatewayType getType();
    public String getDisplayName();
    public void close();
    public void start() throws Exception;
    public boolean checkStatus() throws Exception;
    public void reset() throws Exception;

    /**
     * The default refuses the request, so TefManager.processTransaction returns null for any
     * driver that does not override this method.
     */
    public default boolean processRequest(DocumentType documentType) throws Exception {
        return false;
    };

    public default String getReceipt() throws Exception {
        return null;
    };

    public void sendPayment(Double value, PaymentMethod method, int deposit, JSONObject properties) throws Exception;
    public void configure(String appName, String version, String developer, String document, String companyId, String capturePoint,
                          String server, String usbPort);
    public JSONObject getConfig();
    public void showMessage(String message) throws Exception;
    public TefSession nextOperation() throws Exception;
    public default void flush() throws Exception {
    };

    public void processOperation(String input) throws Exception;
    public void abort() throws Exception;
    public TefTransaction getTransaction() throws Exception;
    public void setSafeMode(boolean safe) throws Exception;
    public TefSession getCurrentSession() throws Exception;

    public default void setTimeout(int seconds) {
    };

    public void setTransaction(TefTransaction transaction) throws Exception;
    public String getMessage();

    /**
     * The default of false makes TefManager.cancelLastSale skip the operation loop and report
     * success.
     */
    public default boolean needsConfirmation() throws Exception {
        return false;
    };
}
