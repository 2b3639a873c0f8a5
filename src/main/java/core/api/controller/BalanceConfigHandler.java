/*
 * Reads and writes the single stored balance settings record. index returns the stored record, or
 * a default from a fresh BillingSettings when none exists, under "data". update validates the body
 * and then either saves it as the first record or merges two of its flags into a copy of the
 * existing one. It may then report "can_sync" and start a sync, based on the state read before the
 * save.
 */
package core.api.controller;

import java.util.Date;

import org.json.JSONObject;

import app.sync.SyncThread;
import app.system.FormatUtils;
import core.connection.Connection;
import core.model2.BillingSettings;
import core.data.mongo.AppSessionDao;
import core.data.mongo.BalanceConfigDao;
import core.messaging.Response;

public class BalanceConfigHandler implements RestResource {

    private BalanceConfigDao balanceConfigRepository;

    public BalanceConfigHandler() {
        this.balanceConfigRepository = new BalanceConfigDao();
    }

    @Override
    public Response index(Connection connection, JSONObject data) throws Exception {
        BillingSettings balanceConfig = this.balanceConfigRepository.findConfig();
        if (balanceConfig == null) {
            balanceConfig = new BillingSettings().self();
        }
        JSONObject response = new JSONObject().put("data", new JSONObject(balanceConfig.toPrettyJson()));
        return new Response(200, response);
    }

    @Override
    public Response update(Connection connection, JSONObject data) throws Exception {
        BillingSettings balanceConfigModel = new BillingSettings();
        BillingSettings updatedBalanceConfig;
        try {
            // Any parse or cast failure yields 400 "broken content"; a parsed but invalid body
            // yields 400 "invalid balance config".
            updatedBalanceConfig = (BillingSettings) balanceConfigModel.fromJson2(data.toString());
            if (!(updatedBalanceConfig.isValid())) {
                return new Response(400, "invalid balance config");
            }
        } catch (Exception e) {
            e.printStackTrace();
            return new Response(400, "broken content");
        }
        // Read before saving, so balanceConfig keeps the previous state that the sync check below
        // relies on.
        BillingSettings balanceConfig = this.balanceConfigRepository.findConfig();
        if (balanceConfig == null) {
            this.balanceConfigRepository.save(updatedBalanceConfig.stamp());
        } else {
            // Only showBalance and useOptionals come from the request; other stored fields are
            // kept, and updatedAt becomes the current time.
            BillingSettings copy = balanceConfig.copy();
            copy.setShowBalance(updatedBalanceConfig.getShowBalance());
            copy.setUseOptionals(updatedBalanceConfig.getUseOptionals());
            copy.setUpdatedAt(FormatUtils.formatDateTimeMillis(new Date(System.currentTimeMillis())));
            this.balanceConfigRepository.save(copy);
        }
        JSONObject response = new JSONObject();
        // Sync starts only when useOptionals goes from off, or from no record, to on and the
        // session's last reset-sync version code is below 63; e.g. stored false, requested true
        // and code 60 triggers it.
        if (
                (
                    FormatUtils.isNull(balanceConfig)
                        || !balanceConfig.getUseOptionals()
                ) && updatedBalanceConfig.getUseOptionals()
                && (new AppSessionDao()).findCurrent().getLastVersionCodeResetSync() < 63
        ) {
            response.put("can_sync", true);
            new SyncThread().syncWith(true);
        }
        return new Response(200, response);
    }
}
