// Part of the stand-in server for the app (not the real server): a signed contract of a holding.
package com.zalvoto.zqfaeandroid.stubserver;

/** A contract of a holding; fileUrl points at a file served from files/. */
public class Contract {
    public long id;
    public String account = "";
    public long productId;
    public long holdingId;
    public String title = "";
    public String fileUrl = "";
    public String signTime = "";
}
