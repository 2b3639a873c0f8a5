/*
 * Contract for request checks: validate decides, and failure supplies the response for a rejected
 * check.
 */
package core.service.config;

import core.connection.Connection;
import core.messaging.Response;

import org.json.JSONObject;

public interface Validator<T> {

	public boolean validate(JSONObject payload, JSONObject path, Connection connection) throws Exception;

	public Response failure();

}
