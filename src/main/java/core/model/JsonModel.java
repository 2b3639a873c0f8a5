/*
 * Gives model classes default JSON behaviour. Several hooks return null, true or throw until a
 * class overrides them. The conversions use the shared Gson instances in JsonUtils or FormatUtils,
 * and parsing always targets the runtime class. copy builds a new instance by serializing and
 * parsing again. fillFrom merges an org.json object into the SerializedName fields by reflection
 * and reports what was left over. validate runs the annotation validator and then the isValid
 * hook.
 */
package core.model;

import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;

import core.annotations.FieldFlag;

import exceptions.ApiException;
import exceptions.NotImplementedException;
import exceptions.InvalidContentException;
import exceptions.ValidationException2;

import app.system.FormatUtils;
import app.system.JsonUtils;
import app.validation.ModelValidator;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public interface JsonModel<T> {

    default T getOriginal() {
        return null;
    }

    default boolean isValid() {
        return true;
    }

    /**
     * Throws NotImplementedException for any class that does not override it.
     */
    default T requireInstance() throws ApiException {
        throw new NotImplementedException();
    }

    /**
     * Unlike toJsonString, this uses the Gson instance that writes null members. copy depends on
     * that.
     */
    default String toJson4() {
        return JsonUtils.gsonSerializeNulls.toJson(this);
    }

    default String toJsonString() {
        return JsonUtils.gson.toJson(this);
    }

    default String toJson() {
        return FormatUtils.toJsonDefault(this, true);
    }

    default String toJson(boolean nullValues) {
        return FormatUtils.toJsonDefault(this, nullValues);
    }

    default String toJsonFormatted(boolean nullValues) {
        return toJson(nullValues);
    }

    default String toPrettyJson() {
        return null;
    }

    default JsonElement toJsonElement() {
        return null;
    }

    /**
     * Two models count as equal when their toJsonString output matches exactly, so the result
     * follows that Gson's field order and null handling.
     */
    default boolean equalsJson(JsonModel<T> other) {
        if (other == null) {
            return false;
        }
        return this.toJsonString().equals(other.toJsonString());
    }

    /**
     * The target type is getClass(), so the result is an instance of the implementing class.
     */
    default T fromJson2(String json) {
        return JsonUtils.gson.fromJson(json, (Type) getClass());
    }

    default T fromJson(String json) {
        return fromJson2(json);
    }

    /**
     * The map is written to a JSON string and then parsed into the runtime class.
     */
    default T fromMap(HashMap map) {
        return JsonUtils.gson.fromJson(JsonUtils.gson.toJson(map), (Type) getClass());
    }

    /**
     * Serializes with nulls and parses back into a new instance, so the copy shares no object the
     * Gson mapping covers.
     */
    default T copy() {
        return fromJson2(toJson4());
    }

    /**
     * Any parse failure is printed and replaced by a bare InvalidContentException, so the cause is
     * not attached.
     */
    default T parseOrThrow(String json) throws InvalidContentException {
        try {
            return fromJson2(json);
        } catch (Exception e) {
            e.printStackTrace();
            throw new InvalidContentException();
        }
    }

    default T lookup(String repository) {
        return null;
    }

    default JSONObject toJsonObject() {
        return null;
    }

    default String getLabel() {
        return null;
    }

    default String getKey() {
        return null;
    }

    /**
     * getDeclaredFields returns only the runtime class's own fields, so fields inherited from a
     * superclass are never filled.
     */
    default Field[] getFields() {
        return getClass().getDeclaredFields();
    }

    /**
     * For each annotated field whose key is in obj, a value is read according to the field's type.
     * If it equals the current value, the key is removed from obj; otherwise the field is set. obj
     * is therefore mutated. The method returns true when keys remain: changed fields, flagged
     * fields or unknown keys. For example, with {"name":"A","x":1} and name already "A", only x
     * remains, so the result is true.
     */
    default boolean fillFrom(JSONObject obj) throws Exception {
        for (Field field : getFields()) {
            boolean accessible = field.canAccess(this);

            // Ignora campos "flagados"
            FieldFlag flag = field.getAnnotation(FieldFlag.class);
            // A flagged field is skipped without removing its key, so a flagged key in obj always
            // makes the result true.
            if (flag != null && flag.enabled()) {
                continue;
            }

            SerializedName annotation = field.getAnnotation(SerializedName.class);
            if (annotation != null) {
                final String k = annotation.value();
                if (obj.has(k)) {
                    if (!accessible) {
                        field.setAccessible(true);
                    }
                    final Class<?> type = field.getType();
                    Object v = null;
                    if (type != null) {
                        if (type.equals(String.class)) {
                            v = JsonUtils.getJSONString(obj, k);
                        } else if (type.equals(Integer.class) || type.equals(int.class)) {
                            v = JsonUtils.getJSONInt(obj, k);
                        } else if (type.equals(Boolean.class) || type.equals(boolean.class)) {
                            v = JsonUtils.getJSONBoolean(obj, k);
                        } else if (type.equals(Double.class) || type.equals(double.class)) {
                            v = JsonUtils.getJSONDouble(obj, k);
                        } else if (type.equals(List.class)) {
                            Type[] pt = ((ParameterizedType) field.getGenericType()).getActualTypeArguments();
                            // Lists of plain values copy the raw org.json array items as they are.
                            if (pt.length == 0 || Arrays.asList(String.class, Integer.class, int.class, Double.class, double.class, Object.class).contains(pt[0])) {
                                final List<Object> l = new ArrayList<>();
                                for (Object o : obj.getJSONArray(k)) {
                                    l.add(o);
                                }
                                v = l;
                            } else {
                                // For model lists, each item is parsed into a new instance of the
                                // element class, which needs a public no-argument constructor. If
                                // an existing element has the same non-empty key, that element is
                                // updated in place and reused instead. The result follows the JSON
                                // order, and existing elements whose keys do not appear are
                                // dropped.
                                final List l = (List) field.get(this); // Lista atual
                                final List l2 = new ArrayList(); // Lista resultante
                                for (Object o : obj.getJSONArray(k)) {
                                    final JsonModel jm2 = (JsonModel) ((Class) pt[0])
                                            .getConstructor()
                                            .newInstance();
                                    JsonModel jm = (JsonModel) jm2.fromJson2(o.toString());
                                    // Procura na lista atual e atualiza¹ o elemento com a mesma chave em vez de criar um novo
                                    if (l != null && jm.getKey() != null && !jm.getKey().isEmpty()) {
                                        for (Object r : l) {
                                            JsonModel currentModel = ((JsonModel) r);
                                            if (jm.getKey().equals(currentModel.getKey())) {
                                                currentModel.fillFrom(new JSONObject(o.toString())); // Atualiza¹ é feito aqui
                                                jm = currentModel;
                                                break;
                                            }
                                        }
                                    }
                                    l2.add(jm);
                                }
                                v = l2;
                            }
                        } else {
                            // Any other field type is treated as a JsonModel with a public
                            // no-argument constructor, and it is parsed from the value's JSON
                            // text.
                            v = ((JsonModel) type
                                    .getConstructor()
                                    .newInstance())
                                    .fromJson2(obj.get(k).toString());
                        }
                    }
                    final Object r = field.get(this);
                    // The values count as unchanged when equals holds in either direction or both
                    // are null. Only then is the key removed.
                    if ((r != null && r.equals(v)) || (v != null && v.equals(r)) || r == v) {
                        obj.remove(k);
                        if (!accessible) {
                            field.setAccessible(false);
                        }
                    } else {
                        field.set(this, v);
                        if (!accessible) {
                            field.setAccessible(false);
                        }
                    }
                }
            }
        }
        return obj.length() > 0;
    }

    /**
     * An exception inside the validator becomes a ValidationException2 with no errors. A false
     * result carries the validator's errors. isValid is checked only after the annotations pass.
     */
    default void validate() throws ValidationException2 {
        final ModelValidator validator = new ModelValidator();
        boolean r;
        try {
            r = validator.validate(this);
        } catch (Exception e) {
            e.printStackTrace();
            throw new ValidationException2();
        }
        if (!r) {
            throw new ValidationException2(validator.getErrors());
        }
        if (!isValid()) {
            throw new ValidationException2();
        }
    }
}
