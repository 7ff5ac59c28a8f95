// Part of the stand-in server for the app (not the real server): a page shown on a discover tab.
package com.zalvoto.zqfaeandroid.stubserver;

/**
 * A link page of the logged-in discover tabs: a welcome-page-like link (active when enabled and
 * today is within beginDate..endDate) placed in one section of one screen.
 */
public class DiscoverPage extends WelcomePage {
    public String screen = "activity";   // "activity" or "information"
    public int section = 0;              // the section's "type": 0 banner, 1 and 2 lists
    public String sectionName = "";      // title of the section
    public String createDate = "";       // yyyy-MM-dd
}
