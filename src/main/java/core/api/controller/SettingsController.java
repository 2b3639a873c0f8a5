/*
 * Reads and merges the single payment key configuration. Both handlers fall back to a fresh
 * default record when none is stored, so update works the same way for a first save as for a
 * change.
 */
package core.api.controller;

import core.data.mongo.PixConfigDao;
import core.model2.PaymentKeyRecord;
import core.messaging.Response;
import core.annotations.MethodHandler;
import app.system.FormatUtils;

import org.json.JSONObject;

public class SettingsController extends BaseController {
    private final PixConfigDao settingsRepository = new PixConfigDao();

    @Override
    public Response index() throws Exception {
        PaymentKeyRecord paymentKeyRecord = settingsRepository.findConfig();
        if (FormatUtils.isNull(paymentKeyRecord)) {
            paymentKeyRecord = new PaymentKeyRecord().self();
        }
        return jsonResponse(paymentKeyRecord.toJson());
    }

    @Override
    @MethodHandler(processor = PaymentKeyRecord.class)
    public void update(String stringId) throws Exception {
        PaymentKeyRecord original = this.settingsRepository.findConfig();
        if (FormatUtils.isNull(original)) {
            original = new PaymentKeyRecord().self();
        }
        
        PaymentKeyRecord paymentKeyRecord = (PaymentKeyRecord) request();
        // The processed request is turned back into JSON and merged into the stored record with
        // fillFrom, then stamped and saved.
        original.fillFrom(new JSONObject(paymentKeyRecord.toJson()));
        
        this.settingsRepository.save(original.stamp());

        jsonResponse(original.toJson());
    }
}
