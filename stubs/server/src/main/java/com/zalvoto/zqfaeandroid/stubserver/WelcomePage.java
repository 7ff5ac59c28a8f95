// Part of the stand-in server for the app (not the real server): a welcome (splash) page.
package com.zalvoto.zqfaeandroid.stubserver;

/** A welcome page; active when enabled and today is within beginDate..endDate ("" = open). */
public class WelcomePage {
    public long id;
    public boolean enabled = true;
    public String beginDate = "";        // yyyy-MM-dd
    public String endDate = "";
    public int type = 0;
    public String typeInfo = "";
    public String showAsType = "";
    public boolean needUserInfo = false;
    public String imageUrl = "";
    public String linkUrl = "";
    public String linkTitle = "";
    public String linkSubTitle = "";
    public String description = "";
    public String subDescription = "";
    public boolean canInsidePage = false;
    public boolean canShare = false;
    public String thumbImageUrl = "";
}
