/*
 * Logs this server in and out. store accepts credentials and, when no session exists, runs a
 * SyncThread with them and waits until sync passes its early steps. It fails if sync reports an
 * error or leaves no current session. destroy checks the given hash against the current terminal
 * and, once no jobs are pending and no points of sale are open, drops the default database.
 */
package core.api.controller;

import java.util.Arrays;

import app.sync.SyncStep;
import app.sync.SyncThread;
import app.system.FormatUtils;
import core.maintenance.DatabaseConnection;
import core.config.model.Terminal;
import core.data.mongo.AppSessionDao;
import core.data.mongo.JobRepository;
import core.data.mongo.PointOfSaleRepository;
import exceptions.ApiException;
import exceptions.NotFoundException;
import exceptions.ValidationException;

public class ServerSessionHandler
        extends BaseController {
    private final AppSessionDao sessionRepository;

    public ServerSessionHandler() {
        this.sessionRepository = new AppSessionDao();
    }

    @Override
    public void store()
            throws Exception {
        String hash = this.data().optString("hash");
        String loginCode = this.data().optString("login_code");
        String pin = this.data().optString("pin");

        // A hash alone is enough; without it both login_code and pin are required, e.g. an empty
        // hash with login "abc" and an empty pin fails on pin.
        if (FormatUtils.isEmptyText(hash)) {
            if (FormatUtils.isEmptyText(loginCode) && FormatUtils.isEmptyText(pin)) {
                throw new ValidationException("É obrigatorio informar o campo hash.");
            } else if (FormatUtils.isEmptyText(loginCode)) {
                throw new ValidationException("É obrigatorio informar o campo login.");
            } else if (FormatUtils.isEmptyText(pin)) {
                throw new ValidationException("É obrigatorio informar o campo pin.");
            }
        }

        // Login runs only when no session is stored; otherwise the request fails as already logged
        // in.
        if (this.sessionRepository.count() == 0 && FormatUtils.isNull(this.sessionRepository.findCurrent())) {
            SyncThread syncThread = new SyncThread();

            try {
                syncThread.setLoginCode(loginCode);
                syncThread.setPin(pin);
                syncThread.setLicense(hash);
                syncThread.sync();
                // Polls each second while the sync thread runs and its step is null, START, AUTH
                // or GENERAL_SETTINGS, so the call returns once sync moves beyond GENERAL_SETTINGS
                // or stops.
                do {
                    FormatUtils.sleepSeconds(1);
                    if (!FormatUtils.isEmptyText(syncThread.getErrorMessage())) {
                        // This ApiException is caught below and only logged; the error check after
                        // the try throws it again.
                        throw new ApiException(409, syncThread.getErrorMessage());
                    }
                } while (
                        SyncThread.isRunning()
                                && (
                                FormatUtils.isNull(syncThread.getSyncStep())
                                        || Arrays.asList(SyncStep.START, SyncStep.AUTH, SyncStep.GENERAL_SETTINGS).contains(syncThread.getSyncStep())
                        )
                );
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            if (!FormatUtils.isEmptyText(syncThread.getErrorMessage())) {
                throw new ApiException(409, syncThread.getErrorMessage());
            }
            // A sync that ends without an error can still leave no session, which is reported as a
            // login error.
            if (this.sessionRepository.findCurrent() == null) {
                throw new ValidationException("error in login");
            }
            return;
        }
        throw new ValidationException("O servidor já esta logado.");
    }

    @Override
    public void destroy(String hash)
            throws Exception {
        if (FormatUtils.isEmptyText(hash)) {
            throw new ValidationException("É obrigatorio informar o campo hash.");
        }
        if (sessionRepository.count() == 0) {
            throw new NotFoundException("appSession not found");
        }
        Terminal terminal = sessionRepository.findCurrent();
        // A missing terminal or a mismatched hash falls through to "Hash inválido".
        if (!FormatUtils.isNull(terminal) && hash.equals(terminal.getHash())) {
            // Before the whole default database is dropped, pending jobs must be synced and open
            // points of sale closed.
            if ((new JobRepository()).countJobs() > 0) {
                throw new ValidationException("É necessário sincronizar as tarefas pendentes para deslogar o servidor.");
            }
            if ((new PointOfSaleRepository()).countOpenPointOfSales() > 0) {
                throw new ValidationException("É necessário fechar os caixas abertos para deslogar o servidor.");
            }

            (new DatabaseConnection()).getDefaultDatabase().drop();
            return;
        }
        throw new ValidationException("Hash inválido.");
    }
}
