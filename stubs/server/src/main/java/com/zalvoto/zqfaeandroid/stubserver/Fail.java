// Part of the stand-in server for the app (not the real server): an error answer thrown by handlers.
package com.zalvoto.zqfaeandroid.stubserver;

/**
 * Thrown by a handler to answer an error. On the backstage paths it becomes
 * {"code":CODE,"msg":MSG,"data":[]} (CODE must not be 0); on the HS path it becomes
 * {"code":"CODE","result":MSG}.
 */
public class Fail extends RuntimeException {
    private final String code;

    /** Backstage error: any code other than 0. */
    public Fail(int code, String msg) {
        this(String.valueOf(code), msg);
    }

    /** HS error: any code other than "0000"/"00000000". */
    public Fail(String code, String msg) {
        super(msg);
        this.code = code;
    }

    public String code() {
        return code;
    }

    /** The code as a backstage int; a non-numeric code becomes 1. */
    public int intCode() {
        try {
            int c = Integer.parseInt(code);
            return c == 0 ? 1 : c;
        } catch (NumberFormatException e) {
            return 1;
        }
    }
}
