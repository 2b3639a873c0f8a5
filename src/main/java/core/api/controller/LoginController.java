package core.api.controller;

import app.system.FormatUtils;
import core.config.model.User;
import core.data.mongo.UserDao;
import core.messaging.Response;
import exceptions.AuthenticationException;
import exceptions.ValidationException2;

/**
 * Autenticação de usuário pelo login e senha
 */
public class LoginController extends BaseController {

    @Override
    public void store() throws Exception {
        String login = data().optString("login");
        String password = data().optString("password");

        if (FormatUtils.isEmptyText(login) || FormatUtils.isEmptyText(password)) {
            throw new ValidationException2("Obrigatório informar o usuário e a senha.");
        }

        User user = new UserDao().findByUsername(login);

        if (user == null || !FormatUtils.checkBcryptPassword(password, user.getPassword())) {
            throw new AuthenticationException("Usuário ou senha não conferem.");
        }

        messageResponse(user.toPrettyJson());
    }
}
