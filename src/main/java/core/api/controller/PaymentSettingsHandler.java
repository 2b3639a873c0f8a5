/*
 * Serves turnstile settings as a single record rather than a list. A non-search index returns the
 * first stored record or defaults; a search index paginates. store upserts the posted record.
 * update and destroy both end by resetting TurnstileManager, and destroy first soft-deletes the
 * record and optionally its cards.
 */
package core.api.controller;

import core.annotations.MethodHandler;
import core.model.JsonModel;
import core.kds.model.PageRequest;
import core.kds.model.SettingsFilter;
import core.model2.Turnstile;
import core.data.mongo.TurnstileCardDao;
import core.data.mongo.TurnstileDao;
import core.messaging.Response;
import core.turnstile.TurnstileManager;
import app.system.FormatUtils;

public class PaymentSettingsHandler extends ResourceController<Turnstile, TurnstileDao> {
    @Override
    @MethodHandler(processor = SettingsFilter.class)
    public Response index() throws Exception {
        var request = (PageRequest) request();
        if (!((SettingsFilter) request.getFilter()).isSearch()) {
            var model = ((TurnstileDao) repository()).findFirst();
            // A missing record, or one whose deletedAt is non-empty, is replaced by a default
            // Turnstile, so this branch always answers with a settings object.
            if (FormatUtils.isNull(model) || !FormatUtils.isEmptyText(model.getDeletedAt()))
                model = new Turnstile().withDefaults();
            return jsonResponse(model.toJson4());
        }
        return toResponse(paginate());
    }

    @Override
    @MethodHandler(processor = Turnstile.class)
    public void store() throws Exception {
        var model = (Turnstile) request();
        ((TurnstileDao) repository()).upsert2(model.initialize());
    }

    @MethodHandler(processor = Turnstile.class)
    public void updateTurnstile(Turnstile turnstile) throws Exception {
        // The passed turnstile is not written here; the method only resets the manager.
        TurnstileManager.reset();
    }

    public void deleteTurnstile(Turnstile turnstile) throws Exception {
        // Soft delete: the row stays stored with a deletedAt timestamp, which index then treats as
        // absent.
        turnstile.setDeletedAt(FormatUtils.nowDateTimeMillis());
        ((TurnstileDao) repository()).upsert2(turnstile.initialize());
        // Card rows tied to this turnstile are removed only when it is set to sync cards.
        if (turnstile.isSyncCards()) new TurnstileCardDao().deleteByTurnstile(turnstile);
        // Reset runs after the record and its cards are written, so it happens last.
        TurnstileManager.reset();
    }

    @Override
    @MethodHandler(processor = Turnstile.class)
    public void update(Turnstile model) throws Exception {
        updateTurnstile((Turnstile) model);
    }

    @Override
    public void destroy(Turnstile model) throws Exception {
        deleteTurnstile((Turnstile) model);
    }
}
