/*
 * Serves the single receipt-settings record: reads return the stored record or a new default, and
 * updates merge the parsed request into that record before upserting it.
 */
package core.api.controller;

import core.annotations.MethodHandler;
import core.data.mongo.DeliveryConfigDao;
import core.messaging.Response;
import core.model2.ReceiptSettings;
import app.system.FormatUtils;
import org.json.JSONObject;

public class ConfigurationController extends BaseController {
  private final DeliveryConfigDao settingsRepository = new DeliveryConfigDao();

  @Override
  public Response index()
      throws Exception {
    ReceiptSettings receiptSettings = settingsRepository.findConfig();
    if (FormatUtils.isNull(receiptSettings)) {
      // A missing record is replaced by a new default instance, so the client always gets a full
      // settings object.
      receiptSettings = new ReceiptSettings().self();
    }

    return jsonResponse(receiptSettings.toJson4());
  }

  @Override
  @MethodHandler(processor = ReceiptSettings.class)
  public void update(String uniqueId)
      throws Exception {
    ReceiptSettings receiptSettings = settingsRepository.findConfig();
    if (FormatUtils.isNull(receiptSettings)) {
      receiptSettings = new ReceiptSettings().self();
    }

    final ReceiptSettings inputSettings = (ReceiptSettings) request();
    // The parsed request is turned back into JSON so fillFrom can copy its values onto the stored
    // or default settings.
    receiptSettings.fillFrom(new JSONObject(inputSettings.toJson4()));
    // stamp() is applied just before the upsert, which also covers the first save when no record
    // existed.
    settingsRepository.upsert2(receiptSettings.stamp());

    jsonResponse(receiptSettings.toJson4());
  }
}
