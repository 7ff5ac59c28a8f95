// Part of the stand-in server for the app (not the real server): product details, buying, appointments and transfers for sale.
package com.zalvoto.zqfaeandroid.stubserver;

import static com.zalvoto.zqfaeandroid.stubserver.LoginArea.date;
import static com.zalvoto.zqfaeandroid.stubserver.LoginArea.money;
import static com.zalvoto.zqfaeandroid.stubserver.LoginArea.plain;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Area "products": the product detail pages (online, offline, online and offline transfers), the
 * investment record, buying an online product (HS channel ApplyDelegationRequest) or an online
 * transfer, appointments of offline products and offline transfers, putting a holding up for
 * transfer, the success in-mails and the 安心签 account.
 */
public final class ProductArea implements Area {
    /** Charge of a transfer, on the principal transferred (0.2 %). */
    static final BigDecimal TRANSFER_CHARGE_RATE = new BigDecimal("0.002");
    /** Extra charge of a delegated transfer (委托转让, 0.3 %). */
    static final BigDecimal DELEGATE_CHARGE_RATE = new BigDecimal("0.003");
    /** Days after the due date until the money is back. */
    static final int PAY_BACK_DAYS = 2;
    static final String FILES = "https://ucapp.company.example/company/";

    @Override
    public void register(Registry r, State state) {
        // ---- lists and details ----
        r.post("cr/getOptimalProductList", req -> {
            State s = req.state();
            int pageIndex = Math.max(0, req.intValue("pageIndex", 0));
            int pageSize = req.intValue("pageSize", 20);
            if (pageSize <= 0) pageSize = 20;
            List<Product> list = LoginArea.listed(s, true);
            JsonArray out = new JsonArray();
            for (int i = pageIndex * pageSize; i < list.size() && i < (pageIndex + 1) * pageSize; i++) {
                out.add(LoginArea.productJson(list.get(i)));
            }
            return out;
        });
        r.post("cr/getOnlineProductDetail", req -> {
            State s = req.state();
            Product p = product(s, req.need("productCode"), true);
            LocalDate value = s.today().plusDays(1);
            return detailJson(p, value, value.plusDays(p.periodDays));
        });
        r.post("cr/getOfflineProductDetail", req -> {
            State s = req.state();
            Product p = product(s, req.need("productCode"), false);
            LocalDate value = s.today().plusDays(1);
            return detailJson(p, value, value.plusDays(p.periodDays));
        });
        r.post("cr/getOnlineTransferProductDetail", req -> transferDetail(req.state(), transfer(req.state(), req.need("delegationCode"), true)));
        r.post("cr/getOfflineTransferProductDetail", req -> transferDetail(req.state(), transfer(req.state(), req.need("delegationCode"), false)));
        r.post("cr/getOnlineProductInvestmentRecord", req -> investmentRecords(req));

        // ---- buying ----
        r.hs("ApplyDelegationRequest", req -> {
            State s = req.state();
            User u = byMember(s, req.str("loginAccount"));
            if (u == null) throw new Fail("1001", "用户不存在");
            if (s.userByToken(req.str("token_id")) != u) throw new Fail("2", "登录状态已失效，请重新登录");
            checkPay(u, req.str("payPassword"), "1002");
            Product p = product(s, req.need("productCode"), true);
            BigDecimal amount = req.decimal("delegateAmount");
            if (amount == null) amount = req.decimal("delegateNum");
            Holding h = buy(s, u, p, amount);
            JsonObject o = new JsonObject();
            o.addProperty("delegationCode", String.valueOf(h.id));
            o.addProperty("contractCode", p.code + "-" + h.id);
            o.addProperty("productCode", p.code);
            o.addProperty("delegateAmount", money(h.amount));
            o.addProperty("expectIncome", money(h.expectedIncome));
            o.addProperty("valueDate", h.valueDate);
            o.addProperty("dueDate", h.dueDate);
            o.addProperty("availableAmount", money(u.balance));
            return o;
        });
        r.post("cr/buyOnlineTransferProduct", req -> buyTransfer(req));
        r.post("li/sendBuyOnlineProductSuccessInmail", req -> {
            State s = req.state();
            User u = user(s, req.need("sendToAccount"));
            Product p = product(s, req.need("productCode"), true);
            BigDecimal amount = req.decimal("buyAmount");
            String day = req.str("buyDate", s.today().format(State.DATE));
            Mail m = mail(s, u.account, "购买成功",
                    "您已于" + day + "成功购买" + p.name + " " + money(amount) + " 元，预期年化收益率 " + plain(p.rate) + "%。");
            m.showType = 3;
            m.extraData = Json.obj("productShortName", p.name, "productCode", p.code, "buyAmount", money(amount),
                    "buyDate", s.now(), "attrName", Json.obj("investmentAmount", "投资金额"));
            return Json.obj("inmailId", m.id);
        });
        r.post("li/sendBuyOnlineTransferProductSuccessInmail", req -> {
            State s = req.state();
            User buyer = user(s, req.need("buyerAccount"));
            User seller = user(s, req.need("sellerAccount"));
            Product p = product(s, req.need("productCode"), true);
            String price = money(req.decimal("transferPrice")), amount = money(req.decimal("transferAmount"));
            Mail b = mail(s, buyer.account, "转让产品购买成功", "您已成功购买转让产品" + p.name + "，转让价格 " + price
                    + " 元（本金 " + amount + " 元），剩余期限 " + req.str("lastDeadline", "0") + " 天，预期年化收益率 "
                    + req.str("lastRate", "0") + "%，预期收益 " + money(req.decimal("expectIncome")) + " 元。");
            Mail m = mail(s, seller.account, "转让成功", "您转让的" + p.name + "（本金 " + amount + " 元）已成交，成交价格 " + price + " 元。");
            b.showType = 8;
            b.extraData = Json.obj("productShortName", p.name, "productCode", p.code, "transferPrice", price, "transferAmount", amount,
                    "lastRate", req.str("lastRate", "0"), "lastDeadline", req.intValue("lastDeadline", 0),
                    "expectIncome", money(req.decimal("expectIncome")), "transferSuccessDate", s.today().format(State.DATE),
                    "attrName", Json.obj("investmentAmount", "转让价格", "holdAmount", "持有本金", "expectRateShort", "预期年化收益率",
                            "leftPeriod", "剩余期限", "expectIncome", "预期收益"));
            m.showType = 7;
            m.extraData = Json.obj("productShortName", p.name, "productCode", p.code, "transferPrice", price,
                    "transferSuccessDate", s.today().format(State.DATE), "attrName", Json.obj("transferPrice", "成交价格"));
            return Json.obj("inmailIds", Json.array(b.id, m.id));
        });

        // ---- appointments ----
        r.post("uc/appointmentOfflineProduct", req -> {
            State s = req.state();
            User u = LoginArea.account(s, req);
            checkPay(u, req.str("payPwd"), "1");
            Product p = product(s, req.need("productCode"), false);
            BigDecimal amount = req.decimal("appointmentAmount");
            checkAmount(s, u, p, amount, "预约");
            Appointment a = new Appointment();
            a.id = s.nextId();
            a.account = u.account;
            a.productId = p.id;
            a.amount = amount;
            a.name = req.str("name", u.name);
            a.phone = req.str("phone", u.phone);
            a.createTime = s.now();
            s.appointments.add(a);
            return appointmentJson(s, a);
        });
        r.post("cr/appointmentOfflineTransferProduct", req -> {
            State s = req.state();
            User u = user(s, req.need("buyerAccount"));
            String member = req.str("buyerMemberAccount", "");
            if (!member.isEmpty() && !member.equals(u.hsMemberAccount)) throw new Fail(1, "资金账户信息不符");
            checkPay(u, req.str("payPsw"), "1");
            Transfer t = transfer(s, req.need("delegationCode"), false);
            if (!"transferring".equals(t.status)) throw new Fail(1, "该转让产品已成交");
            if (u.account.equals(t.seller)) throw new Fail(1, "不能预约自己转让的产品");
            for (Appointment a : s.appointments) {
                if (a.transferId == t.id && a.account.equals(u.account) && "appointed".equals(a.status)) throw new Fail(1, "您已预约该转让产品");
            }
            Appointment a = new Appointment();
            a.id = s.nextId();
            a.account = u.account;
            a.productId = t.productId;
            a.transferId = t.id;
            a.amount = t.price;
            a.name = u.name;
            a.phone = u.phone;
            a.createTime = s.now();
            s.appointments.add(a);
            return appointmentJson(s, a);
        });

        // ---- transfer for sale ----
        r.post("cr/getOnlineProductHangOnData", req -> {
            State s = req.state();
            Product p = product(s, req.need("productCode"), true);
            BigDecimal num = req.decimal("contractNum");
            if (num == null || num.signum() <= 0) throw new Fail(1, "缺少参数 contractNum");
            Holding h = contractHolding(s, req.need("contractCode"));
            if (h == null || h.productId != p.id) throw new Fail(1, "持有合同不存在");
            return hangOnData(s, p, h, num);
        });
        r.post("cr/hangOnlineProductForSell", req -> hang(req));

        // ---- 安心签 ----
        r.post("ax/userOpenedAxSign", req -> {
            User u = LoginArea.account(req.state(), req);
            return Json.obj("isOpenedAxSign", !u.axSignUserId.isEmpty(), "axSignUserId", u.axSignUserId);
        });
        r.post("ax/openPersonalAccountInAxSign", req -> {
            User u = LoginArea.account(req.state(), req);
            if (u.name.isEmpty() || u.certNo.isEmpty()) throw new Fail(1, "请先完成实名认证");
            if (u.axSignUserId.isEmpty()) u.axSignUserId = "AX" + (u.hsUserId != 0 ? u.hsUserId : req.state().nextId());
            return Json.obj("isOpenedAxSign", true, "axSignUserId", u.axSignUserId);
        });
    }

