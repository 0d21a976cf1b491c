/*
 * Gson adapter that matches enum constants by name, ignoring case and surrounding spaces, and
 * writes them back by their exact name().
 */
package com.selvelor.esoftlink.android.utils;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * Gson adapter that reads an enum constant from its name whatever the case the server writes it in
 * (e.g. "house", "HOUSE" or "House" for House). A value that names no constant gives null.
 *
 * @param <E> enum type
 */
public class EnumTypeAdapter<E extends Enum<E>> extends TypeAdapter<E> {

    private final Class<E> enumClass;

    public EnumTypeAdapter(Class<E> enumClass) {
        this.enumClass = enumClass;
    }

    @Override
    public void write(JsonWriter out, E value) throws IOException {
        // A null value is written as JSON null.
        if (value == null) {
            out.nullValue();
        } else {
            out.value(value.name());
        }
    }

    @Override
    public E read(JsonReader in) throws IOException {
        // A JSON null is consumed and read as null.
        if (in.peek() == JsonToken.NULL) {
            in.nextNull();
            return null;
        }
        // Surrounding spaces are dropped, so " house " matches as well.
        String value = in.nextString().trim();
        for (E constant : enumClass.getEnumConstants()) {
            if (constant.name().equalsIgnoreCase(value)) {
                return constant;
            }
        }
        // An unknown name yields null rather than an exception.
        return null;
    }
}
