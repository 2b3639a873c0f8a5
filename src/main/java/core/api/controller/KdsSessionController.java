/*
 * Opens and closes KDS sessions. show finds the open session for an app key and falls back to a
 * closed one by kds_id. store checks credentials against a station and a user and creates a new
 * session entry. update closes a session by its unique id and broadcasts the KDS status change.
 * store rejects a station or a user that already has an open session.
 */
package core.api.controller;

import app.system.FormatUtils;
import app.system.MessageSender;
import core.annotations.MethodHandler;
import core.config.model.User;
import core.data.mongo.KdsControlRepository;
import core.data.mongo.UserDao;
import exceptions.AuthenticationException;
import exceptions.NotFoundException;
import exceptions.ValidationException;
import core.messaging.Response;
import core.model.offline.KdsCredentials;
import core.order2.KdsStation;
import core.order2.KdsStatusEntry;
import core.sync.runner.ThrowingStep;
import org.json.JSONObject;

/**
 * Controller para cadastro de credenciais de acesso ao KDS
 */
public class KdsSessionController extends BaseController {

    private final KdsControlRepository kdsRepository = new KdsControlRepository();


    @Override
    public Response show(String key) throws Exception {
        // The open session for the key is preferred; a closed session is looked up only when no
        // open one exists.
        KdsStatusEntry entity = kdsRepository.findOpenByAppKey(key);

        if (entity == null) {
            if (data().optString("kds_id") != null) {
                entity = kdsRepository.findClosedByControlId(data().optString("kds_id"));
            }

            if (entity == null) {
                throw new NotFoundException("kds status");
            }
        }

        return jsonResponse(new JSONObject(entity.toJson4()));
    }

    @Override
    @MethodHandler(processor = KdsCredentials.class)
    public void store() throws Exception {
        KdsCredentials kdsCredentials = request();

        ThrowingStep.run(() -> {
            // The credentials' key serves as the session's unique id, so a repeated submission is
            // rejected.
            if (kdsRepository.hasStatusUniqueId(kdsCredentials.getKey())) {
                throw new ValidationException("Operação Duplicada.");
            }

            KdsStation kds = kdsRepository.findById(kdsCredentials.getKdsId());

            if (kds == null) {
                throw new NotFoundException("kds");
            }

            // Inactivity is checked first, so a station that is both inactive and deleted reports
            // as inactive.
            if (!kds.isActive()) {
                throw new ValidationException("KDS inativo .");
            } else if (kds.getDeletedAt() != null) {
                throw new ValidationException("KDS excluído.");
            }

            if (kdsRepository.isOpen(kdsCredentials.getKdsId())) {
                throw new ValidationException("KDS já está aberto.");
            }

            User user = new UserDao().findByUsername(kdsCredentials.getLogin());

            // A missing user and a wrong password give the same message; the password is checked
            // against the stored bcrypt hash.
            if (user == null || !FormatUtils.checkBcryptPassword(kdsCredentials.getPassword(), user.getPassword())) {
                throw new AuthenticationException("Usuário ou senha não conferem.");
            } else if (kdsRepository.hasOpenForUser(user.getUserId())) {
                throw new ValidationException("Esse usuário já possui KDS aberto.");
            }

            // The session entry is built from the credentials' JSON and then given the user's id
            // and name before it is saved.
            final KdsStatusEntry status = (KdsStatusEntry) new KdsStatusEntry().parseOrThrow(kdsCredentials.toJson4());

            status.setUserId(user.getUserId());
            status.setUserName(user.getName());

            // The entry is stored with its timestamps initialized.
            kdsRepository.addKdsStatus(status.initTimestamps());

            // These station fields are set after the save and are included in the reply sent to
            // the client.
            status.setName(kds.getName());
            status.setExpedition(kds.isExpedition());
            status.setTimeForAlert(kds.getTimeForAlert());

            messageResponse(status.toJson4());
        });
    }

    @Override
    public void update(String id) throws Exception {
        ThrowingStep.run(() -> {
            KdsStatusEntry kds = kdsRepository.findStatusByUniqueId(id);

            if (kds == null) {
                throw new NotFoundException("kds status");
            } else if (kds.getClosedAt() != null) {
                throw new ValidationException("KDS já fechado.");
            }

            // force_close is false when the field is absent, since optBoolean defaults to false.
            kds.setForceClose(data().optBoolean("force_close"));
            kds.setClosedAt(FormatUtils.nowDateTimeMillis());

            kdsRepository.updateKdsStatus(kds.touchUpdatedAt());

            MessageSender.sendKdsStatusUpdate();
        });
    }
}
