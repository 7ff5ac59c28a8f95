// Part of the stand-in server for the app (not the real server): an appointment for an offline product or transfer.
package com.zalvoto.zqfaeandroid.stubserver;

import java.math.BigDecimal;

/** A user's appointment (预约) to buy an offline product, or an offline transfer (transferId set). */
public class Appointment {
    public long id;
    public String account = "";
    public long productId;
    public long transferId = 0;          // set for an appointment of a transfer
    public BigDecimal amount = BigDecimal.ZERO;   // appointed amount, or the transfer price
    public String name = "";
    public String phone = "";
    public String createTime = "";
    public String status = "appointed";  // "appointed", "done", "cancelled"
}
