// Part of the stand-in server for the app (not the real server): a released app version.
package com.zalvoto.zqfaeandroid.stubserver;

/** A release of the app; url points at an apk served from files/. */
public class AppVersion {
    public int versionCode;
    public String versionName = "";
    public String url = "";
    public String description = "";
    public boolean force = false;
    public String releaseDate = "";
}
