/*
 * Turns an OrderSheet into a Gson JsonObject shaped as type, id, properties and relationships,
 * with type "request". serialize casts the incoming object and delegates to serializeRequest. That
 * method copies the sheet's scalar fields into properties and nests each product and combo,
 * rendered by its own toJsonElement, under relationships. The sheet key appears twice, as the root
 * id and as properties.unique_id.
 */
package core.json;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import core.invoice.model.Combo;
import core.invoice.model.Product;
import core.order.OrderSheet;

import java.lang.reflect.Type;

public class RequestSerializer implements JsonSerializer {
    /**
     * Builds three objects: the root, the properties and the relationships. The relationships
     * object is attached only if at least one list added an entry, so a sheet with no products and
     * no combos yields no relationships key at all.
     */
    public JsonElement serializeRequest(OrderSheet orderSheet, Type type, JsonSerializationContext jsc){
        JsonObject conteudoRoot   = new JsonObject();
        JsonObject conteudoSale   = new JsonObject();
        JsonObject conteudoLinks  = new JsonObject();

        conteudoSale.addProperty("unique_id",           orderSheet.getKey());
        conteudoSale.addProperty("customer_service_id", orderSheet.getCustomerServiceId());
        conteudoSale.addProperty("order",               orderSheet.getOrder());
        conteudoSale.addProperty("user_id",             orderSheet.getUserId());
        conteudoSale.addProperty("seller_id",           orderSheet.getSellerId());
        conteudoSale.addProperty("seller_cancel_id",    orderSheet.getSellerCancelId());
        conteudoSale.addProperty("status_id",           orderSheet.getStatusId());
        conteudoSale.addProperty("created_at",          orderSheet.getCreatedAt());
        conteudoSale.addProperty("updated_at",          orderSheet.getUpdatedAt());

        // getProducts() and getCombos() are dereferenced directly, so both must be non-null. An
        // empty list adds no key, rather than an empty data array.
        if(!orderSheet.getProducts().isEmpty()){
            JsonObject productsData = new JsonObject();
            JsonArray array = new JsonArray();

            for(Product prod :orderSheet.getProducts()){
                array.add(prod.toJsonElement());
            }
            productsData.add("data", array);
            conteudoLinks.add("products", productsData);
        }

        if(!orderSheet.getCombos().isEmpty()){
            JsonObject combosData = new JsonObject();
            JsonArray array = new JsonArray();

            for(Combo combo: orderSheet.getCombos()){
                array.add(combo.toJsonElement());
            }
            combosData.add("data", array);
            conteudoLinks.add("combos", combosData);
        }

        conteudoRoot.addProperty("type", "request");
        conteudoRoot.addProperty("id", orderSheet.getKey());
        conteudoRoot.add("properties", conteudoSale);
        if(conteudoLinks.size()>0){
            conteudoRoot.add("relationships", conteudoLinks);
        }

        return conteudoRoot;
    }
    @Override
    public JsonElement serialize(Object src, Type typeOfSrc, JsonSerializationContext jsc) {
        // Any src that is not an OrderSheet throws ClassCastException here.
        OrderSheet orderSheet = (OrderSheet)src;
        return serializeRequest(orderSheet, typeOfSrc, jsc);
    }
}
