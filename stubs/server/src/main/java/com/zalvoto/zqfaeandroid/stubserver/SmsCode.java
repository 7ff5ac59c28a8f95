// Part of the stand-in server for the app (not the real server): a verification code it "sent".
package com.zalvoto.zqfaeandroid.stubserver;

/** A verification code sent by SMS (printed on the console instead). */
public class SmsCode {
    public String phone = "";
    public String purpose = "";          // e.g. "regist", "login", "forgetLoginPwd"
    public String code = "";
    public long sentAt;                  // epoch millis
    public boolean used = false;
}
