// Part of the stand-in server for the app (not the real server): a file a user uploaded.
package com.zalvoto.zqfaeandroid.stubserver;

/** A qualification file (a picture of an asset proof) uploaded by a user. */
public class Upload {
    public long id;
    public String account = "";
    public String fileTypes = "";        // the kinds of proof chosen, e.g. "0;2"
    public String fileName = "";
    public String contentType = "";
    public byte[] bytes = new byte[0];
    public String uploadTime = "";
}
