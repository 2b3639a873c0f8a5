/*
 * Passes only while a current terminal session exists; otherwise the failure response carries
 * status 424.
 */
package core.service.config;

import core.connection.Connection;
import core.data.mongo.AppSessionDao;
import core.messaging.Response;

import org.json.JSONObject;

public class ServerSessionCheck implements Validator<ServerSessionCheck> {

	@Override
	public boolean validate(JSONObject input, JSONObject path, Connection connection) throws Exception {

		return new AppSessionDao().findCurrent() != null;
	}

	@Override
	public Response failure() {
		return new Response(424, "Servidor sem sessão ativa");
	}

}
