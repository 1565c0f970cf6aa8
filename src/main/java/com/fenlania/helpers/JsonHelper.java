/*
 * Turns an object into a JSONObject by reflection. toJson walks the runtime class and each
 * superclass, reads every field that carries JsonKey, and writes its value under the annotation's
 * name. toValue converts each value and calls back into toJson for nested objects. No state is
 * kept between calls.
 */
package com.fenlania.helpers;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Writes the fields marked with {@link JsonKey}, in the class and its superclasses, as JSON.
 * Null fields are left out.
 */
public class JsonHelper {

    public JSONObject toJson(Object object) throws JSONException, IllegalAccessException {
        JSONObject json = new JSONObject();
        // Subclass fields are visited first, so if a superclass uses the same key, its later put
        // replaces the subclass's value.
        for (Class<?> type = object.getClass(); type != null; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                JsonKey key = field.getAnnotation(JsonKey.class);
                if (key == null) {
                    continue;
                }
                // This is needed to read private fields, and only annotated fields are opened.
                field.setAccessible(true);
                Object value = field.get(object);
                if (value != null) {
                    json.put(key.value(), toValue(value));
                }
            }
        }
        return json;
    }

    private Object toValue(Object value) throws JSONException, IllegalAccessException {
        if (value instanceof String || value instanceof Number || value instanceof Boolean) {
            return value;
        }
        if (value instanceof Map) {
            // A Map is handed to the JSONObject constructor, which converts the entries itself.
            return new JSONObject((Map<?, ?>) value);
        }
        if (value instanceof List) {
            JSONArray array = new JSONArray();
            for (Object item : (List<?>) value) {
                // Null items become JSONObject.NULL, so list positions are kept.
                array.put(item == null ? JSONObject.NULL : toValue(item));
            }
            return array;
        }
        // Anything else, such as a Set or a nested model, is written through toJson, so only its
        // JsonKey fields appear; with none it gives an empty object.
        return toJson(value);
    }
}
