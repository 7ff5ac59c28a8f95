// Part of the stand-in server for the app (not the real server): a product on sale.
package com.zalvoto.zqfaeandroid.stubserver;

import java.math.BigDecimal;

/** A product. Amounts are in yuan; rate is the yearly rate in percent. */
public class Product {
    public long id;
    public String code = "";
    public String name = "";
    public String type = "online";       // "online" or "offline"
    public String status = "onsale";     // "onsale", "soldout", "ended"
    public BigDecimal rate = BigDecimal.ZERO;
    public int periodDays = 0;
    public BigDecimal startAmount = BigDecimal.ZERO;   // minimum per purchase
    public BigDecimal stepAmount = BigDecimal.ZERO;    // increment above the start amount, 0 = any
    public BigDecimal limitAmount = BigDecimal.ZERO;   // maximum per user, 0 = none
    public BigDecimal totalAmount = BigDecimal.ZERO;
    public BigDecimal remainingAmount = BigDecimal.ZERO;
    public String riskLevel = "";
    public String beginDate = "";        // yyyy-MM-dd
    public String endDate = "";
    public String description = "";
    public boolean transferable = false; // holdings may be put up for transfer
    public String tagF = "";             // special product (专属产品): user tags "f", "s" or accounts "t"
    public String tagS = "";             // it is offered to, comma lists; all "" = for everyone
    public String tagT = "";
    public BigDecimal addingRate = BigDecimal.ZERO;   // part of rate added on top (加息), shown as "+x%"
    public boolean fresh = false;        // for users without holdings (新手)
    public String payMethod = "到期还本付息";
    public int periods = 1;              // pay-back periods of equal length, income paid at each end
    public int payBackDays = ProductArea.PAY_BACK_DAYS;   // days after a period's end until its money is back
    /** Float rates: from min (inclusive) to max (exclusive) of a purchase the yearly rate is rate. */
    public java.util.List<Gradient> gradients = new java.util.ArrayList<>();

    public static class Gradient {
        public BigDecimal min = BigDecimal.ZERO;
        public BigDecimal max = BigDecimal.ZERO;
        public BigDecimal rate = BigDecimal.ZERO;
    }

    /** The yearly rate of a purchase of amount: its float rate, or the product's rate. */
    public BigDecimal rateFor(BigDecimal amount) {
        for (Gradient g : gradients) if (amount.compareTo(g.min) >= 0 && amount.compareTo(g.max) < 0) return g.rate;
        return rate;
    }

    public boolean online() {
        return "online".equals(type);
    }
}
