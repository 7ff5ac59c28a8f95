// Part of the stand-in server for the app (not the real server): the logged-out main screen area.
package com.zalvoto.zqfaeandroid.stubserver;

import com.google.gson.JsonObject;

/** Area "main": the version check the main screens and the about page make. */
public final class MainArea implements Area {
    @Override
    public void register(Registry registry, State state) {
        registry.post("cr/checkUpdate", req -> checkUpdate(req.state(), req.intValue("versionCode", 0), "1".equals(req.str("toNewest", "0"))));
    }

    /**
     * hasNewVersion is 1 when the newest release is above the app's versionCode; newVersionInfo
     * describes that release when it is newer, or always with toNewest.
     */
    static JsonObject checkUpdate(State state, int versionCode, boolean toNewest) {
        AppVersion latest = state.latestVersion();
        boolean newer = latest != null && latest.versionCode > versionCode;
        JsonObject o = new JsonObject();
        o.addProperty("hasNewVersion", newer ? 1 : 0);
        if (latest != null && (newer || toNewest)) {
            JsonObject info = new JsonObject();
            info.addProperty("versionCode", latest.versionCode);
            info.addProperty("versionName", latest.versionName);
            info.addProperty("updateDetail", latest.description);
            info.addProperty("releaseType", latest.force ? 1 : 0);
            info.addProperty("releaseDate", latest.releaseDate);
            info.addProperty("downloadUrl", latest.url);
            o.add("newVersionInfo", info);
        }
        return o;
    }
}
