// Part of the stand-in server for the app (not the real server): an in-app mail (inmail).
package com.zalvoto.zqfaeandroid.stubserver;

import com.google.gson.JsonObject;

/** An in-app mail to one account. */
public class Mail {
    public long id;
    public String account = "";
    public int type = 0;                 // the list it is in: 0 system, 1 exclusive, 2 product
    public String title = "";
    public String content = "";
    public String createTime = "";
    public boolean read = false;
    /** The detail page: 0 text, 1 image, 2 button, 3 buy success, 4 start value, 5 redeem, 6 pay back, 7 transfer sold, 8 transfer bought. */
    public int showType = 0;
    public String linkUrl = "";          // "url$label$share" (a button mail: the base64 of a local: link)
    public String linkTitle = "";
    public boolean needUserInfo = false;
    public String imageUrl = "";
    public JsonObject extraData = new JsonObject();   // the product figures the detail pages show
}
