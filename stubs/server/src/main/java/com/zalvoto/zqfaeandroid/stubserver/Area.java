// Part of the stand-in server for the app (not the real server): a group of handlers for one area.
package com.zalvoto.zqfaeandroid.stubserver;

/**
 * One area of the app (start, login, products, ...): registers its backstage paths and HS channels.
 * Add a class per area and list it in {@link StubServer#AREAS}.
 */
public interface Area {
    void register(Registry registry, State state);
}
