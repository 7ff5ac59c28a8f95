// Part of the stand-in server for the app (not the real server): path -> handler tables.
package com.zalvoto.zqfaeandroid.stubserver;

import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Two tables: backstage paths (served under both CompanyAppBackstage/ and
 * CompanyAppStandbyBackstage/) and HS channels (the "channel" or "funcNo" query parameter of
 * jresplus_middleserver/loginControler/login.do). A later registration replaces an earlier one.
 */
public final class Registry {
    private final Map<String, Handler> backstage = new ConcurrentHashMap<>();
    private final Map<String, Handler> hs = new ConcurrentHashMap<>();

    /** Registers a backstage path such as "li/getFirstWelcomePage" (no leading slash). */
    public Registry post(String path, Handler handler) {
        backstage.put(strip(path), handler);
        return this;
    }

    /** Registers an HS channel such as "LoginByAccountRequest". */
    public Registry hs(String channel, Handler handler) {
        hs.put(channel, handler);
        return this;
    }

    public Handler backstage(String path) {
        return backstage.get(strip(path));
    }

    public Handler hsHandler(String channel) {
        return channel == null ? null : hs.get(channel);
    }

    public Set<String> paths() {
        return new TreeSet<>(backstage.keySet());
    }

    public Set<String> channels() {
        return new TreeSet<>(hs.keySet());
    }

    private static String strip(String path) {
        String p = path;
        while (p.startsWith("/")) p = p.substring(1);
        return p;
    }
}
