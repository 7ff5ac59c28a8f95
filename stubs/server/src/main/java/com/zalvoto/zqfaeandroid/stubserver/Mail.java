// Part of the stand-in server for the app (not the real server): an in-app mail (inmail).
package com.zalvoto.zqfaeandroid.stubserver;

/** An in-app mail to one account. */
public class Mail {
    public long id;
    public String account = "";
    public int type = 1;
    public String title = "";
    public String content = "";
    public String createTime = "";
    public boolean read = false;
}
