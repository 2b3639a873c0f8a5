/*
 * Turns one JSON element with an id and a properties object into an Address. The properties are
 * mapped reflectively first. A few keys whose names differ from the Address fields are then copied
 * in explicitly, and the element-level id is applied last.
 */
package core.deserializers;

import app.system.FormatUtils;
import app.system.JsonUtils;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import core.beerpass.net.Address;
import core.reflection.ReflectiveMapper;

import java.lang.reflect.Type;

public class AddressDeserializer implements JsonDeserializer {

    public Address parseAddress(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        JsonObject data = json.getAsJsonObject();
        JsonObject properties = data.getAsJsonObject("properties");

        Address address = new ReflectiveMapper().mapTo(Address.class, properties);
        String zipCode = JsonUtils.getString(properties, "postal_code");
        if (!FormatUtils.isEmptyText(zipCode)) {
            // Only a non-empty postal_code replaces the zip code, and the value stored is the
            // output of FormatUtils.digitsOnly rather than the raw text.
            address.setZipCode(FormatUtils.digitsOnly(zipCode));
        }

        // Vem com um nome diferente
        String district = JsonUtils.getString(properties, "neighborhood");
        if (!FormatUtils.isEmptyText(district)) {
            address.setDistrict(district);
        }

        // Vem com um nome diferente
        String state = JsonUtils.getString(properties, "uf");
        if (!FormatUtils.isEmptyText(state)) {
            // A non-empty uf also clears the country, whatever the reflective mapping had put
            // there.
            address.setState(state);
            address.setCountry(null);
        }

        // Set after mapping, so the element's id replaces any value the mapper left in this field.
        address.setId(JsonUtils.getString(data, "id"));

        return address;
    }

    @Override
    public Object deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        return parseAddress(json, typeOfT, context);
    }

}
