/*
 * Allows a request only when a current terminal session exists and the requested company equals
 * that session's company id.
 */
package core.service.config;

import app.system.FormatUtils;
import core.connection.Connection;
import core.config.model.Terminal;
import core.data.mongo.AppSessionDao;
import core.messaging.Response;

import org.json.JSONObject;

public class CompanyCheck implements Validator<CompanyCheck> {

	@Override
	public boolean validate(JSONObject input, JSONObject path, Connection connection) throws Exception {
		Terminal current = new AppSessionDao().findCurrent();

		if (current == null) {
			return false;
		}

		String company = input.optString("company");

		// The company comes from the input, falling back to the path's Company field when the
		// input value is empty.
		if (FormatUtils.isEmptyText(company)) {
			company = path.optString("Company");
		}

		if (FormatUtils.isEmptyText(company)) {
			return false;
		}

		// This is an exact string comparison with the configured company id.
		return current.getGeneralSetting().getCompany().getConfig().getCompanyId().equals(company);
	}

	@Override
	public Response failure() {
		return new Response(403, "Empresa não autorizada");
	}

}
