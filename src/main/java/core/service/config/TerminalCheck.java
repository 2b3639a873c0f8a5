/*
 * Rejects a request only when it names a server_id that differs from the current terminal's app
 * id.
 */
package core.service.config;

import app.system.FormatUtils;
import core.connection.Connection;
import core.config.model.Terminal;
import core.data.mongo.AppSessionDao;
import core.messaging.Response;

import org.json.JSONObject;

public class TerminalCheck implements Validator<TerminalCheck> {

	@Override
	public boolean validate(JSONObject input, JSONObject path, Connection connection) throws Exception {
		Terminal current = null;

		// An exception during the lookup leaves current null, so the request passes as if there
		// were no session.
		try {
			current = new AppSessionDao().findCurrent();
		} catch (Exception e) {

		}

		if (current == null) {
			return true;
		}

		String server_id = input.optString("server_id");

		// Requests that send no server_id pass.
		if (FormatUtils.isEmptyText(server_id)) {
			return true;
		}

		return server_id.equals(current.getGeneralSetting().getBasicInfo().getAppId());
	}

	@Override
	public Response failure() {
		return new Response(403, "Aplicativo vinculado ao terminal difere do esperado.");
	}

}
