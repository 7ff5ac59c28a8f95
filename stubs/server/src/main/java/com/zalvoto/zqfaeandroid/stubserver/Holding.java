// Part of the stand-in server for the app (not the real server): a user's holding of a product.
package com.zalvoto.zqfaeandroid.stubserver;

import java.math.BigDecimal;

/** What a user bought (or took over by a transfer). */
public class Holding {
    public long id;
    public String account = "";
    public long productId;
    public BigDecimal amount = BigDecimal.ZERO;
    public BigDecimal expectedIncome = BigDecimal.ZERO;
    public String buyTime = "";          // yyyy-MM-dd HH:mm:ss
    public String valueDate = "";        // yyyy-MM-dd
    public String dueDate = "";
    public String status = "holding";    // "holding", "transferring", "transferred", "ended"
    public long fromTransferId = 0;      // set when bought from a transfer
}
