// Part of the stand-in server for the app (not the real server): one incoming request.
package com.zalvoto.zqfaeandroid.stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import java.math.BigDecimal;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * What a handler sees: the path (relative, e.g. "li/getFirstWelcomePage"), the query, the body as
 * lenient JSON, or the params and files of a multipart/form-data or urlencoded body, and the state.
 * {@link #str(String)} and friends look a name up in the JSON body first, then in the params, then in
 * the query.
 */
public final class Request {
    public final String method;
    /** Backstage: the path after CompanyAppBackstage/ (or the standby base); HS: the channel. */
    public final String path;
    /** True when the request came through CompanyAppStandbyBackstage. */
    public final boolean standby;
    public final Map<String, String> headers;
    public final Map<String, String> query;
    public final byte[] body;
    public final String contentType;
    /** Text params of a multipart or urlencoded body. */
    public final Map<String, String> params;
    /** File parts of a multipart body (the app names them "files"). */
    public final List<Multipart.Part> files;
    private final State state;
    private JsonElement json;
    private boolean jsonParsed;

    public Request(String method, String path, boolean standby, Map<String, String> headers,
                   Map<String, String> query, byte[] body, State state) {
        this.method = method;
        this.path = path;
        this.standby = standby;
        this.headers = headers == null ? Map.of() : headers;
        this.query = query == null ? Map.of() : query;
        this.body = body == null ? new byte[0] : body;
        this.state = state;
        String ct = header("Content-Type");
        this.contentType = ct == null ? "" : ct;
        Map<String, String> p = new LinkedHashMap<>();
        List<Multipart.Part> f = List.of();
        String boundary = Multipart.boundary(contentType);
        if (boundary != null) {
            Multipart m = Multipart.parse(this.body, boundary);
            p.putAll(m.params);
            f = m.files;
        } else if (contentType.toLowerCase(Locale.ROOT).startsWith("application/x-www-form-urlencoded")
                && !looksLikeJson(bodyText())) {
            p.putAll(parseQuery(bodyText()));
        }
        this.params = Collections.unmodifiableMap(p);
        this.files = Collections.unmodifiableList(f);
    }

    private static boolean looksLikeJson(String text) {
        String t = text.trim();
        return t.startsWith("{") || t.startsWith("[");
    }

    public State state() {
        return state;
    }

    public String header(String name) {
        for (Map.Entry<String, String> e : headers.entrySet()) {
            if (e.getKey().equalsIgnoreCase(name)) return e.getValue();
        }
        return null;
    }

    public String bodyText() {
        return new String(body, StandardCharsets.UTF_8);
    }

    public boolean isMultipart() {
        return Multipart.boundary(contentType) != null;
    }

    /** The body parsed as lenient JSON (JsonNull if empty or not JSON, e.g. a multipart body). */
    public JsonElement jsonBody() {
        if (!jsonParsed) {
            jsonParsed = true;
            if (isMultipart() || !params.isEmpty()) {
                json = com.google.gson.JsonNull.INSTANCE;
            } else {
                try {
                    json = Json.parse(bodyText());
                } catch (JsonParseException e) {
                    throw new Fail(1, "请求数据格式错误");
                }
            }
        }
        return json;
    }

    /** The body as a JSON object; an empty body gives {}; any other JSON is an error answer. */
    public JsonObject json() {
        JsonElement e = jsonBody();
        if (e == null || e.isJsonNull()) return new JsonObject();
        if (!e.isJsonObject()) throw new Fail(1, "请求数据格式错误");
        return e.getAsJsonObject();
    }

    /** A value by name (JSON body, then params, then query), or null when absent. */
    public String str(String name) {
        JsonElement e = jsonBody();
        if (e != null && e.isJsonObject() && e.getAsJsonObject().has(name)) {
            JsonElement v = e.getAsJsonObject().get(name);
            if (v.isJsonNull()) return null;
            return v.isJsonPrimitive() ? v.getAsString() : v.toString();
        }
        if (params.containsKey(name)) return params.get(name);
        return query.get(name);
    }

    public String str(String name, String fallback) {
        String v = str(name);
        return v == null ? fallback : v;
    }

    /** A value that must be present and not blank, else an error answer naming it. */
    public String need(String name) {
        String v = str(name);
        if (v == null || v.isBlank()) throw new Fail(1, "缺少参数 " + name);
        return v.trim();
    }

    public int intValue(String name, int fallback) {
        String v = str(name);
        if (v == null || v.isBlank()) return fallback;
        try {
            return new BigDecimal(v.trim()).intValue();
        } catch (NumberFormatException e) {
            throw new Fail(1, "参数格式错误 " + name);
        }
    }

    public long longValue(String name, long fallback) {
        String v = str(name);
        if (v == null || v.isBlank()) return fallback;
        try {
            return new BigDecimal(v.trim()).longValue();
        } catch (NumberFormatException e) {
            throw new Fail(1, "参数格式错误 " + name);
        }
    }

    /** A decimal amount; null when absent. */
    public BigDecimal decimal(String name) {
        String v = str(name);
        if (v == null || v.isBlank()) return null;
        try {
            return new BigDecimal(v.trim());
        } catch (NumberFormatException e) {
            throw new Fail(1, "参数格式错误 " + name);
        }
    }

    /** The first file part with this name, or null. */
    public Multipart.Part file(String name) {
        for (Multipart.Part p : files) if (p.name.equals(name)) return p;
        return null;
    }

    public static Map<String, String> parseQuery(String raw) {
        Map<String, String> out = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return out;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            out.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return out;
    }

    @Override
    public String toString() {
        return method + " " + path + (standby ? " (standby)" : "");
    }
}
