// Part of the stand-in server for the app (not the real server): a full backstage answer.
package com.zalvoto.zqfaeandroid.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.Collection;

/** A backstage answer {"code":..,"msg":..,"data":[..]}; data is always an array. */
public final class Reply {
    public final int code;
    public final String msg;
    public final JsonArray data;

    public Reply(int code, String msg, JsonArray data) {
        this.code = code;
        this.msg = msg == null ? "" : msg;
        this.data = data == null ? new JsonArray() : data;
    }

    public static Reply ok(Object data) {
        return new Reply(0, "成功", toArray(data));
    }

    /** Success with a message other than the default. */
    public static Reply ok(String msg, Object data) {
        return new Reply(0, msg, toArray(data));
    }

    public static Reply error(int code, String msg) {
        return new Reply(code, msg, new JsonArray());
    }

    /** What a handler's return value becomes (see {@link Handler}). */
    public static Reply of(Object result) {
        return result instanceof Reply ? (Reply) result : ok(result);
    }

    public static JsonArray toArray(Object data) {
        if (data == null) return new JsonArray();
        if (data instanceof JsonArray) return (JsonArray) data;
        if (data instanceof Collection || data.getClass().isArray()) {
            JsonElement e = Json.tree(data);
            if (e.isJsonArray()) return e.getAsJsonArray();
        }
        JsonArray a = new JsonArray();
        a.add(Json.tree(data));
        return a;
    }

    public JsonObject toJson() {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        o.addProperty("msg", msg);
        o.add("data", data);
        return o;
    }
}
