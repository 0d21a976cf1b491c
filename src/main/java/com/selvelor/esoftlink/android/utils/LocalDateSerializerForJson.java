/*
 * Gson converter that writes DateTime values as full ISO-8601 text and parses them back while
 * keeping the written offset; an empty string reads as null.
 */
package com.selvelor.esoftlink.android.utils;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

import java.lang.reflect.Type;

/**
 * Gson serializer of Joda DateTime values as ISO-8601 text with milliseconds and offset (e.g.
 * "2020-01-31T10:15:30.000+01:00"), read back with the offset kept, so a value stored as JSON
 * comes back unchanged.
 */
public class LocalDateSerializerForJson implements JsonSerializer<DateTime>, JsonDeserializer<DateTime> {

    private static final DateTimeFormatter WRITER = ISODateTimeFormat.dateTime();
    /**
     * withOffsetParsed keeps the text's own offset: "…+01:00" stays at +01:00 instead of being
     * moved to the default zone.
     */
    private static final DateTimeFormatter READER = ISODateTimeFormat.dateTimeParser().withOffsetParsed();

    @Override
    public JsonElement serialize(DateTime src, Type typeOfSrc, JsonSerializationContext context) {
        return new JsonPrimitive(WRITER.print(src));
    }

    @Override
    public DateTime deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
        String text = json.getAsString();
        // An empty JSON string gives a null DateTime rather than a parse error.
        if (text == null || text.isEmpty()) {
            return null;
        }
        try {
            return READER.parseDateTime(text);
        } catch (IllegalArgumentException e) {
            // Malformed text is rethrown as a Gson JsonParseException, so it fails the whole
            // parse.
            throw new JsonParseException(e);
        }
    }
}
