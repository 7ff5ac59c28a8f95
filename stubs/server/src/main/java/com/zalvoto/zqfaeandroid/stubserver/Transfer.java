// Part of the stand-in server for the app (not the real server): a holding put up for transfer.
package com.zalvoto.zqfaeandroid.stubserver;

import java.math.BigDecimal;

/** A transfer of a holding from seller to buyer. */
public class Transfer {
    public long id;
    public long holdingId;
    public long productId;
    public String seller = "";           // account
    public String buyer = "";            // account, "" while open
    public BigDecimal amount = BigDecimal.ZERO;   // principal transferred
    public BigDecimal price = BigDecimal.ZERO;    // what the buyer pays
    public String status = "transferring";       // "transferring", "transferred", "cancelled"
    public String createTime = "";
    public String dealTime = "";
    public BigDecimal charge = BigDecimal.ZERO;   // service charge the seller pays when it deals
    public String priceType = "assignPrice";   // the seller set the price ("assignPrice") or the rate ("assignRate")
    public boolean delegate = false;     // 委托转让: offered only to users with the seller's tag f
}
