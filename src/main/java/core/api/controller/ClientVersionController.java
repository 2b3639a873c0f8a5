/*
 * Answers a paged listing of applications, each tagged with a version taken from a map of app id
 * to version. The map is filled in a fixed order: the local settings entry, then every registered
 * connection, then the calling client, so a later put for the same id replaces an earlier one.
 * With the connected-only filter set, the map's ids are also added to the filter's app ids before
 * paging.
 */
package core.api.controller;

import app.system.FormatUtils;
import core.annotations.MethodHandler;
import core.connection.AppRegistry;
import core.connection.Connection;
import core.application.Application;
import core.kds.model.AppFilter;
import core.kds.model.PageRequest;
import core.data.mongo.AppDao;
import core.data.mongo.AppSessionDao;
import core.messaging.Response;

import java.util.HashMap;
import java.util.Map;

public class ClientVersionController extends ResourceController<Application, AppDao> {

    @Override
    @MethodHandler(processor = AppFilter.class)
    public Response index() throws Exception {

        PageRequest pageRequest = (PageRequest) request();
        Map<Integer, String> appMap = new HashMap<>();

        appMap.put(
                FormatUtils.parseIntegerOrNull(new AppSessionDao().currentSettings().getBasicInfo().getAppId()),
                "2.12.19"
        );

        AppRegistry.all().forEach(connection
                -> appMap.put(connection.getAppId(), connection.getVersion())
        );

        Connection connection = client();
        appMap.put(connection.getAppId(), connection.getVersion());

        if (((AppFilter) pageRequest.getFilter()).isConnectedOnly()) {
            appMap.forEach((id, version) -> {
                ((AppFilter) pageRequest.getFilter()).getAppIds().add(id);
            });
        }

        return jsonResponse(paginate(application -> {
            // Applications whose id is not a key in the map get a null version.
            application.setAppVersion(appMap.get(application.getAppId()));
            return application.toJson4();
        }));

    }

}
