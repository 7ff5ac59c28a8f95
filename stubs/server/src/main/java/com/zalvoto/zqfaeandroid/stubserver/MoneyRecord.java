// Part of the stand-in server for the app (not the real server): a movement of money in or out of a fund account.
package com.zalvoto.zqfaeandroid.stubserver;

import java.math.BigDecimal;

/** Money that came in (充值) or went out (提现) of a user's fund account through the bank. */
public class MoneyRecord {
    public long id;
    public String account = "";
    public String type = "";             // "充值", "提现"
    public BigDecimal money = BigDecimal.ZERO;
    public String time = "";             // yyyy-MM-dd HH:mm:ss
}
