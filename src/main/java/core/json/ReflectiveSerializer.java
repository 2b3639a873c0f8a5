/*
 * Builds a JsonObject from any object by reflection. It walks the object's class and each
 * superclass and writes every field that carries a Gson SerializedName, under that name. Two
 * caller-filled annotation lists filter fields: any exclude annotation drops a field, and a
 * non-empty include list requires at least one of its annotations. Values are mapped by runtime
 * type, and JsonModel values and lists of them go recursively through toJson.
 */
package core.json;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import core.annotations.IndexedField;
import core.model.JsonModel;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ReflectiveSerializer {

    /**
     * Both lists are mutable and handed out by their getters, so the caller fills them before
     * calling toJson. An empty include list means no include filter.
     */
    private List<Class<? extends Annotation>> includeAnnotations = new ArrayList<>();
    private List<Class<? extends Annotation>> excludeAnnotations = new ArrayList<>();

    public List<Class<? extends Annotation>> getIncludeAnnotations() {
        return includeAnnotations;
    }

    public List<Class<? extends Annotation>> getExcludeAnnotations() {
        return excludeAnnotations;
    }

    public JsonElement toJson(Object instance) {
        var json = new JsonObject();
        var fields = new ArrayList<Field>();
        var clazz = instance.getClass();
        // Collects declared fields from the concrete class up to Object, so private superclass
        // fields are included. A subclass's fields come before its superclass's.
        do {
            fields.addAll(Arrays.asList(clazz.getDeclaredFields()));
            clazz = clazz.getSuperclass();
        } while (clazz != null);

        for (var field : fields) {
            // A field without SerializedName is never written, whatever the filters hold.
            var json_name = field.getAnnotation(SerializedName.class);
            if (json_name == null) {
                continue;
            }
            boolean skip = false;
            // Exclusion is checked first, so a field carrying both an include and an exclude
            // annotation is skipped.
            for (var annotation : excludeAnnotations) {
                if (field.getAnnotation(annotation) != null) {
                    skip = true;
                    break;
                }
            }
            if (skip) {
                continue;
            }
            boolean present = false;
            for (var annotation : includeAnnotations) {
                if (field.getAnnotation(annotation) != null) {
                    present = true;
                    break;
                }
            }
            // For example, with include = [A], a field with only SerializedName is skipped; with
            // include = [], it is written.
            if (!present && !includeAnnotations.isEmpty()) {
                continue;
            }
            // The current accessibility is kept so it can be restored after the field is read.
            var accessible = field.canAccess(instance);
            field.setAccessible(true);
            var key = json_name.value();
            try {
                var value = field.get(instance);
                if (value == null) {
                    // Only IndexedField fields produce an explicit JSON null; other null fields
                    // are left out of the object.
                    if (field.getAnnotation(IndexedField.class) != null) {
                        json.addProperty(key, (String) null);
                    } // else ... o valor é nulo e o campo não é indexado
                } else if (value instanceof String) {
                    json.addProperty(key, value.toString());
                } else if (value instanceof Number) {
                    json.addProperty(key, (Number) value);
                } else if (value instanceof Boolean) {
                    json.addProperty(key, (Boolean) value);
                } else if (value instanceof Character) {
                    json.addProperty(key, (Character) value);
                } else if (value instanceof JsonModel) {
                    json.add(key, toJson(value));
                } else if (value instanceof List) {
                    var array = new JsonArray();
                    @SuppressWarnings("unchecked") var data = ((List<?>) value);
                    if (!data.isEmpty()) {
                        var head = data.get(0);
                        if (head instanceof JsonModel) {
                            for (var values : data) {
                                array.add(toJson(values));
                            }
                        } else if (head instanceof String) {
                            for (var values : data) {
                                array.add(values.toString());
                            }
                        } else if (head instanceof Number) {
                            @SuppressWarnings("unchecked") var values = (List<Number>) data;
                            for (var item : values) {
                                array.add(item);
                            }
                        } else if (head instanceof Character) {
                            @SuppressWarnings("unchecked") var values = (List<Character>) data;
                            for (var item : values) {
                                array.add(item);
                            }
                        } else if (head instanceof Boolean) {
                            @SuppressWarnings("unchecked") var values = (List<Boolean>) data;
                            for (var item : values) {
                                array.add(item);
                            }
                        }
                    }
                    json.add(key, array);
                } else if (value instanceof String[]) {
                    var array = new JsonArray();
                    for (var values : ((String[]) value)) {
                        array.add((String) values);
                    }
                    json.add(key, array);
                } else if (value instanceof Number[]) {
                    var array = new JsonArray();
                    for (var values : ((Number[]) value)) {
                        array.add((Number) values);
                    }
                    json.add(key, array);
                } else if (value instanceof JsonElement) {
                    json.add(key, (JsonElement) value);
                } // else ... tipo de dado desconhecido
            } catch (Exception ex) {
                // A read failure is printed and the loop carries on, so the remaining fields are
                // still written.
                ex.printStackTrace();
            }
            // This runs after both the normal path and the caught path, so accessibility is
            // restored either way.
            field.setAccessible(accessible);
        }

        return json;
    }

}