    // ---------------------------------------------------------------- lookups and checks

    static Product product(State s, String code, boolean online) {
        for (Product p : s.products) {
            if (p.code.equals(code)) {
                if (p.online() != online) throw new Fail(1, online ? "该产品不是线上产品" : "该产品不是线下产品");
                return p;
            }
        }
        throw new Fail(1, "产品不存在");
    }

    static Transfer transfer(State s, String delegationCode, boolean online) {
        Transfer t;
        try {
            t = s.transfer(Long.parseLong(delegationCode.trim()));
        } catch (NumberFormatException e) {
            t = null;
        }
        Product p = t == null ? null : s.product(t.productId);
        if (t == null || p == null || p.online() != online || "cancelled".equals(t.status)) throw new Fail(1, "转让产品不存在");
        return t;
    }

    static User user(State s, String account) {
        User u = s.user(account);
        if (u == null) throw new Fail(1, "用户不存在");
        return u;
    }

    static User byMember(State s, String member) {
        if (member == null || member.isEmpty()) return null;
        for (User u : s.users) if (u.hsUser && member.equals(u.hsMemberAccount)) return u;
        return s.user(member);
    }

    /** The pay password as the app sends it (MD5) against the stored one. */
    static void checkPay(User u, String pwd, String code) {
        if (!u.hsUser) throw new Fail(code, "请先开通资金账户");
        if (!u.payPasswordSet()) throw new Fail(code, "请先设置交易密码");
        if (pwd == null || !u.payPassword.equalsIgnoreCase(pwd.trim())) throw new Fail(code, "交易密码错误");
    }

