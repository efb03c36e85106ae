/*
 * Builds a Gson instance that reads and writes Joda LocalTime values and that writes null fields
 * out instead of dropping them.
 */
package ixmelor.com.common;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

import org.joda.time.LocalTime;

public class CustomGsonConverter {

    public static Gson create() {
        // Adapters registered for one type are combined for that type, so LocalTime gets this
        // deserializer and the serializer below.
        return new GsonBuilder()
                .registerTypeAdapter(LocalTime.class, new JsonDeserializer<LocalTime>() {
                    @Override
                    public LocalTime deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
                        // An empty string becomes null. A string such as "14:30" is parsed to
                        // 14:30 through LocalTime.parse.
                        return json != null && !json.getAsString().isEmpty() ? LocalTime.parse(json.getAsString()) : null;
                    }
                })
                .registerTypeAdapter(LocalTime.class, new JsonSerializer<LocalTime>() {
                    @Override
                    public JsonElement serialize(LocalTime src, Type typeOfSrc, JsonSerializationContext context) {
                        // Writes hours and minutes only, so 14:30:45 is sent as "14:30" and its
                        // seconds are lost.
                        return src != null ? new JsonPrimitive(src.toString("HH:mm")) : null;
                    }
                }).serializeNulls().create();
    }
}
