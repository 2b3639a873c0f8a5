/*
 * Creates an instance of a JsonModel class through its public no-argument constructor. It then
 * sets each declared field that has a SerializedName and whose key is in the given Gson object.
 * String, Integer, Boolean and Double fields, boxed or primitive, are read through JsonUtils, and
 * List fields through Gson. Any other annotated type present in the JSON aborts with a
 * JsonParseException.
 */
package core.reflection;

import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.SerializedName;

import core.model.JsonModel;

import app.system.JsonUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.util.List;

public class ReflectiveMapper {

    public <T extends JsonModel<T>> T mapTo(Class<T> clazz, JsonObject json) throws JsonParseException {

        T object = null;
        try {
            object = clazz.getConstructor().newInstance();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A failing constructor is only printed where it is caught. The null check here turns that
        // failure into the JsonParseException.
        if (object == null) {
            throw new JsonParseException("Houve um erro ao executar esta ação.");
        }
        final Field[] fields = clazz.getDeclaredFields();
        boolean acc;
        Class<?> type;
        for (Field field : fields) {
            acc = field.canAccess(object);
            if (!acc) {
                field.setAccessible(true);
            }
            final SerializedName sn = field.getAnnotation(SerializedName.class);
            if (sn != null) {
                final String name = sn.value();
                if (json.has(name)) {
                    type = field.getType();
                    try {
                        // Any failure while reading or setting is reported with the JSON key.
                        // Setting null on a primitive field makes Field.set throw
                        // IllegalArgumentException, and that also surfaces here.
                        field.set(object, readField(type, field.getGenericType(), json, name));
                    } catch (Exception e) {
                        e.printStackTrace();
                        throw new JsonParseException("Erro ao salvar o valor de (" + name + ").");
                    }
                    if (!acc) {
                        field.setAccessible(false);
                    }
                }
            }
        }
        return object;
    }

    /**
     * Dispatches on the field's raw class. The generic type is only used for lists.
     */
    private Object readField(Class<?> type, Type genericType, JsonObject json, final String name) throws JsonParseException {
        if (type.equals(String.class)) {
            return JsonUtils.getString(json, name);
        } else if (type.equals(Integer.class) || type.equals(int.class)) {
            return JsonUtils.getIntOrNull(json, name);
        } else if (type.equals(Boolean.class) || type.equals(boolean.class)) {
            return JsonUtils.getBooleanOrNull(json, name);
        } else if (type.equals(Double.class) || type.equals(double.class)) {
            return JsonUtils.getDoubleOrNull(json, name);
        } else {
            if (type.equals(List.class)) {
                // The field's generic type lets Gson build elements of the declared type. For
                // example, a List<Integer> field gets Integer elements.
                return JsonUtils.gson.fromJson(JsonUtils.getJsonArray(json, name), genericType);
            } else {
                throw new JsonParseException("Tipo do campo para (" + name + ") inválido.");
            }
        }
    }
}