    /** The login token of a sensitive request: unknown or someone else's answers code 2. */
    static void checkToken(State s, User u, String token) {
        if (s.userByToken(token) != u) throw new Fail(2, "登录状态已失效，请重新登录");
    }

    /** Amount rules of a purchase or appointment: on sale, start amount, step, limit per user, remaining. */
    static void checkAmount(State s, User u, Product p, BigDecimal amount, String verb) {
        if (!"onsale".equals(p.status) || p.remainingAmount.signum() <= 0) throw new Fail(1, "该产品已售罄或已结束");
        if (amount == null || amount.signum() <= 0) throw new Fail(1, "请输入" + verb + "金额");
        if (amount.compareTo(p.startAmount) < 0) throw new Fail(1, verb + "金额不能低于起投金额 " + money(p.startAmount) + " 元");
        if (p.stepAmount.signum() > 0 && amount.subtract(p.startAmount).remainder(p.stepAmount).signum() != 0) {
            throw new Fail(1, verb + "金额须为起投金额加 " + money(p.stepAmount) + " 元的整数倍");
        }
        if (p.limitAmount.signum() > 0) {
            BigDecimal had = BigDecimal.ZERO;
            for (Holding h : s.holdingsOf(u.account)) if (h.productId == p.id && h.fromTransferId == 0) had = had.add(h.amount);
            for (Appointment a : s.appointments) {
                if (a.account.equals(u.account) && a.productId == p.id && a.transferId == 0 && "appointed".equals(a.status)) had = had.add(a.amount);
            }
            if (had.add(amount).compareTo(p.limitAmount) > 0) {
                throw new Fail(1, "超过该产品个人限额 " + money(p.limitAmount) + " 元，您还可" + verb + " " + money(p.limitAmount.subtract(had).max(BigDecimal.ZERO)) + " 元");
            }
        }
        if (amount.compareTo(p.remainingAmount) > 0) throw new Fail(1, "超过产品剩余可投金额 " + money(p.remainingAmount) + " 元");
    }

