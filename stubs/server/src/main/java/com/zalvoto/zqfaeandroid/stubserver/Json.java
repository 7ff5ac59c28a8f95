// Part of the stand-in server for the app (not the real server): lenient JSON helpers.
package com.zalvoto.zqfaeandroid.stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;
import java.io.StringReader;

/** Gson instance and lenient parsing (the app sends JSON with single quotes). */
public final class Json {
    public static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private Json() {}

    /** Parses text leniently: single quotes, unquoted names and the like are accepted. */
    public static JsonElement parse(String text) {
        if (text == null || text.isBlank()) return JsonNull.INSTANCE;
        JsonReader reader = new JsonReader(new StringReader(text.trim()));
        reader.setLenient(true);
        return JsonParser.parseReader(reader);
    }

    public static JsonElement tree(Object o) {
        if (o == null) return JsonNull.INSTANCE;
        if (o instanceof JsonElement) return (JsonElement) o;
        return GSON.toJsonTree(o);
    }

    /** A JSON object from alternating names and values: obj("a", 1, "b", "x"). */
    public static JsonObject obj(Object... namesAndValues) {
        JsonObject o = new JsonObject();
        for (int i = 0; i + 1 < namesAndValues.length; i += 2) {
            o.add(String.valueOf(namesAndValues[i]), tree(namesAndValues[i + 1]));
        }
        return o;
    }

    public static JsonArray array(Object... items) {
        JsonArray a = new JsonArray();
        for (Object item : items) a.add(tree(item));
        return a;
    }

    public static String text(JsonElement e) {
        return GSON.toJson(e);
    }
}
