/*
 * Serves the single cash-closing settings record over REST: reading returns it, optionally marked
 * for one register session, and updating overwrites its editable fields. Both methods handle a
 * repository with no record. Reading substitutes a by-payment-method default and does not save it.
 * Updating saves the received settings as the first record.
 */
package core.api.controller;

import core.connection.Connection;
import core.model2.CashClosingSettings;
import core.data.mongo.ClosingConfigRepository;
import core.data.mongo.PointOfSaleRepository;
import core.messaging.Response;
import app.system.FormatUtils;

import org.json.JSONObject;

public class ClosingConfigHandler
implements RestResource {
    private ClosingConfigRepository closingConfigDao;

    public ClosingConfigHandler() {
        this.closingConfigDao = new ClosingConfigRepository();
    }

    @Override
    public Response index( Connection connection, JSONObject object ) {
        CashClosingSettings cashClosingSettings = this.closingConfigDao.findConfig();
        // With no stored record, each read builds a fresh default, so clients still get a complete
        // settings object before anyone has saved one.
        if (cashClosingSettings == null) {
            cashClosingSettings = new CashClosingSettings().useByPaymentMethod();
        }
        // Only when the request names a pos_status does the response carry that status. It also
        // carries a flag that is true when no other open register status exists besides this one.
        if (!object.optString("pos_status").isEmpty()) {
            cashClosingSettings.setPosStatus(object.getString("pos_status"));
            cashClosingSettings.setLastOpenPos(!new PointOfSaleRepository().hasOtherOpenPosStatus(cashClosingSettings.getPosStatus()));
        }
        JSONObject object2 = new JSONObject().put("data", new JSONObject(cashClosingSettings.toPrettyJson()));
        return new Response(200, object2);
    }

    @Override
    public Response update( Connection connection, JSONObject object ) {
        CashClosingSettings cashClosingSettings2 = new CashClosingSettings();
        CashClosingSettings received;
        try {
            // Parsing and validation share one try. A body that cannot be parsed answers 400
            // "broken content", while one that parses but fails isValid answers 400 "invalid
            // closing config".
            received = (CashClosingSettings) cashClosingSettings2.fromJson(object.toString());
            if (!received.isValid()) {
                return new Response(400,"invalid closing config");
            }
        }
        catch (Exception exception) {
            exception.printStackTrace();
            return new Response(400,"broken content");
        }
        CashClosingSettings cashClosingSettings = this.closingConfigDao.findConfig();
        if (cashClosingSettings == null) {
            // The first save stores the received object as a whole after stamping it.
            this.closingConfigDao.save(received.stamp());
        } else {
            // Only these seven fields and the update time are copied onto the stored record, so
            // any other field the client sends is ignored on later updates.
            cashClosingSettings.setClosingForm(received.getClosingForm());
            cashClosingSettings.setTwoSteps(received.isTwoSteps());
            cashClosingSettings.setClosingByUser(received.isClosingByUser());
            cashClosingSettings.setBlockWithPendingTap(received.isBlockWithPendingTap());
            cashClosingSettings.setBlockWithPendingDelivery(received.isBlockWithPendingDelivery());
            cashClosingSettings.setBlockWithPendingAttendance(received.isBlockWithPendingAttendance());
            cashClosingSettings.setDisableOperationalInfo(received.isDisableOperationalInfo());
            cashClosingSettings.setUpdatedAt(FormatUtils.nowDateTimeMillis());
            this.closingConfigDao.save(cashClosingSettings);
        }
        return new Response( 204, new JSONObject() );
    }
}
