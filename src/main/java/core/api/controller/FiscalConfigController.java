/*
 * Serves the stored fiscal settings: index loads the single settings record through the repository
 * and returns it as JSON, or a 404 response with a message when none exists.
 */
package core.api.controller;

import core.company.Company;
import core.connection.Connection;
import core.data.mongo.InvoiceSettingsRepository;
import core.messaging.Response;
import org.json.JSONObject;

public class FiscalConfigController implements RestResource {
    private InvoiceSettingsRepository fiscalConfigRepository = new InvoiceSettingsRepository();

    @Override
    public Response index(Connection conn, JSONObject json) {
        Company company = fiscalConfigRepository.findSettings();
        // A null result means no settings have been saved, so the caller gets a 404 instead of an
        // empty body.
        if (company == null) {
            return new Response(404, "Configurações fiscais não encontradas.");
        }
        return new Response(200, new JSONObject(company.toJson4()));
    }
}