    // ---------------------------------------------------------------- buying

    /** Checks and books a purchase: the money leaves the balance, a holding and its contract appear. */
    static Holding buy(State s, User u, Product p, BigDecimal amount) {
        checkAmount(s, u, p, amount, "投资");
        if (amount.compareTo(u.balance) > 0) throw new Fail(1, "账户可用余额不足，当前可用 " + money(u.balance) + " 元");
        u.balance = u.balance.subtract(amount);
        p.remainingAmount = p.remainingAmount.subtract(amount);
        if (p.remainingAmount.signum() <= 0) p.status = "soldout";
        LocalDate value = s.today().plusDays(1);
        Holding h = new Holding();
        h.id = s.nextId();
        h.account = u.account;
        h.productId = p.id;
        h.amount = amount;
        h.expectedIncome = income(amount, p.rateFor(amount), p.periodDays);
        h.buyTime = s.now();
        h.valueDate = value.format(State.DATE);
        h.dueDate = value.plusDays(p.periodDays).format(State.DATE);
        s.holdings.add(h);
        Contract c = new Contract();
        c.id = s.nextId();
        c.account = u.account;
        c.productId = p.id;
        c.holdingId = h.id;
        c.title = p.name + "产品认购协议";
        c.fileUrl = FILES + "contracts/" + p.code + ".pdf";
        c.signTime = h.buyTime;
        s.contracts.add(c);
        return h;
    }

    static BigDecimal income(BigDecimal amount, BigDecimal rate, long days) {
        return amount.multiply(rate).multiply(BigDecimal.valueOf(Math.max(0, days))).divide(BigDecimal.valueOf(36500), 2, RoundingMode.HALF_UP);
    }

    /** cr/buyOnlineTransferProduct: the buyer pays the price, the seller gets it less the charge, the holding changes hands. */
    static Object buyTransfer(Request req) {
        State s = req.state();
        User u = user(s, req.need("buyerAccount"));
        String member = req.str("buyerMemberAccount", "");
        if (!member.isEmpty() && !member.equals(u.hsMemberAccount)) throw new Fail(1, "资金账户信息不符");
        checkToken(s, u, req.str("hsTokenId"));
        checkPay(u, req.str("payPsw"), "1");
        Transfer t = transfer(s, req.need("delegationCode"), true);
        if (!"transferring".equals(t.status)) throw new Fail(1, "该转让产品已被购买");
        if (u.account.equals(t.seller)) throw new Fail(1, "不能购买自己转让的产品");
        if (t.delegate) {
            User seller = s.user(t.seller);
            if (seller == null || seller.tagF.isEmpty() || !seller.tagF.equals(u.tagF)) throw new Fail(1, "您不能购买该委托转让产品");
        }
        BigDecimal price = req.decimal("transferPrice");
        if (price != null && price.compareTo(t.price) != 0) throw new Fail(1, "转让价格已变动，请刷新后重试");
        if (t.price.compareTo(u.balance) > 0) throw new Fail(1, "账户可用余额不足，当前可用 " + money(u.balance) + " 元");
        Holding old = s.holding(t.holdingId);
        User seller = s.user(t.seller);
        u.balance = u.balance.subtract(t.price);
        if (seller != null) seller.balance = seller.balance.add(t.price.subtract(t.charge));
        t.buyer = u.account;
        t.status = "transferred";
        t.dealTime = s.now();
        Holding h = new Holding();
        h.id = s.nextId();
        h.account = u.account;
        h.productId = t.productId;
        h.amount = t.amount;
        h.expectedIncome = old == null ? BigDecimal.ZERO : share(old, t.amount);
        h.buyTime = t.dealTime;
        h.valueDate = old == null ? s.today().format(State.DATE) : old.valueDate;
        h.dueDate = old == null ? "" : old.dueDate;
        h.fromTransferId = t.id;
        s.holdings.add(h);
        if (old != null) old.status = "transferred";
        JsonObject o = transferDetail(s, t);
        o.addProperty("holdingId", h.id);
        o.addProperty("availableAmount", money(u.balance));
        return o;
    }

