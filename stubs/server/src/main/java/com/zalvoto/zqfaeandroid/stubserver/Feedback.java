// Part of the stand-in server for the app (not the real server): a user's feedback.
package com.zalvoto.zqfaeandroid.stubserver;

/** A text a user sent from the feedback page. */
public class Feedback {
    public long id;
    public String account = "";
    public String phone = "";
    public String name = "";
    public String feedback = "";
    public String createTime = "";
}
