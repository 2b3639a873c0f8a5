/*
 * Stores consumption coupons in coupons, keyed by id. It creates new coupons with a random
 * 13-digit code, checked for collision against stored _id values, and an optional expiry computed
 * from the company configuration.
 */
package core.data.mongo;

import com.mongodb.client.model.Filters;
import com.mongodb.client.model.UpdateOptions;
import com.mongodb.client.model.Updates;

import java.security.SecureRandom;
import java.util.Calendar;

import org.bson.Document;
import org.bson.conversions.Bson;

import app.system.FormatUtils;
import core.invoice.model.ConsumptionCoupon;
import core.beerpass.net.CompanyConfig;

public class CouponRepository extends BaseDao {

    private static final String COLLECTION_NAME = "coupons";

    private static final SecureRandom RANDOM = new SecureRandom();

    public CouponRepository() {
        super(COLLECTION_NAME);
    }

    public void save(ConsumptionCoupon coupon) {
        Document doc = Document.parse(coupon.toJson4());
        // The upsert is keyed by getId, so saving again overwrites the stored fields with the
        // model's current JSON.
        doc.putIfAbsent("_id", coupon.getId());

        collection.updateOne(
                idFilter(coupon.getId()),
                new Document("$set", Document.parse(coupon.toJson4())),
                new UpdateOptions().upsert(true)
        );
    }

    private Bson idFilter(String id) {
        return Filters.eq("_id", id);
    }

    public ConsumptionCoupon findByCode(String code) {
        Document doc = collection.find(idFilter(code)).first();
        if (doc == null) {
            return null;
        }
        return (ConsumptionCoupon) new ConsumptionCoupon().fromJson2(doc.toJson());
    }

    public boolean existsByCode(String code) {
        // True when a document has this code as its _id; limit(1) stops after the first match.
        return collection.find(Updates.combine(idFilter(code))).limit(1).iterator().hasNext();
    }

    // 13-digit numeric code, zero-padded
    private String generateCode() {
        // nextDouble is below 1, so the truncated product lies between 0 and 9999999999999. For
        // example, 0.0000042 gives 42000000, padded to 0000042000000.
        String result = String.format("%013d", (long) (RANDOM.nextDouble() * 10000000000000L));
        return result;
    }

    public ConsumptionCoupon createCoupon(CompanyConfig c, double value, String options, String description) {
        // draw new codes until one is not yet stored
        String code = generateCode();
        while (existsByCode(code)) {
            code = generateCode();
        }

        ConsumptionCoupon coupon = new ConsumptionCoupon();
        coupon.setCode(code);
        coupon.setValue(value);
        coupon.setOptions(FormatUtils.parseJsonObject(options));
        coupon.setDescription(description);

        // Expiry is now plus the configured period in the named unit: MM months, dd days, hh
        // hours, i minutes. For example, dd with period 30 is thirty days ahead. Any other unit
        // leaves expiresAt unset, so the coupon gets no expiry.
        Calendar expiresAt = null;
        switch (c.getConsumptionCouponExpirationPeriodUnity()) {
            case "MM":
                expiresAt = Calendar.getInstance();
                expiresAt.add(Calendar.MONTH, c.getConsumptionCouponExpirationPeriod());
                break;
            case "dd":
                expiresAt = Calendar.getInstance();
                expiresAt.add(Calendar.DATE, c.getConsumptionCouponExpirationPeriod());
                break;
            case "hh":
                expiresAt = Calendar.getInstance();
                expiresAt.add(Calendar.HOUR, c.getConsumptionCouponExpirationPeriod());
                break;
            case "i":
                expiresAt = Calendar.getInstance();
                expiresAt.add(Calendar.MINUTE, c.getConsumptionCouponExpirationPeriod());
                break;
        }

        if (expiresAt != null) {
            coupon.setExpiresAt(FormatUtils.formatDateTime(expiresAt.getTime()));
        }

        // The result of build is what gets stored, while the caller receives coupon itself.
        save(coupon.build());
        return coupon;
    }

}
