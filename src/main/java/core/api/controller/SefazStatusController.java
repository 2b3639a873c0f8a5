/*
 * Queries the cloud API for SEFAZ status and returns its body. A 200 with a non-empty body comes
 * back as a message. Any other case raises a validation error that carries the body, or a default
 * text when the body is empty.
 */
package core.api.controller;

import app.system.ApiClient;
import exceptions.ValidationException;
import core.messaging.Response;

import java.net.HttpURLConnection;

import static app.system.FormatUtils.isEmptyText;

public class SefazStatusController extends BaseController {
    @Override
    public Response index() throws Exception {
        HttpURLConnection connection = ApiClient.openConnection("status-sefaz", "GET");

        int responseCode = connection.getResponseCode();

        String response = ApiClient.readResponse(connection);

        if (responseCode == 200 && !isEmptyText(response)) {
            return messageResponse(response);
        } else {
            throw new ValidationException((!isEmptyText(response)) ? response : "Erro ao consultar o status da SEFAZ.");
        }
    }
}
