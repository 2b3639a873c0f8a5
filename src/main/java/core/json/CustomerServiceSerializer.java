/*
 * Turns an Order into a {type: "customer-service", id, properties, relationships} envelope. Scalar
 * order fields go into properties. The order's requests, each turned into JSON by its own
 * toJsonElement, go under relationships.requests.data. The relationships member is present only
 * when the order has at least one request.
 */
package core.json;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import core.order.Order;

import java.lang.reflect.Type;

public class CustomerServiceSerializer implements JsonSerializer<Order> {

    @Override
    public JsonElement serialize(Order order, Type type, JsonSerializationContext jsc) {
        var data = new JsonObject();

        var props = new JsonObject();
        var rships = new JsonObject();

        props.addProperty("unique_id", order.getKey());
        props.addProperty("code", order.getCode());
        props.addProperty("normalize_code", order.getNormalizeCode());
        props.addProperty("user_id", order.getUserId());
        props.addProperty("seller_name", order.getSellerName());
        props.addProperty("customer_id", order.getCustomerId());
        props.addProperty("table_id", order.getTableId());

        props.addProperty("seller_id", order.getSellerId());
        props.addProperty("seller_name", order.getSellerName());
        props.addProperty("seller_cancel_id", order.getSellerCancelId());
        props.addProperty("seller_close_id", order.getSellerCloseId());
        props.addProperty("seller_close_name", order.getSellerCloseName());

        props.addProperty("status_id", order.getStatusId());
        props.addProperty("num_people", order.getNumPeople());
        props.addProperty("group_id", order.getGroupId());

        props.addProperty("created_at", order.getCreatedAt());
        props.addProperty("updated_at", order.getUpdatedAt());

        // getRequests must not return null. An empty list leaves rships empty, so no relationships
        // member is written.
        if (order.getRequests().size() > 0) {
            JsonObject purchases = new JsonObject();
            JsonArray datas = new JsonArray();
            for (var r : order.getRequests()) {
                // Each request serializes itself rather than going through jsc, so Gson adapters
                // registered for request types are not applied here.
                datas.add(r.toJsonElement());
            }
            purchases.add("data", datas);
            rships.add("requests", purchases);
        }

        data.addProperty("type", "customer-service");
        data.addProperty("id", order.getKey());
        data.add("properties", props);
        // For example, an order with no requests yields only type, id and properties, because an
        // empty relationships object is never added.
        if (rships.size() > 0) {
            data.add("relationships", rships);
        }

        return data;
    }
}
