/*
 * Looks up and redeems consumption coupons by code. index returns a coupon's data wrapped under
 * "data". store checks the identifier and app key, then finds and consumes the coupon while
 * holding a lock on the controller class. Consuming rejects expired or already used coupons with
 * 409. Otherwise it saves the coupon marked as used by that app key and queues a
 * ConsumptionStoreJob on the "coupon" gateway.
 */
package core.api.controller;

import app.system.FormatUtils;
import core.connection.Connection;
import core.data.mongo.CouponRepository;
import core.invoice.model.ConsumptionCoupon;
import core.jobs.api.ConsumptionStoreJob;
import core.messaging.Response;
import core.queue.JobSubmitter;

import org.json.JSONObject;

public class CouponController implements RestResource {

    public CouponRepository couponStore;

    public CouponController() {
        couponStore = new CouponRepository();
    }

    /**
     * static synchronized takes the same class monitor as the block in store, so within this
     * process two requests for one code are handled one after the other and cannot both pass the
     * isUsed check. Validity is checked first, so a coupon that is both expired and used reports
     * the expiry.
     */
    private synchronized static Response consumeCoupon(ConsumptionCoupon coupon, String appKey) {
        if (!coupon.isWithinValidity()) {
            String date = FormatUtils.dateMinutesToText(coupon.getExpirationDate());
            return new Response(409, "Ficha expirada em " + date + ".");
        }
        if (coupon.isUsed()) {
            String date = FormatUtils.dateMinutesToText(coupon.getUsedDate());
            return new Response(409, "Ficha usada em " + date + ".");
        }

        // A fresh repository is made because a static method cannot reach the couponStore field.
        CouponRepository couponStore = new CouponRepository();
        couponStore.save(coupon.markUsed(appKey));

        new JobSubmitter(new ConsumptionStoreJob(coupon.getId(), coupon.toJson4()), "coupon");

        return new Response(200, new JSONObject());
    }

    @Override
    public Response index(Connection client, JSONObject request) throws Exception {
        // getString throws a JSONException when identifier is not a string, for example a number,
        // and that exception leaves index.
        if (!request.has("identifier") || request.isNull("identifier") || request.getString("identifier").isEmpty()) {
            return new Response(400, "required identifier");
        }

        ConsumptionCoupon coupon = couponStore.findByCode(request.getString("identifier"));

        if (coupon == null) {
            return new Response(404, "Ficha não encontrada.");
        }

        JSONObject data = new JSONObject().put("data", new JSONObject(coupon.toPrettyJson()));
        return new Response(200, data);
    }

    @Override
    public Response store(Connection client, JSONObject request) throws Exception {
        // validations
        if (!request.has("identifier") || request.isNull("identifier") || request.getString("identifier").isEmpty()) {
            return new Response(400, "required identifier");
        } else if (!request.has("app_key") || request.isNull("app_key") || request.getString("app_key").isEmpty()) {
            return new Response(400, "required app_key");
        }

        // The lookup sits inside the lock, so the coupon state checked in consumeCoupon is read
        // after any earlier redemption was saved.
        synchronized (CouponController.class) {
            ConsumptionCoupon coupon = couponStore.findByCode(request.getString("identifier"));

            if (coupon == null) {
                return new Response(404, "Ficha não encontrada.");
            }

            return consumeCoupon(coupon, request.getString("app_key"));
        }
    }
}
