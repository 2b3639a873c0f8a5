/*
 * Handles one store request in either of two ways. If the body names an app id other than this
 * installation's own, that app's open connection is sent an app-updated message. Otherwise an
 * Updater is started whose callback pushes each status to this client. Either way the current
 * update status is returned with code 200.
 */
package core.api.controller;

import com.google.gson.JsonObject;
import core.connection.AppRegistry;
import core.data.mongo.AppSessionDao;
import core.update.Updater;
import exceptions.ValidationException;
import app.system.FormatUtils;
import app.system.MessageSender;

public class ApplicationConnectHandler extends BaseController {
    @Override
    public void store() throws Exception {
        var data = data();
        var dao = new AppSessionDao();
        var currentAppId = FormatUtils.parseIntegerOrNull(dao.currentSettings().getBasicInfo().getAppId());
        // A null body becomes 0, which counts as "no app id" and takes the update branch.
        Integer requestedAppId  = FormatUtils.isNull(data) ? 0 : data.optInt("app_id");
        // currentAppId can be null when the stored id does not parse; equals(null) is false, so
        // any nonzero request id then goes to the connection lookup.
        if (!FormatUtils.isZeroInteger(requestedAppId) && !requestedAppId.equals(currentAppId)) {
            var openConnection = AppRegistry.getConnections().stream().filter(c -> requestedAppId.equals(c.getAppId())).findAny().orElse(null);
            if (FormatUtils.isNull(openConnection)) throw new ValidationException("Aplicativo não conectado.");
            MessageSender.sendAppUpdated(openConnection.getId(), new JsonObject());
        }
        else new Updater(() -> {
            try {
                pushMessage(Updater.getStatus());
            }
            catch (Exception ignored) {}
        });
        storeResponse(buildResponse(200, Updater.getStatus()));
    }
}
