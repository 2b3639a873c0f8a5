/*
 * Converts an Address to the JSON shape the maps endpoint receives: its fields nested under a
 * single address key, using the endpoint's field names.
 */
package core.firebase.address;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import core.beerpass.net.Address;

import java.lang.reflect.Type;

public class AddressJsonSerializer implements JsonSerializer<Address> {

    /**
     * Reads neither typeOfSrc nor context, so callers may pass null for both, as completeAddress
     * does. Gson's addProperty records a null getter result as a JSON null.
     */
    public JsonElement serializeAddress(Address src, Type typeOfSrc, JsonSerializationContext context) {
        JsonObject json = new JsonObject();
        JsonObject address = new JsonObject();
        address.addProperty("postal_code", src.getZipCode());
        address.addProperty("street", src.getStreet());
        address.addProperty("number", src.getNumber());
        address.addProperty("district", src.getDistrict());
        address.addProperty("complement", src.getComplement());
        address.addProperty("city", src.getCity());
        address.addProperty("uf", src.getState());
        address.addProperty("latitude", src.getLatitude());
        address.addProperty("longitude", src.getLongitude());
        json.add("address", address);
        return json;
    }

    @Override
    public JsonElement serialize(Address src, Type typeOfSrc, JsonSerializationContext context) {
        return serializeAddress(src, typeOfSrc, context);
    }

}
