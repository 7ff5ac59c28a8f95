// Part of the stand-in server for the app (not the real server): a signed contract of a holding.
package com.zalvoto.zqfaeandroid.stubserver;

/** A contract of a holding; fileUrl points at a file served from files/. Its id is the contractNo the app passes on. */
public class Contract {
    public long id;
    /** "confirmLetter" (made by a purchase) or "axContract" (a 安心签 contract to sign). */
    public String kind = "confirmLetter";
    public String account = "";
    public long productId;
    public long holdingId;
    public String title = "";
    public String fileUrl = "";
    public String signTime = "";
}