    /** The part of a holding's expected income that belongs to amount of its principal. */
    static BigDecimal share(Holding h, BigDecimal amount) {
        if (h.amount.signum() <= 0) return BigDecimal.ZERO;
        return h.expectedIncome.multiply(amount).divide(h.amount, 2, RoundingMode.HALF_UP);
    }

    // ---------------------------------------------------------------- transfer for sale

    /** The figures of the hang-for-sale page for a holding (or, without one, a fresh purchase of num). */
    static JsonObject hangOnData(State s, Product p, Holding h, BigDecimal num) {
        LocalDate today = s.today();
        LocalDate value = h == null ? today : date(h.valueDate);
        LocalDate due = h == null ? today.plusDays(p.periodDays) : date(h.dueDate);
        if (value == null) value = today;
        if (due == null) due = value.plusDays(p.periodDays);
        int held = (int) Math.max(0, Math.min(ChronoUnit.DAYS.between(value, today), ChronoUnit.DAYS.between(value, due)));
        int left = (int) Math.max(0, ChronoUnit.DAYS.between(today, due));
        long term = Math.max(1, ChronoUnit.DAYS.between(value, due));
        BigDecimal fullIncome = h == null ? income(num, p.rate, term) : share(h, num);
        BigDecimal contractRate = fullIncome.multiply(BigDecimal.valueOf(36500)).divide(num.multiply(BigDecimal.valueOf(term)), 2, RoundingMode.HALF_UP);
        BigDecimal deserve = income(num, contractRate, held);
        BigDecimal charge = num.multiply(TRANSFER_CHARGE_RATE).setScale(2, RoundingMode.HALF_UP);
        BigDecimal delegateCharge = num.multiply(DELEGATE_CHARGE_RATE).setScale(2, RoundingMode.HALF_UP);

        JsonObject o = new JsonObject();
        o.addProperty("productCode", p.code);
        o.addProperty("contractNum", plain(num));
        o.addProperty("productRate", plain(p.rate));
        o.addProperty("contractRate", plain(contractRate));
        o.addProperty("productEndDate", due.format(State.DATE));
        o.addProperty("lastPeriodDays", left);
        o.addProperty("leftValueDays", term);
        o.addProperty("curPeriodHoldDays", String.valueOf(held));
        o.addProperty("holdDays", held);
        o.addProperty("deserveButNotGetIncome", money(deserve));
        o.addProperty("productTransferServiceCharge", money(charge));
        o.addProperty("productTransferServiceChargeRate", TRANSFER_CHARGE_RATE);
        o.addProperty("productDelegateTransferServiceCharge", money(delegateCharge));
        o.addProperty("productDelegateTransferServiceChargeRate", DELEGATE_CHARGE_RATE);
        o.addProperty("productTransferMinPrice", money(num));
        o.addProperty("productTransferMaxPrice", money(num.add(fullIncome)));
        o.add("attrName", attrs(p));
        return o;
    }

