/*
 * Lists and finds users. index paginates with pretty JSON when the filter asks for JSON-API
 * output, and with toJson4 otherwise. show resolves the path value either as an id or username,
 * or, when the body flag attendance_password is set, as an attendance password. A missing user
 * gives not found.
 */
package core.api.controller;

import core.annotations.MethodHandler;
import core.model.JsonModel;
import core.kds.model.ItemFilter2;
import core.kds.model.PageRequest;
import core.config.model.User;
import core.data.mongo.UserDao;
import core.messaging.Response;
import exceptions.NotFoundException;
import app.system.FormatUtils;

public class UserListHandler extends ResourceController<User, UserDao> {
    @Override
    @MethodHandler(processor = ItemFilter2.class)
    public Response index() throws Exception {
        var request = (PageRequest) request();
        // A null filter falls through to toJson4 output.
        if (!FormatUtils.isNull(request.getFilter()) && ((ItemFilter2) request.getFilter()).isJsonApi())
            return toResponse(paginate(User::toPrettyJson));
        return toResponse(paginate(JsonModel::toJson4));
    }

    @Override
    public Response show(String id) throws Exception {
        var data = data();
        var user = !data.optBoolean("attendance_password") ?
                repository().findByIdOrUsername(id) : repository().findByAttendancePassword(id);
        if (FormatUtils.isNull(user)) throw new NotFoundException("user");
        return messageResponse(user.toPrettyJson());
    }
}
