/*
 * Looks up a user by the attendance password sent in the request and returns that user's JSON,
 * answering 422 when the password is missing or matches no user.
 */
package core.api.controller;

import core.config.model.User;
import core.connection.Connection;
import core.data.mongo.UserDao;
import core.messaging.Response;

import org.json.JSONObject;

public class AttendancePasswordController implements RestResource {

    private UserDao attendanceRepository;

    public AttendancePasswordController() {
        this.attendanceRepository = new UserDao();
    }

    @Override
    public Response store(Connection client, JSONObject request) {
        // The key must be present, not JSON null and not empty as text; toString lets a numeric
        // password such as 1234 be looked up as "1234".
        if (!request.has("attendance_password") || request.isNull("attendance_password") || request.get("attendance_password").toString().isEmpty()) {
            return new Response(422, "Obrigatório informar a senha do usuário.");
        }

        User users = attendanceRepository.findByAttendancePassword(request.get("attendance_password").toString());

        if (users == null) {
            return new Response(422, "Senha inválida.");
        }

        return new Response(200, new JSONObject(users.toJson4()));
    }

}
