/*
 * Copies the fields declared directly on the given class that carry a SerializedName annotation
 * into a Gson JsonObject, keyed by the annotation value and read from the given object. Strings,
 * numbers, booleans and characters are written as such, null as a JSON null, and values of any
 * other type are left out. Reflective access is opened for each field and, for annotated fields,
 * restored after reading; a failed read is printed and that field skipped.
 */
package core.reflection2;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import core.model.JsonModel;

import java.lang.reflect.Field;

public class ReflectionJsonUtil {

    public static JsonObject toJsonObject(Class<?> clazz, JsonModel jm) {
        JsonObject json = new JsonObject();
        for (Field f : clazz.getDeclaredFields()) {
            SerializedName sn = f.getAnnotation(SerializedName.class);
            boolean b = f.canAccess(jm);
            f.setAccessible(true);
            if (sn != null) {
                String name = sn.value();
                try {
                    Object value = f.get(jm);
                    if (value instanceof String s) {
                        json.addProperty(name, s.toString());
                    } else if (value instanceof Number n) {
                        json.addProperty(name, n);
                    } else if (value instanceof Boolean bln) {
                        json.addProperty(name, bln);
                    } else if (value instanceof Character c) {
                        json.addProperty(name, c);
                    } else if (value == null) {
                        json.addProperty(name, (String) null);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                f.setAccessible(b);
            }
        }
        return json;
    }
}
