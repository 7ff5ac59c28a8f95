// Part of the stand-in server for the app (not the real server): a login session (token).
package com.zalvoto.zqfaeandroid.stubserver;

/** A token handed out at login. */
public class Session {
    public String token = "";
    public String account = "";
    public long createdAt;
}
