/*
 * Serializes a PosStatus into a "pos-status" envelope. The opening data, payment totals,
 * cancellation totals and approval fields are always written; the closing fields are added only
 * once a close time exists. Related records (the point of sale, the user, sangrias, customer
 * credits and dynamic closings) are each nested as {"data": ...} under "relationships" when
 * present, built by each object's own toJsonElement. positionDTO then assembles the envelope from
 * the properties and relationships built in toJson.
 */
package core.json;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import app.system.FormatUtils;
import core.config.model.User;
import core.data.model.customer.CustomerCredit;
import core.data.model.pos.Attribute;
import core.data.model.pos.DynamicClosing;
import core.data.model.pos.PointOfSale;
import core.data.model.pos.PosStatus;

import java.lang.reflect.Type;
import java.math.BigDecimal;

public class PosStatusSerializer implements JsonSerializer {

    public PosStatusSerializer() {
    }

    public JsonElement toJson(PosStatus posStatus, Type type, JsonSerializationContext jsonSerializationContext) {

        JsonObject posStatusJson = new JsonObject(),
                properties = new JsonObject(),
                relationships = new JsonObject();

        properties.addProperty("pos_id", posStatus.getPosId());
        properties.addProperty("user_id", posStatus.getUserId());
        properties.addProperty("app_version", posStatus.getAppVersion());
        properties.addProperty("open_datetime", posStatus.getOpenDatetime());
        // The open value passes through BigDecimal and is written as a JSON double. There is no
        // zero fallback here, unlike the totals below, so it must hold a valid number.
        properties.addProperty("open_value", new BigDecimal(posStatus.getOpenValue()).doubleValue());

        // These totals go through FormatUtils.parseDoubleOrZero instead of the BigDecimal
        // conversion used for the open and close values.
        properties.addProperty("total_value", FormatUtils.parseDoubleOrZero(posStatus.getTotalValue()));
        properties.addProperty("money", FormatUtils.parseDoubleOrZero(posStatus.getMoney()));
        properties.addProperty("credit_card", FormatUtils.parseDoubleOrZero(posStatus.getCreditCard()));
        properties.addProperty("debit_card", FormatUtils.parseDoubleOrZero(posStatus.getDebitCard()));
        properties.addProperty("voucher", FormatUtils.parseDoubleOrZero(posStatus.getVoucher()));
        properties.addProperty("others", FormatUtils.parseDoubleOrZero(posStatus.getOthers()));

        // The sale counts are copied exactly as returned, with no numeric conversion.
        properties.addProperty("total_sales", posStatus.getTotalSales());
        properties.addProperty("total_sales_canceled", posStatus.getTotalSalesCanceled());
        properties.addProperty("customer_credits_total", FormatUtils.parseDoubleOrZero(posStatus.getCustomerCreditsTotal()));
        properties.addProperty("sangria_total", FormatUtils.parseDoubleOrZero(posStatus.getSangriaTotal()));
        properties.addProperty("incomes_total", FormatUtils.parseDoubleOrZero(posStatus.getIncomesTotal()));
        properties.addProperty("total_values_canceled", FormatUtils.parseDoubleOrZero(posStatus.getTotalValuesCanceled()));

        properties.addProperty("money_canceled", FormatUtils.parseDoubleOrZero(posStatus.getMoneyCanceled()));
        properties.addProperty("credit_card_canceled", FormatUtils.parseDoubleOrZero(posStatus.getCreditCardCanceled()));
        properties.addProperty("debit_card_canceled", FormatUtils.parseDoubleOrZero(posStatus.getDebitCardCanceled()));
        properties.addProperty("voucher_canceled", FormatUtils.parseDoubleOrZero(posStatus.getVoucherCanceled()));
        properties.addProperty("others_canceled", FormatUtils.parseDoubleOrZero(posStatus.getOthersCanceled()));

        // The approval fields are written whether or not the status has closed, so a null getter
        // result appears as JSON null.
        properties.addProperty("approved_pending", posStatus.isApprovedPending());
        properties.addProperty("user_approved_id", posStatus.getUserApprovedId());
        properties.addProperty("user_approved_name", posStatus.getUserApprovedName());
        properties.addProperty("approved_at", posStatus.getApprovedAt());

        // The close time acts as the switch. When it is null, none of the close_* keys,
        // total_declared, force_close, difference or money_sales appear. When it is set, every
        // close value below goes through BigDecimal unguarded, so each one must hold a number.
        if (posStatus.getCloseDatetime() != null) {
            properties.addProperty("close_datetime", posStatus.getCloseDatetime());
            properties.addProperty("close_value", new BigDecimal(posStatus.getCloseValue()).doubleValue());
            properties.addProperty("close_value_declared", new BigDecimal(posStatus.getCloseValueDeclared()).doubleValue());
            properties.addProperty("close_value_declared_cred_card", new BigDecimal(posStatus.getCloseValueDeclaredCredCard()).doubleValue());
            properties.addProperty("close_value_declared_debit_card", new BigDecimal(posStatus.getCloseValueDeclaredDebitCard()).doubleValue());
            properties.addProperty("close_value_declared_voucher", new BigDecimal(posStatus.getCloseValueDeclaredVoucher()).doubleValue());
            properties.addProperty("close_value_declared_others", new BigDecimal(posStatus.getCloseValueDeclaredOthers()).doubleValue());
            properties.addProperty("total_declared", new BigDecimal(posStatus.getTotalDeclared()).doubleValue());
            properties.addProperty("force_close", posStatus.isForceClose());
            // difference and money_sales are checked for null and empty text. When blank they are
            // left out instead of reaching new BigDecimal, which throws NumberFormatException on
            // an empty string.
            if (posStatus.getDifference() != null && !posStatus.getDifference().isEmpty()) {
                properties.addProperty("difference", new BigDecimal(posStatus.getDifference()).doubleValue());
            }
            if (posStatus.getMoneySales() != null && !posStatus.getMoneySales().isEmpty()) {
                properties.addProperty("money_sales", new BigDecimal(posStatus.getMoneySales()).doubleValue());
            }
        }

        PointOfSale pointOfSale = posStatus.getPos();
        if (pointOfSale != null) {
            JsonObject jsonPos = new JsonObject();
            jsonPos.add("data", pointOfSale.toJsonElement());
            relationships.add("pos", jsonPos);
        }

        User user = posStatus.getUser();
        if (user != null) {
            // Clearing deletedAt changes the caller's User object, and the change remains after
            // this method returns. The nested user is serialized after its deletion value has been
            // cleared.
            user.setDeletedAt(null);
            JsonObject jsonUser = new JsonObject();
            jsonUser.add("data", user.toJsonElement());
            relationships.add("user", jsonUser);
        }

        // getSangrias() is called without a null check, so it must return a list. Customer credits
        // and dynamic closings below also accept null.
        if (posStatus.getSangrias().size() > 0) {
            JsonObject jsonSangrias = new JsonObject();
            JsonArray sangrias = new JsonArray();
            for (Attribute sangria : posStatus.getSangrias()) {
                sangrias.add(sangria.toJsonElement());
            }
            jsonSangrias.add("data", sangrias);
            relationships.add("sangrias", jsonSangrias);
        }

        if (posStatus.getCustomerCredits() != null && posStatus.getCustomerCredits().size() > 0) {
            JsonObject jsonCredits = new JsonObject();
            JsonArray credits = new JsonArray();
            for (CustomerCredit credit : posStatus.getCustomerCredits()) {
                credits.add(credit.toJsonElement());
            }
            jsonCredits.add("data", credits);
            relationships.add("customer-credits", jsonCredits);
        }
        // Each relationship key ("sangrias", "customer-credits", "dynamic-closing") is added only
        // when its list has at least one entry.
        if (posStatus.getDynamicClosings() != null && posStatus.getDynamicClosings().size() > 0) {
            JsonObject jsonClosing = new JsonObject();
            JsonArray listOfJson = new JsonArray();
            for (DynamicClosing dynamicClosing : posStatus.getDynamicClosings()) {
                listOfJson.add(dynamicClosing.toJsonElement());
            }
            jsonClosing.add("data", listOfJson);
            relationships.add("dynamic-closing", jsonClosing);
        }

        // positionDTO fills posStatusJson in place, and that same object is what this method
        // returns.
        positionDTO(posStatusJson, properties, relationships, posStatus);

        return posStatusJson;
    }

    /**
     * Writes the type "pos-status" and the id from getKey() into jsonOrder, then attaches
     * properties. relationships is attached only when it holds at least one entry, so a status
     * with no related objects has no "relationships" key.
     */
    private JsonObject positionDTO(JsonObject jsonOrder, JsonObject properties, JsonObject relationships, PosStatus posStatus) {

        jsonOrder.addProperty("type", "pos-status");
        jsonOrder.addProperty("id", posStatus.getKey());
        jsonOrder.add("properties", properties);
        if (relationships.size() > 0) {
            jsonOrder.add("relationships", relationships);
        }

        return jsonOrder;
    }

    @Override
    public JsonElement serialize(Object object, Type type, JsonSerializationContext jsonSerializationContext) {
        return toJson((PosStatus) object, type, jsonSerializationContext);
    }
}
