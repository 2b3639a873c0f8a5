package core.api.controller;

import core.connection.Connection;
import core.messaging.Response;

import java.net.HttpURLConnection;

import org.json.JSONObject;

/**
 * Teste de conexão com o servidor: responde sem depender de sessão ou banco de dados
 */
public class TestController implements RestResource {

    @Override
    public Response index(Connection conn, JSONObject request) {
        return new Response(HttpURLConnection.HTTP_OK, "OK");
    }
}
