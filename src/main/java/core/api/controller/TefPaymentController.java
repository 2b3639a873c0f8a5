/*
 * Starts and cancels TEF card payments through the TefService singleton. store maps the posted
 * payment setting to a payment method and a TefOperation, starts the transaction with
 * processResponse as the interaction callback, starts a receipt thread when a pos status is given,
 * and replies with the operation JSON; destroy cancels with the same callback.
 */
package core.api.controller;

import org.json.JSONObject;

import core.connection.Connection;
import core.config.model.PaymentSetting;
import core.invoice.model.TefOperation;
import core.async.TefReceiptThread;
import core.tef.TefService;
import tef.TefSession;
import core.messaging.Messenger;
import tef.model.PaymentMethod;
import app.system.FormatUtils;
import core.annotations.MethodHandler;

public class TefPaymentController extends BaseController {

    private TefService responseStatus() {
        return TefService.getInstance();
    }

    @Override
    @MethodHandler(processor = PaymentSetting.class)
    public void store() throws Exception {
        PaymentSetting paymentSetting = (PaymentSetting)request();
        PaymentMethod paymentMethod = null;
        
        // Example: id 3 gives CREDIT, 4 gives DEBIT, and 9 or 10 give VOUCHER; any other id tries
        // the provider text as an enum name, so 'DEBIT' maps to DEBIT while an unknown name
        // throws, is swallowed, and ends as OTHER.
        if (paymentSetting.getPaymentMethodId() == 3) {
            paymentMethod = PaymentMethod.CREDIT;
        } else if (paymentSetting.getPaymentMethodId() == 4) {
            paymentMethod = PaymentMethod.DEBIT;
        } else if (paymentSetting.getPaymentMethodId() == 9 || paymentSetting.getPaymentMethodId() == 10) {
            paymentMethod = PaymentMethod.VOUCHER;
        } else if (!FormatUtils.isEmptyText(paymentSetting.getProvider())) {
            try {
                paymentMethod = PaymentMethod.valueOf(paymentSetting.getProvider());
            } catch(Exception e) {}
        }
        if (FormatUtils.isNull(paymentMethod)) {
            paymentMethod = PaymentMethod.OTHER;
        }
        
        TefOperation tefOperation = new TefOperation();
        tefOperation.setTotalValue(paymentSetting.getTotalValue());
        tefOperation.setPayMethod(paymentMethod.name());
        tefOperation.setInstalments(Integer.valueOf(paymentSetting.getInstalmentCount()));
        tefOperation.setTefAppId(paymentSetting.getTefAppId());
        
        // The callback passes each TEF session step to processResponse with this request's client
        // connection.
        responseStatus().start(
            tefOperation.toOperation(),
            tef -> {
                return processResponse(client(), tefOperation, tef);
            }
        );
        
        // A receipt thread is started only when the setting names a pos status, and it is given
        // the same client socket.
        if (!FormatUtils.isEmptyText(paymentSetting.getPosStatusId())) {
            new TefReceiptThread(
                tefOperation,
                paymentSetting.getPosStatusId(),
                paymentSetting.getAppId()
            ).setSocket(client().getSocket()).start();
        }
        
        messageResponse(tefOperation.toPrettyJson());
    }

    @Override
    @MethodHandler(processor = TefOperation.class)
    public void destroy(String key) throws Exception {
        TefOperation tefOperation = (TefOperation)request();
        responseStatus().cancel(
            tefOperation,
            tef -> {
                return processResponse(client(), tefOperation, tef);
            }
        );
        messageResponse(tefOperation.toPrettyJson());
    }

    public String processResponse(Connection conn, TefOperation operation, TefSession session) {
        JSONObject jsonMessage = new JSONObject();
        JSONObject message = null;
        try {
            // available() does not block: with no bytes waiting, the session message is pushed to
            // the client and null is returned; otherwise one client message is received and
            // parsed.
            if (conn.getSocket().getInputStream().available() == 0) {// não há dados disponíveis
                jsonMessage.put("message", session.getMessage());
                pushJson(jsonMessage);
            } else {
                message = new Messenger(conn).parseRequest(conn.receive());
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        
        jsonMessage.put("has_option_back", false);
        // A client reply is returned as the 'response' text for the TEF step; an 'abort' flag
        // sends a cancel instead and returns null, as does any read or parse failure.
        if (!FormatUtils.isNull(message)) {
            if (message.has("response") && !message.isNull("response")) {
                return message.get("response").toString();
            } else if (message.optBoolean("abort")) {
                responseStatus().sendCancel();
            }
        }
        
        return null;
    }
}