    /** The holding of a contract code (PRODUCTCODE-HOLDINGID), or null. */
    static Holding contractHolding(State s, String contract) {
        try {
            return s.holding(Long.parseLong(contract.substring(contract.lastIndexOf('-') + 1)));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** cr/hangOnlineProductForSell: the holding (or part of it) becomes an open transfer at the given price. */
    static Object hang(Request req) {
        State s = req.state();
        User u = byMember(s, req.need("hsMemberAccount"));
        if (u == null) throw new Fail(1, "用户不存在");
        checkToken(s, u, req.str("hsTokenId"));
        checkPay(u, req.str("payPwd"), "1");
        Product p = product(s, req.need("productCode"), true);
        Holding h = contractHolding(s, req.need("contractCode"));
        if (h == null || !h.account.equals(u.account) || h.productId != p.id) throw new Fail(1, "持有合同不存在");
        if (!"holding".equals(h.status)) throw new Fail(1, "transferring".equals(h.status) ? "该合同已在转让中" : "该合同不可转让");
        if (!p.transferable) throw new Fail(1, "该产品不支持转让");
        BigDecimal amount = req.decimal("transferAmount");
        if (amount == null) amount = h.amount;
        if (amount.signum() <= 0 || amount.compareTo(h.amount) > 0) throw new Fail(1, "转让金额须大于 0 且不超过持有金额 " + money(h.amount) + " 元");
        JsonObject data = hangOnData(s, p, h, amount);
        BigDecimal min = new BigDecimal(data.get("productTransferMinPrice").getAsString());
        BigDecimal max = new BigDecimal(data.get("productTransferMaxPrice").getAsString());
        BigDecimal price = req.decimal("transferPrice");
        if (price == null || price.compareTo(min) < 0 || price.compareTo(max) > 0) {
            throw new Fail(1, "转让价格须在 " + money(min) + " 元至 " + money(max) + " 元之间");
        }
        boolean delegate = "yes".equalsIgnoreCase(req.str("isDelegate", "no"));
        if (amount.compareTo(h.amount) < 0) {       // part of the holding: split it off
            Holding part = new Holding();
            part.id = s.nextId();
            part.account = h.account;
            part.productId = h.productId;
            part.amount = amount;
            part.expectedIncome = share(h, amount);
            part.buyTime = h.buyTime;
            part.valueDate = h.valueDate;
            part.dueDate = h.dueDate;
            part.fromTransferId = h.fromTransferId;
            h.expectedIncome = h.expectedIncome.subtract(part.expectedIncome);
            h.amount = h.amount.subtract(amount);
            s.holdings.add(part);
            h = part;
        }
        h.status = "transferring";
        Transfer t = new Transfer();
        t.id = s.nextId();
        t.holdingId = h.id;
        t.productId = p.id;
        t.seller = u.account;
        t.amount = amount;
        t.price = price.setScale(2, RoundingMode.HALF_UP);
        t.status = "transferring";
        t.createTime = s.now();
        t.delegate = delegate;
        t.charge = amount.multiply(delegate ? TRANSFER_CHARGE_RATE.add(DELEGATE_CHARGE_RATE) : TRANSFER_CHARGE_RATE).setScale(2, RoundingMode.HALF_UP);
        s.transfers.add(t);
        return transferDetail(s, t);
    }

    // ---------------------------------------------------------------- JSON

    /** Labels of the detail pages (attrName). */
    static JsonObject attrs(Product p) {
        boolean online = p.online();
        return Json.obj(
                "expectRate", online ? "预期年化收益率" : "业绩比较基准",
                "expectRateShort", online ? "预期年化收益率" : "业绩比较基准",
                "startAmountShort", online ? "起投" : "起购",
                "incrementalAmountShort", "递增",
                "leftAmount", "剩余可投",
                "startValueShort", "起息日", "startValue", "起息日",
                "endValueShort", "到期日", "endValue", "到期日",
                "productRegisterShort", "起息日",
                "pay", "回款", "floatRate", "浮动收益", "payMethod", "收益方式",
                "productPayPlan", "回款计划", "investmentRecord", "投资记录",
                "productDetail", "产品详情", "productInstruction", "产品说明书", "productContract", "产品协议",
                "riskTip", "风险揭示书", "investmentQuestion", "常见问题",
                "investment", online ? "投资" : "预约", "investmentAmount", online ? "投资金额" : "预约金额",
                "productName", "产品名称", "expectIncome", "预期收益",
                "transferPrice", "转让价格", "leftPeriod", "剩余期限", "transferProfit", "交易盈亏",
                "transferCharge", "转让手续费", "delegateCharge", "委托转让手续费", "deserveIncome", "应计利息",
                "holdAmount", "持有本金", "holdRate", "持有年化收益率", "holdDay", "持有天数", "valueDay", "计息天数",
                "buyPrice", "买入价格", "buy", "买入");
    }

    /** A product as the detail pages read it; value and end dates given by the caller. */
    static JsonObject detailJson(Product p, LocalDate value, LocalDate end) {
        JsonObject o = LoginArea.productJson(p);
        o.add("attrName", attrs(p));
        boolean special = !(p.tagF + p.tagS + p.tagT).isEmpty();
        o.addProperty("productType", special ? 4 : 1);     // 4: offered only to the users of its tags
        o.add("appointmentTag", Json.obj("f", p.tagF, "s", p.tagS, "t", p.tagT));
        o.addProperty("issuanceAmount", plain(p.totalAmount));
        o.addProperty("buyRemainAmount", plain(p.remainingAmount));
        o.addProperty("purchaseLimitation", plain(p.limitAmount.signum() > 0 ? p.limitAmount : p.totalAmount));
        o.addProperty("minTransaction", plain(p.stepAmount.signum() > 0 ? p.stepAmount : BigDecimal.ONE));
        o.addProperty("productValueTime", value.format(State.DATE) + " 00:00:00");
        o.addProperty("productEndTime", end.format(State.DATE) + " 00:00:00");
        o.addProperty("payBackInDays", p.payBackDays);
        o.addProperty("payMethod", p.payMethod);
        JsonArray periods = new JsonArray();
        List<LocalDate> ends = periodEnds(p, value, end);
        for (int i = 0; i < ends.size(); i++) {
            periods.add(Json.obj("index", i, "start", (i == 0 ? value : ends.get(i - 1)).format(State.DATE) + " 00:00:00",
                    "end", ends.get(i).format(State.DATE) + " 00:00:00",
                    "payBackDate", ends.get(i).plusDays(p.payBackDays).format(State.DATE)));
        }
        o.add("periods", periods);
        o.addProperty("tagsExplain", p.riskLevel.isEmpty() ? "" : "风险等级 " + p.riskLevel);
        o.addProperty("description", p.description);
        o.addProperty("riskLevel", p.riskLevel);
        o.add("linkFiles", Json.obj(
                "detail", FILES + "pages/products/%s.html",
                "instruction", FILES + "pages/products/%s-instruction.html",
                "contract", FILES + "contracts/%s.pdf"));
        return o;
    }

    /** The ends of the product's pay-back periods from value to end: equal parts, the last ending at end. */
    static List<LocalDate> periodEnds(Product p, LocalDate value, LocalDate end) {
        int n = Math.max(1, p.periods);
        long days = Math.max(0, ChronoUnit.DAYS.between(value, end));
        List<LocalDate> ends = new ArrayList<>();
        for (int i = 1; i < n; i++) ends.add(value.plusDays(days * i / n));
        ends.add(end);
        return ends;
    }

    /**
     * The product's 产品详情 ("products/CODE.html") or 产品说明书 ("products/CODE-instruction.html")
     * page, written from its state; null for another name.
     */
    static String productPage(State s, String name) {
        if (!name.startsWith("pages/products/") || !name.endsWith(".html")) return null;
        String code = name.substring("pages/products/".length(), name.length() - ".html".length());
        boolean instruction = code.endsWith("-instruction");
        if (instruction) code = code.substring(0, code.length() - "-instruction".length());
        Product p = null;
        for (Product x : s.products) if (x.code.equals(code)) p = x;
        if (p == null) return null;
        String rows = instruction
                ? row("起投金额", money(p.startAmount) + " 元") + row("递增金额", money(p.stepAmount) + " 元")
                        + row("限购金额", p.limitAmount.signum() > 0 ? money(p.limitAmount) + " 元" : "不限")
                        + row("收益方式", p.payMethod) + row("回款", "每期结束后" + p.payBackDays + "个工作日内")
                        + row("转让", p.transferable ? "持有满1天可转让" : "不可转让")
                : row("产品名称", p.name) + row(p.online() ? "预期年化收益率" : "业绩比较基准", plain(p.rate) + "%")
                        + row("期限", p.periodDays + "天") + row("风险等级", p.riskLevel) + row("募集规模", money(p.totalAmount) + " 元");
        return "<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><title>" + p.name + (instruction ? " 产品说明书" : " 产品详情")
                + "</title></head><body><h1>" + p.name + (instruction ? " 产品说明书" : " 产品详情") + "</h1><table>" + rows
                + "</table><p>" + p.description + "</p></body></html>";
    }

    private static String row(String label, String value) {
        return "<tr><th>" + label + "</th><td>" + value + "</td></tr>";
    }

    /** A transfer as the transfer detail pages read it: {product, transfer, extra}. */
    static JsonObject transferDetail(State s, Transfer t) {
        JsonObject row = LoginArea.transferJson(s, t);
        Product p = s.product(t.productId);
        Holding h = s.holding(t.holdingId);
        LocalDate value = h == null ? null : date(h.valueDate);
        LocalDate due = h == null ? null : date(h.dueDate);
        if (value == null) value = s.today();
        if (due == null) due = value.plusDays(p == null ? 0 : p.periodDays);
        if (p != null) row.add("product", detailJson(p, value, due));
        JsonObject tr = row.getAsJsonObject("transfer");
        User seller = s.user(t.seller);
        tr.addProperty("sellerAccount", t.seller);
        tr.addProperty("buyerAccount", t.buyer);
        tr.addProperty("delegateType", t.delegate ? "sellDelegate" : "transfer");
        tr.add("delegateTag", Json.obj("f", t.delegate && seller != null ? seller.tagF : "", "s", "", "t", ""));
        tr.addProperty("transferCharge", money(t.charge));
        JsonObject extra = row.getAsJsonObject("extra");
        BigDecimal leftValue = t.amount.add(h == null ? BigDecimal.ZERO : share(h, t.amount));
        extra.addProperty("leftValue", money(leftValue));
        extra.addProperty("transferPrice", money(t.price));
        extra.addProperty("transferAmount", money(t.amount));
        return row;
    }

    static JsonArray investmentRecords(Request req) {
        State s = req.state();
        Product p = product(s, req.need("productCode"), true);
        int pageIndex = Math.max(0, req.intValue("pageIndex", 0));
        int pageSize = req.intValue("pageSize", 20);
        if (pageSize <= 0) pageSize = 20;
        List<Holding> list = new ArrayList<>();
        for (Holding h : s.holdings) if (h.productId == p.id && h.fromTransferId == 0) list.add(h);
        list.sort(Comparator.comparing((Holding h) -> h.buyTime, Comparator.reverseOrder()).thenComparing(h -> h.id, Comparator.reverseOrder()));
        JsonArray out = new JsonArray();
        for (int i = pageIndex * pageSize; i < list.size() && i < (pageIndex + 1) * pageSize; i++) {
            Holding h = list.get(i);
            User u = s.user(h.account);
            JsonObject user = new JsonObject();
            user.addProperty("account", h.account);
            user.addProperty("sex", u == null || u.sex.isEmpty() ? "" : "女".equals(u.sex) ? "F" : "M");
            user.addProperty("hasHeadImage", u != null && u.hasHeadImage ? 1 : 0);
            user.addProperty("showHeadImage", u != null && u.hasHeadImage);
            JsonObject o = new JsonObject();
            o.add("user", user);
            o.addProperty("hsMemberAccount", u == null ? "" : u.hsMemberAccount);
            o.addProperty("delegateDate", h.buyTime);
            o.addProperty("delegateAmount", money(h.amount));
            out.add(o);
        }
        return out;
    }

    static JsonObject appointmentJson(State s, Appointment a) {
        Product p = s.product(a.productId);
        JsonObject o = new JsonObject();
        o.addProperty("appointmentId", a.id);
        o.addProperty("account", a.account);
        o.addProperty("productCode", p == null ? "" : p.code);
        o.addProperty("productName", p == null ? "" : p.name);
        if (a.transferId != 0) o.addProperty("delegationCode", String.valueOf(a.transferId));
        o.addProperty("appointmentAmount", money(a.amount));
        o.addProperty("name", a.name);
        o.addProperty("phone", a.phone);
        o.addProperty("createTime", a.createTime);
        o.addProperty("status", a.status);
        return o;
    }

    static Mail mail(State s, String account, String title, String content) {
        Mail m = new Mail();
        m.id = s.nextId();
        m.account = account;
        m.type = 0;
        m.title = title;
        m.content = content;
        m.createTime = s.now();
        s.mails.add(m);
        return m;
    }
}
