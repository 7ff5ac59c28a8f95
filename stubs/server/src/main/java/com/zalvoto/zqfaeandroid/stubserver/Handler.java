// Part of the stand-in server for the app (not the real server): one request handler.
package com.zalvoto.zqfaeandroid.stubserver;

/**
 * Answers one path (backstage) or one channel (HS).
 *
 * <p>Backstage: the return value becomes "data" of {"code":0,"msg":"成功","data":[...]}: null gives
 * [], a JsonArray or a Collection is used as the array, a {@link Reply} is sent as is, anything
 * else (JsonObject, model object, Map) becomes a one-element array. Throw {@link Fail} to answer an
 * error code and message.
 *
 * <p>HS: the return value (JsonObject, model object or Map, or null) is the flat answer object;
 * "code" "0000" and "result" "成功" are added if missing. Throw {@link Fail} for an error code.
 */
@FunctionalInterface
public interface Handler {
    Object handle(Request req) throws Exception;
}
