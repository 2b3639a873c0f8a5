/*
 * Runs TEF payment operations. store maps a payment setting to a TefOperation, picks a TEF
 * integration and starts the payment, and may record the receipt on a separate thread. destroy
 * reverses a payment. During both flows the integration calls back into handleTefResponse, which
 * either pushes progress messages to the client or reads the client's reply.
 */
package core.api.controller;

import core.annotations.MethodHandler;
import core.async.TefReceiptThread;
import core.config.model.PaymentSetting;
import core.connection.Connection;
import core.integration2.IntegrationProvider;
import core.integration2.TefIntegration;
import core.invoice.model.TefOperation;
import core.messaging.Messenger;
import org.json.JSONObject;
import tef.TefSession;
import tef.model.PaymentMethod;

import static app.system.FormatUtils.isEmptyText;
import static app.system.FormatUtils.isNull;
import static app.system.FormatUtils.parseIntegerOrNull;

public class PaymentController extends BaseController {

    /**
     * Holds the integration resolved for the current operation; handleTefResponse reads it, so
     * resolvePaymentMethod must set it before any callback runs.
     */
    private TefIntegration paymentMethod;

    /**
     * Tries the gateway name first and falls back to the method name when that lookup throws; an
     * exception from the fallback propagates to the caller.
     */
    private TefIntegration resolvePaymentMethod(final TefOperation operation) throws Exception {
        try {
            paymentMethod = IntegrationProvider.getTefIntegration(operation.getGateway());
        } catch (Exception e) {
            paymentMethod = IntegrationProvider.getTefIntegration(operation.getMethod());
        }

        return paymentMethod;
    }

    @Override
    @MethodHandler(processor = PaymentSetting.class)
    public void store() throws Exception {
        final PaymentSetting model = request();

        PaymentMethod type = null;

        // Payment method ids map to a type: 3 is credit, 4 is debit, 9 or 10 is voucher, and any
        // other id becomes OTHER.
        if (model.getPaymentMethodId() == 3) {
            type = PaymentMethod.CREDIT;
        } else if (model.getPaymentMethodId() == 4) {
            type = PaymentMethod.DEBIT;
        } else if (model.getPaymentMethodId() == 9 || model.getPaymentMethodId() == 10) {
            type = PaymentMethod.VOUCHER;
        }

        if (isNull(type)) {
            type = PaymentMethod.OTHER;
        }

        final TefOperation operation = new TefOperation();
        operation.setAmount(model.getTotalValue());
        String method = model.getPayMethod();
        // An empty, OTHER or OTHERS method is replaced by the derived type, so id 4 sent with
        // method "others" becomes DEBIT.
        if (
                isEmptyText(method)
                        || PaymentMethod.OTHER.name().equalsIgnoreCase(method)
                        || "OTHERS".equalsIgnoreCase(method)
        ) {
            method = type.name();
        }
        operation.setPaymentMethod(method);
        operation.setProvider(model.getProvider());
        operation.setInstalments(model.getInstalmentCount());
        operation.setAddParams(model.getAddParams());
        operation.setPaymentSettingId(parseIntegerOrNull(model.getPaymentSettingId()));

        // The callback passes each session update to handleTefResponse together with the caller's
        // connection.
        resolvePaymentMethod(operation).startPayment(
                operation.getNextOperation(),
                (session) -> handleTefResponse(client(), operation, session)
        );

        // Receipt recording happens only when a POS status id is given, and it runs on its own
        // thread with the caller's socket.
        if (!isEmptyText(model.getPosStatusId())) {
            // registra o recebimento em uma thread
            new TefReceiptThread(
                    operation,
                    model.getPosStatusId(),
                    model.getAppId()
            ).setSocket(client().getSocket()).start();
        }

        messageResponse(operation.toPrettyJson());
    }

    @Override
    @MethodHandler(processor = TefOperation.class)
    public void destroy(String mode) throws Exception {
        final TefOperation operation = request();

        // The response is built from this copy, which is taken before reversePayment runs on
        // operation.
        final TefOperation after = (TefOperation) operation.copy();

        resolvePaymentMethod(operation).reversePayment(
                operation,
                (session) -> handleTefResponse(client(), operation, session)
        );

        after.equalsJson(operation);

        messageResponse(after.toPrettyJson());
    }

    /**
     * Returns the client's response text for the integration, or null. With no input waiting on
     * the socket, it pushes the session message and a disablePrev flag and returns null. Otherwise
     * it reads one request and returns its response field when present; on abort it calls confirm
     * on the integration. Any read error is printed and yields null.
     */
    public String handleTefResponse(final Connection connection, final TefOperation operation, final TefSession response) {
        JSONObject json = new JSONObject();
        JSONObject message = null;

        try {
            if (connection.getSocket().getInputStream().available() == 0) {
                json.put("message", response.getMessage());
                json.put("disablePrev", paymentMethod.isAvailable());
                pushJson(json);
            } else {
                message = new Messenger(connection).parseRequest(connection.receive());
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        json.put("has_option_back", false);

        if (!isNull(message)) {
            if (message.has("response") && !message.isNull("response")) {
                return message.get("response").toString();
            } else if (message.optBoolean("abort")) {
                paymentMethod.confirm();
            }
        }

        return null;
    }
}
