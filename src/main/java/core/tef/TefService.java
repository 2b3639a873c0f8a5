/*
 * Runs TEF operations over the realtime database and blocks the caller until an outcome arrives.
 * execute pushes a request, listens on that request's child node, and polls once a second, passing
 * progress sessions to the caller's callback. The id of the last pushed request and its operation
 * are kept in fields, so sendCancel acts on the most recent execute.
 */
package core.tef;

import core.cloud.RealtimeDatabase;
import core.invoice.model.TefOperation;
import exceptions.ApiException;
import exceptions.ValidationException;
import functional.Filter;
import tef.TefInteractionType;
import tef.TefSession;
import app.system.FormatUtils;

import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

public class TefService {
    private static TefService instance;
    private final TefRealtimeClient realtime;
    private String transactionId;
    private TefOperation transaction;

    /**
     * The realtime client is taken once, when the single instance is created.
     */
    private TefService() {
        this.realtime = TefRealtimeClient.getInstance();
    }

    public static synchronized TefService getInstance() {
        try {
            if (instance == null) {
                instance = new TefService();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return instance;
    }

    private RealtimeDatabase getRealtime() {
        return realtime.getClient();
    }

    public TefService start(TefOperation data, Filter<TefSession, String> callback) throws Exception {
        execute(data, callback, "tef-transaction");
        return this;
    }

    /**
     * Runs the cancellation on a copy of the operation made through a JSON round trip. The copy is
     * attached to the original only when execute returns without throwing.
     */
    public TefService cancel(TefOperation data, Filter<TefSession, String> callback) throws ApiException {
        TefOperation cancel = (TefOperation) new TefOperation().fromJson(data.toJson());
        execute(cancel, callback, "tef-cancel");
        data.setCancelOperation(cancel);
        return this;
    }

    /**
     * Removes the child node for the last pushed request. It depends on transaction and
     * transactionId having been set by a previous execute.
     */
    public void sendCancel() {
        getRealtime().removeChildValue(transaction.getRealtimePath(), transactionId);
    }

    /**
     * Pushes the request and then blocks until the listener reports an outcome. It returns
     * normally on success and throws a ValidationException on failure, using the stored message or
     * a default.
     */
    public void execute(TefOperation data, Filter<TefSession, String> callback, String name) throws ApiException {
        this.transaction = data;
        JSONObject message = new JSONObject();
        message.put("data", new JSONObject(data.toPayload()));
        message.put("timestamps", FormatUtils.nowMillis());
        message.put("action", name);
        // null while no outcome has arrived; true means the operation failed
        AtomicReference<Boolean> done = new AtomicReference<>();
        AtomicReference<TefInteractionType> operation = new AtomicReference<>(TefInteractionType.TYPED);
        transactionId = getRealtime().pushValue(data.getRealtimePath(), message);
        // The listener reacts in three ways. A null snapshot means the node was removed, which is
        // treated as a failed cancellation. A started_at value switches the interaction type to
        // OTHER and sends "Aguarde...". A response stores its message and data and records whether
        // it failed.
        getRealtime().addValueListener(data.getRealtimePath() + "/" + transactionId, t -> {
            if (FormatUtils.isNull(t)) {
                done.set(true);
                data.setMessage("Operação cancelada.");
                return;
            }
            String startedAt = t.optString("started_at");
            if (!FormatUtils.isEmptyText(startedAt)) {
                try {
                    operation.set(TefInteractionType.OTHER);
                    TefSession session = new TefSession();
                    session.setMessage("Aguarde...");
                    session.setOperation(operation.get());
                    session.setFinished(false);
                    callback.accept(session);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            JSONObject response = t.optJSONObject("response");
            if (!FormatUtils.isNull(response)) {
                boolean error = response.optBoolean("error");
                data.setMessage(response.optString("message"));
                try {
                    // org.json getJSONObject throws when "data" is missing or is not an object.
                    // Even then, the finally block records the outcome, so the wait loop still
                    // ends.
                    JSONObject responseData = response.getJSONObject("data");
                    if (FormatUtils.isNull(responseData)) {
                        return;
                    }
                    try {
                        data.applyResponseData(responseData);
                    } catch (Exception e) {
                        e.printStackTrace();
                        // A response whose data cannot be applied counts as a failure, even if the
                        // remote side did not flag an error.
                        error = true;
                    }
                } finally {
                    done.set(error);
                }
            }
        });
        // Keep notifying the caller until the listener reports an outcome
        while (FormatUtils.isNull(done.get())) {
            try {
                // Each pass sends a session with an empty message and the current interaction
                // type, which becomes OTHER once started_at has been seen.
                FormatUtils.sleepSeconds(1L);
                try {
                    TefSession session = new TefSession();
                    session.setMessage("");
                    session.setOperation(operation.get());
                    session.setFinished(false);
                    callback.accept(session);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // false means success. On failure the request node is removed first, and then the error is
        // thrown.
        if (!done.get()) {
            return;
        }
        try {
            sendCancel();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (!FormatUtils.isEmptyText(data.getMessage())) {
            throw new ValidationException(data.getMessage());
        }
        throw new ValidationException("Erro ao cancelar transação tef.");
    }
}
