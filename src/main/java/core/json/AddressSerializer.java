/*
 * Turns an Address into a JSON object shaped as {type: "address", id, properties}. The properties
 * hold the postal fields, the city and country fields and the coordinates, each copied straight
 * from its getter under a snake_case key. Gson calls serialize for Address values once this class
 * is registered as their serializer.
 */
package core.json;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import core.beerpass.net.Address;

import java.lang.reflect.Type;

public class AddressSerializer implements JsonSerializer<Address> {

    @Override
    public JsonElement serialize(Address address, Type type, JsonSerializationContext jsc) {
        JsonObject data = new JsonObject();

        // Values are copied unchanged. A null from any object-typed getter is stored by
        // addProperty as a JSON null member rather than left out.
        JsonObject props = new JsonObject();
        props.addProperty("type", address.getType());
        props.addProperty("zip_code", address.getZipCode());
        props.addProperty("street", address.getStreet());
        props.addProperty("number", address.getNumber());
        props.addProperty("district", address.getDistrict());
        props.addProperty("complement", address.getComplement());

        props.addProperty("id_city", address.getIdCity());
        props.addProperty("city", address.getCity());
        props.addProperty("state", address.getState());
        props.addProperty("federative_unit_abb", address.getFederativeUnitAbb());
        props.addProperty("country", address.getCountry());

        props.addProperty("latitude", address.getLatitude());
        props.addProperty("longitude", address.getLongitude());

        // The envelope's "type" is always the fixed string "address", separate from the address's
        // own type inside properties.
        data.addProperty("type", "address");
        data.addProperty("id", address.getId());
        data.add("properties", props);

        return data;
    }

}
