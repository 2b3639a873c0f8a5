/*
 * Builds a readiness summary for invoicing by combining the current app session settings with the
 * stored fiscal company settings. The reply holds invoice_offline, invoice_online and a
 * certificate object.
 */
package core.api.controller;

import core.beerpass.net.StoreSetup;
import core.company.Company;
import core.data.mongo.AppSessionDao;
import core.data.mongo.InvoiceSettingsRepository;
import core.messaging.Response;
import org.json.JSONObject;

import static app.system.FormatUtils.isNull;

public class FiscalStatusController extends BaseController {
    @Override
    public Response index() throws Exception {
        StoreSetup storeSetup = new AppSessionDao().currentSettings();

        Company company = new InvoiceSettingsRepository().findSettings();

        JSONObject json = new JSONObject();
        // Offline invoicing counts as ready only when the company record exists and its
        // getSerieNfce value is not null.
        json.put("invoice_offline", !isNull(company) && !isNull(company.getSerieNfce()));
        json.put("invoice_online", storeSetup.isOnlineInvoiceSerie());

        JSONObject certificate = new JSONObject();

        // Without a company or a certificate, the certificate object is sent empty rather than
        // left out.
        if (!isNull(company) && !isNull(company.getCertificate())) {
            certificate.put("is_valid", company.getCertificate().getValid());
            certificate.put("expiration_date", company.getCertificate().getExpirationDate());
        }

        json.put("certificate", certificate);

        return jsonResponse(json);
    }
}
