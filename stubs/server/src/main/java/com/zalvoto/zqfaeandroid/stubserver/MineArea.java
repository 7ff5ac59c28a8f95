// Part of the stand-in server for the app (not the real server): holdings, contracts, pay-back plans, own transfers, friends, feedback and the honor overview.
package com.zalvoto.zqfaeandroid.stubserver;

import static com.zalvoto.zqfaeandroid.stubserver.LoginArea.date;
import static com.zalvoto.zqfaeandroid.stubserver.LoginArea.money;
import static com.zalvoto.zqfaeandroid.stubserver.LoginArea.plain;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/**
 * Area "mine": the user's purchases, holdings (grouped by product) and contracts (one per holding,
 * code PRODUCTCODE-HOLDINGID as ProductArea gives it) of online and offline (honor) products with
 * their pay-back plans, the user's own transfers (hanging, cancelled, dealt), special products by
 * the user's tags, appointment records, friends who registered with the user's phone as referrer,
 * feedback, and the honor overview figures.
 */
public final class MineArea implements Area {
    /** Days a transfer stays up before the date shown as its automatic cancel (not before the due date's eve). */
    static final int AUTO_CANCEL_DAYS = 7;

    @Override
    public void register(Registry r, State state) {
        // ---- holdings ----
        r.post("cr/getHoldOnlineProductList", req -> page(req, holdRows(req.state(), LoginArea.account(req.state(), req), true)));
        r.post("cr/getHoldOfflineProductList", req -> page(req, holdRows(req.state(), LoginArea.account(req.state(), req), false)));
        r.post("cr/getHoldOnlineProductDetail", req -> holdDetail(req, true));
        r.post("cr/getHoldOfflineProductDetail", req -> holdDetail(req, false));
        r.post("cr/getBuyingOnlineProductList", req -> {
            State s = req.state();
            User u = LoginArea.account(s, req);
            List<Holding> list = holdings(s, u, true, h -> h.fromTransferId == 0);
            JsonArray out = new JsonArray();
            for (Holding h : list) {
                Product p = s.product(h.productId);
                JsonObject o = LoginArea.productJson(p);
                o.add("attrName", labels(p));
                o.addProperty("contractCode", contractCode(p, h));
                o.addProperty("delegateAmount", money(h.amount));
                o.addProperty("delegateDate", h.buyTime);
                out.add(o);
            }
            return page(req, out);
        });

        // ---- contracts ----
        r.post("cr/getOnlineContractList", req -> contractList(req, true));
        r.post("cr/getOfflineContractList", req -> contractList(req, false));
        r.post("cr/getOnlineContractDetail", req -> contractDetail(req.state(), holding(req.state(), req.need("contractCode"), true), true));
        r.post("cr/getOfflineContractDetail", req -> contractDetail(req.state(), holding(req.state(), req.need("contractCode"), false), false));

        // ---- own transfers ----
        r.post("cr/getMyOnlineTransferringProducts", req -> myTransfers(req, true, "transferring"));
        r.post("cr/getMyOnlineTransferredProducts", req -> myTransfers(req, true, "transferred"));
        r.post("cr/getMyOfflineTransferringProducts", req -> myTransfers(req, false, "transferring"));
        r.post("cr/getMyOfflineTransferredProducts", req -> myTransfers(req, false, "transferred"));
        r.post("cr/cancelMyHangingOnlineProduct", req -> {
            State s = req.state();
            User u = ProductArea.byMember(s, req.need("memberAccount"));
            if (u == null) throw new Fail(1, "用户不存在");
            Transfer t = ProductArea.transfer(s, req.need("delegationCode"), true);
            if (!u.account.equals(t.seller)) throw new Fail(1, "只能撤销自己的转让");
            if (!"transferring".equals(t.status)) throw new Fail(1, "该转让产品已成交，不能撤销");
            t.status = "cancelled";
            Holding h = s.holding(t.holdingId);
            if (h != null && "transferring".equals(h.status)) h.status = "holding";
            return transferRow(s, t);
        });
        r.post("cr/getMyOnlineTransferredDealDetail", req -> {
            State s = req.state();
            User u = LoginArea.account(s, req);
            Holding h = holding(s, req.need("contractCode"), true);
            Transfer t = null;
            for (Transfer x : s.transfers) {
                if (x.holdingId == h.id && "transferred".equals(x.status) && u.account.equals(x.seller)) t = x;
            }
            if (t == null) throw new Fail(1, "该合同没有转让成交记录");
            return dealDetail(s, h, t);
        });

        // ---- special products, appointments ----
        r.post("cr/getSpecialOnlineProductList", req -> {
            State s = req.state();
            String f = req.str("f", ""), g = req.str("s", ""), t = req.str("t", "");
            JsonArray out = new JsonArray();
            for (Product p : LoginArea.listed(s, true)) {
                if (offeredTo(p, f, g, t)) out.add(LoginArea.productJson(p));
            }
            return page(req, out);
        });
        r.post("uc/getAppointmentRecords", req -> {
            State s = req.state();
            User u = LoginArea.account(s, req);
            List<Appointment> list = new ArrayList<>();
            for (Appointment a : s.appointments) if (a.account.equals(u.account)) list.add(a);
            list.sort(Comparator.comparing((Appointment a) -> a.createTime, Comparator.reverseOrder()).thenComparing(a -> a.id, Comparator.reverseOrder()));
            JsonArray out = new JsonArray();
            for (Appointment a : list) out.add(appointmentRow(s, a));
            return page(req, out);
        });

        // ---- friends ----
        r.post("uc/getFriendsCount", req -> {
            List<User> friends = friends(req.state(), req.need("onlineReferrerPhone"));
            int opened = 0;
            for (User f : friends) if (f.hsUser) opened++;
            return Json.obj("registedFriendsCount", friends.size(), "openedFundAccountFriendsCount", opened);
        });
        r.post("uc/getInviteFriends", req -> {
            JsonArray out = new JsonArray();
            for (User f : friends(req.state(), req.need("onlineReferrerPhone"))) out.add(friendJson(f));
            return page(req, out);
        });
        r.post("uc/searchInviteFriends", req -> {
            String key = req.str("keyWord", "").trim();
            JsonArray out = new JsonArray();
            if (key.isEmpty()) return out;
            for (User f : friends(req.state(), req.need("onlineReferrerPhone"))) {
                if (f.phone.contains(key) || (!f.name.isEmpty() && f.name.contains(key))) out.add(friendJson(f));
            }
            return out;
        });

        // ---- feedback ----
        r.post("li/addFeedback", req -> {
            State s = req.state();
            User u = LoginArea.account(s, req);
            String text = req.str("feedback", "").trim();
            if (text.isEmpty()) throw new Fail(1, "请填写反馈内容");
            Feedback f = new Feedback();
            f.id = s.nextId();
            f.account = u.account;
            f.phone = req.str("phone", u.phone);
            f.name = req.str("name", u.name);
            f.feedback = text;
            f.createTime = s.now();
            s.feedbacks.add(f);
            return Json.obj("feedbackId", f.id);
        });

        // ---- honor overview ----
        r.post("uc/getUserHonorData", req -> {
            State s = req.state();
            User u = LoginArea.account(s, req);
            BigDecimal hold = BigDecimal.ZERO, expect = BigDecimal.ZERO, payed = BigDecimal.ZERO;
            for (Holding h : holdings(s, u, false, h -> true)) {
                if (held(h)) {
                    hold = hold.add(h.amount);
                    expect = expect.add(h.expectedIncome);
                }
                if ("ended".equals(h.status)) payed = payed.add(h.expectedIncome);
            }
            for (Transfer t : s.transfers) {
                Product p = s.product(t.productId);
                if (p != null && !p.online() && u.account.equals(t.seller) && "transferred".equals(t.status)) {
                    payed = payed.add(t.price.subtract(t.charge).subtract(t.amount));
                }
            }
            return Json.obj("holdAmount", money(hold), "expectIncome", money(expect), "payedProfit", money(payed));
        });
    }

    // ---------------------------------------------------------------- holdings and contracts

    static boolean held(Holding h) {
        return "holding".equals(h.status) || "transferring".equals(h.status);
    }

    /** The user's holdings of online (or offline) products that pass the filter, newest first. */
    static List<Holding> holdings(State s, User u, boolean online, Predicate<Holding> filter) {
        List<Holding> out = new ArrayList<>();
        for (Holding h : s.holdingsOf(u.account)) {
            Product p = s.product(h.productId);
            if (p != null && p.online() == online && filter.test(h)) out.add(h);
        }
        out.sort(Comparator.comparing((Holding h) -> h.buyTime, Comparator.reverseOrder()).thenComparing(h -> h.id, Comparator.reverseOrder()));
        return out;
    }

    static String contractCode(Product p, Holding h) {
        return p.code + "-" + h.id;
    }

    /** The holding of a contract code PRODUCTCODE-HOLDINGID of an online (or offline) product. */
    static Holding holding(State s, String code, boolean online) {
        int dash = code.lastIndexOf('-');
        Holding h = null;
        try {
            h = s.holding(Long.parseLong(code.substring(dash + 1).trim()));
        } catch (NumberFormatException e) {
            h = null;
        }
        Product p = h == null ? null : s.product(h.productId);
        if (p == null || p.online() != online || !code.equals(contractCode(p, h))) throw new Fail(1, "合同不存在");
        return h;
    }

    static LocalDate valueDate(State s, Holding h) {
        LocalDate d = date(h.valueDate);
        return d == null ? s.today() : d;
    }

    static LocalDate dueDate(State s, Holding h) {
        LocalDate d = date(h.dueDate);
        if (d != null) return d;
        Product p = s.product(h.productId);
        return valueDate(s, h).plusDays(p == null ? 0 : p.periodDays);
    }

    static int leftDays(State s, Holding h) {
        return (int) Math.max(0, ChronoUnit.DAYS.between(s.today(), dueDate(s, h)));
    }

    static int heldDays(State s, Holding h) {
        LocalDate value = valueDate(s, h), end = s.today().isBefore(dueDate(s, h)) ? s.today() : dueDate(s, h);
        return (int) Math.max(0, ChronoUnit.DAYS.between(value, end));
    }

    /** The holding's yearly rate in percent: its expected income over its principal and term. */
    static BigDecimal contractRate(State s, Holding h) {
        long term = Math.max(1, ChronoUnit.DAYS.between(valueDate(s, h), dueDate(s, h)));
        if (h.amount.signum() <= 0) return BigDecimal.ZERO;
        return h.expectedIncome.multiply(BigDecimal.valueOf(36500)).divide(h.amount.multiply(BigDecimal.valueOf(term)), 2, RoundingMode.HALF_UP);
    }

    /** What the holder paid: the principal, or the price of the transfer the holding was bought from. */
    static BigDecimal tradeAmount(State s, Holding h) {
        Transfer t = h.fromTransferId == 0 ? null : s.transfer(h.fromTransferId);
        return t == null ? h.amount : t.price;
    }

    static String transStatus(Holding h) {
        switch (h.status) {
            case "holding": return "normal";
            case "transferring": return "transfering";
            case "transferred": return "transfered";
            default: return h.status;
        }
    }

    /** The holding's contract of the kind ("confirmLetter" or "axContract"). */
    static Contract contractOf(State s, Holding h, String kind) {
        for (Contract c : s.contracts) if (c.holdingId == h.id && kind.equals(c.kind)) return c;
        return null;
    }

    /** The labels of the product pages plus those of the holding, contract and transfer pages. */
    static JsonObject labels(Product p) {
        JsonObject o = ProductArea.attrs(p);
        JsonObject more = Json.obj(
                "contractAmount", "合同金额", "leftPeriod", "剩余期限",
                "contractNumber", "合同编号", "contractNumberShort", "合同号", "contractDate", "签订日期",
                "payPlan", "回款计划", "transferDetail", "转让详情",
                "purchaseAmount", "购买金额", "purchaseTime", "购买时间",
                "tradeIncome", "交易收入", "tradeProfit", "交易收益", "dealDate", "成交日期",
                "contractExpectRate", "合同收益率", "transfer", "转让", "finish", "完成");
        for (Map.Entry<String, com.google.gson.JsonElement> e : more.entrySet()) o.add(e.getKey(), e.getValue());
        return o;
    }

    /** The held holdings grouped by product: one row per product with the totals of its holdings. */
    static JsonArray holdRows(State s, User u, boolean online) {
        Map<Long, List<Holding>> groups = new LinkedHashMap<>();
        List<Holding> list = holdings(s, u, online, MineArea::held);
        list.sort(Comparator.comparingLong(h -> h.productId));
        for (Holding h : list) groups.computeIfAbsent(h.productId, k -> new ArrayList<>()).add(h);
        JsonArray out = new JsonArray();
        for (List<Holding> g : groups.values()) out.add(holdJson(s, s.product(g.get(0).productId), g));
        return out;
    }

    static JsonObject holdJson(State s, Product p, List<Holding> group) {
        BigDecimal num = BigDecimal.ZERO, amount = BigDecimal.ZERO, income = BigDecimal.ZERO;
        int left = 0;
        LocalDate end = null;
        for (Holding h : group) {
            num = num.add(h.amount);
            amount = amount.add(tradeAmount(s, h));
            income = income.add(h.expectedIncome);
            left = Math.max(left, leftDays(s, h));
            if (end == null || dueDate(s, h).isAfter(end)) end = dueDate(s, h);
        }
        JsonObject o = LoginArea.productJson(p);
        o.add("attrName", labels(p));
        o.addProperty("totalContractTradeNum", money(num));
        o.addProperty("totalContractTradeAmount", money(amount));
        o.addProperty("expectIncome", money(income));
        o.addProperty("leftDay", left);
        o.addProperty("endDate", end == null ? "" : end.format(State.DATE) + " 00:00:00");
        return o;
    }

    static Object holdDetail(Request req, boolean online) {
        State s = req.state();
        User u = LoginArea.account(s, req);
        Product p = ProductArea.product(s, req.need("productCode"), online);
        List<Holding> group = holdings(s, u, online, h -> held(h) && h.productId == p.id);
        if (group.isEmpty()) throw new Fail(1, "您未持有该产品");
        JsonObject o = holdJson(s, p, group);
        o.addProperty("payMethod", p.payMethod);
        JsonArray periods = new JsonArray(), contracts = new JsonArray();
        for (Holding h : group) {
            List<LocalDate> ends = ProductArea.periodEnds(p, valueDate(s, h), dueDate(s, h));
            for (int i = 0; i < ends.size(); i++) {
                periods.add(Json.obj("index", i, "start", (i == 0 ? valueDate(s, h) : ends.get(i - 1)).format(State.DATE) + " 00:00:00",
                        "end", ends.get(i).format(State.DATE) + " 00:00:00"));
            }
            contracts.add(contractRow(s, p, h));
        }
        o.add("periods", periods);
        o.add("contracts", contracts);
        return o;
    }

    /** A contract as the contract lists and the holding details read it. */
    static JsonObject contractRow(State s, Product p, Holding h) {
        Contract c = contractOf(s, h, "confirmLetter");
        JsonObject o = new JsonObject();
        o.addProperty("productName", p.name);
        o.addProperty("productShortName", p.name);
        o.addProperty("productCode", p.code);
        o.addProperty("contractCode", contractCode(p, h));
        o.addProperty("contractRate", plain(contractRate(s, h)));
        o.addProperty("tradeNum", money(h.amount));
        o.addProperty("tradeAmount", money(tradeAmount(s, h)));
        o.addProperty("contractDate", c != null && !c.signTime.isEmpty() ? c.signTime : h.buyTime);
        o.addProperty("isTransfer", p.transferable);
        o.addProperty("transStatus", transStatus(h));
        o.add("attrName", labels(p));
        return o;
    }

    static Object contractList(Request req, boolean online) {
        State s = req.state();
        User u = LoginArea.account(s, req);
        JsonArray out = new JsonArray();
        for (Holding h : holdings(s, u, online, h -> true)) out.add(contractRow(s, s.product(h.productId), h));
        return page(req, out);
    }

    /** {product, contract} of the contract detail pages, with the contract's pay-back plan. */
    static JsonObject contractDetail(State s, Holding h, boolean online) {
        Product p = s.product(h.productId);
        LocalDate today = s.today(), value = valueDate(s, h), due = dueDate(s, h);
        JsonObject product = LoginArea.productJson(p);
        product.add("attrName", labels(p));
        product.addProperty("lastPeriodDays", leftDays(s, h));
        product.addProperty("productCycleStatus", today.isBefore(value) ? "waitRuning" : today.isBefore(due) ? "startRuning" : "endRuning");

        JsonObject contract = contractRow(s, p, h);
        Contract c = contractOf(s, h, "confirmLetter"), ax = contractOf(s, h, "axContract");
        contract.addProperty("createDate", contract.get("contractDate").getAsString());
        contract.addProperty("contractHoldDays", heldDays(s, h));
        contract.addProperty("holdEnoughWorkDays", heldDays(s, h) >= 1);
        // The product confirms its holdings on their value date and at each period's end: no transfer then.
        List<LocalDate> ends = ProductArea.periodEnds(p, value, due);
        contract.addProperty("todayIsProductConfirmDay", today.equals(value) || ends.contains(today));
        JsonArray plan = payPlan(s, p, h, value, ends);
        BigDecimal payedIncome = BigDecimal.ZERO;
        for (int i = 0; i < plan.size(); i++) {
            if (plan.get(i).getAsJsonObject().get("periodIsPayed").getAsBoolean()) payedIncome = payedIncome.add(new BigDecimal(plan.get(i).getAsJsonObject().get("income").getAsString()));
        }
        contract.addProperty("contractPayedIncome", money(payedIncome));
        contract.add("contractPayPlan", plan);
        contract.addProperty("hasGenerateConfirmLetter", c != null);
        if (c != null) contract.add("confirmLetter", Json.obj("contractNo", String.valueOf(c.id), "title", c.title, "fileUrl", c.fileUrl));
        if (!online) {
            contract.addProperty("hasGenerateAxContract", ax != null);
            if (ax != null) contract.add("axContract", Json.obj("contractNo", String.valueOf(ax.id), "contractState", ax.signTime.isEmpty() ? 0 : 1,
                    "expiredDate", due.format(State.DATE) + " 00:00:00"));
        }
        JsonObject o = new JsonObject();
        o.add("product", product);
        o.add("contract", contract);
        return o;
    }

    /**
     * The holding's pay-back plan: its income shared among the periods by their days, each period
     * paid back payBackDays after its end (before the holding was bought when it came from a transfer).
     */
    static JsonArray payPlan(State s, Product p, Holding h, LocalDate value, List<LocalDate> ends) {
        LocalDate today = s.today(), bought = date(h.buyTime);
        long days = Math.max(1, ChronoUnit.DAYS.between(value, ends.get(ends.size() - 1)));
        BigDecimal shared = BigDecimal.ZERO;
        JsonArray plan = new JsonArray();
        for (int i = 0; i < ends.size(); i++) {
            LocalDate start = i == 0 ? value : ends.get(i - 1), end = ends.get(i), back = end.plusDays(p.payBackDays);
            BigDecimal income = i == ends.size() - 1 ? h.expectedIncome.subtract(shared)
                    : h.expectedIncome.multiply(BigDecimal.valueOf(ChronoUnit.DAYS.between(start, end))).divide(BigDecimal.valueOf(days), 2, RoundingMode.HALF_UP);
            shared = shared.add(income);
            plan.add(Json.obj("index", i, "total", ends.size(), "income", money(income),
                    "start", start.format(State.DATE) + " 00:00:00", "end", end.format(State.DATE) + " 00:00:00",
                    "payBackDate", back.format(State.DATE),
                    "periodIsPayed", "ended".equals(h.status) || today.isAfter(back),
                    "isPayedBeforeContractCreate", h.fromTransferId != 0 && bought != null && back.isBefore(bought)));
        }
        return plan;
    }

    // ---------------------------------------------------------------- own transfers

    static Object myTransfers(Request req, boolean online, String status) {
        State s = req.state();
        User u = LoginArea.account(s, req);
        List<Transfer> list = new ArrayList<>();
        for (Transfer t : s.transfers) {
            Product p = s.product(t.productId);
            if (p != null && p.online() == online && u.account.equals(t.seller) && status.equals(t.status)) list.add(t);
        }
        list.sort(Comparator.comparing((Transfer t) -> "transferred".equals(t.status) ? t.dealTime : t.createTime, Comparator.reverseOrder())
                .thenComparing(t -> t.id, Comparator.reverseOrder()));
        JsonArray out = new JsonArray();
        for (Transfer t : list) out.add(transferRow(s, t));
        return page(req, out);
    }

    static BigDecimal delegateCharge(Transfer t) {
        return t.delegate ? t.amount.multiply(ProductArea.DELEGATE_CHARGE_RATE).setScale(2, RoundingMode.HALF_UP) : BigDecimal.ZERO;
    }

    /** A transfer row of the seller's lists: LoginArea's {product, transfer, extra} with the charges and dates. */
    static JsonObject transferRow(State s, Transfer t) {
        JsonObject row = LoginArea.transferJson(s, t);
        Product p = s.product(t.productId);
        if (p != null) row.getAsJsonObject("product").add("attrName", labels(p));
        JsonObject tr = row.getAsJsonObject("transfer");
        Holding h = s.holding(t.holdingId);
        BigDecimal delegate = delegateCharge(t);
        LocalDate created = date(t.createTime) == null ? s.today() : date(t.createTime);
        LocalDate cancel = created.plusDays(AUTO_CANCEL_DAYS);
        if (h != null && !cancel.isBefore(dueDate(s, h))) cancel = dueDate(s, h).minusDays(1);
        tr.addProperty("delegateStatus", "transferred".equals(t.status) ? "success" : "cancelled".equals(t.status) ? "closed" : "delegating");
        tr.addProperty("delegateType", t.delegate ? "sellDelegate" : "transfer");
        tr.addProperty("priceType", t.priceType);
        tr.addProperty("transferRate", tr.get("leftRate").getAsString());
        tr.addProperty("transferCharge", money(t.charge.subtract(delegate)));
        tr.addProperty("delegateCharge", money(delegate));
        tr.addProperty("autoCancelDate", cancel.format(State.DATE) + " 00:00:00");
        tr.addProperty("holdIncome", money(t.price.subtract(t.charge)));
        return row;
    }

    /** The seller's figures of a dealt transfer of a holding. */
    static JsonObject dealDetail(State s, Holding h, Transfer t) {
        Product p = s.product(h.productId);
        BigDecimal delegate = delegateCharge(t);
        BigDecimal buyPrice = tradeAmount(s, h);
        BigDecimal income = t.price.subtract(t.charge);
        BigDecimal profit = income.subtract(buyPrice);
        LocalDate value = valueDate(s, h), deal = date(t.dealTime) == null ? s.today() : date(t.dealTime);
        long days = Math.max(0, ChronoUnit.DAYS.between(value, deal));
        BigDecimal holdRate = days == 0 || buyPrice.signum() <= 0 ? BigDecimal.ZERO
                : profit.multiply(BigDecimal.valueOf(36500)).divide(buyPrice.multiply(BigDecimal.valueOf(days)), 2, RoundingMode.HALF_UP);
        JsonObject o = new JsonObject();
        o.add("attrName", labels(p));
        o.addProperty("contractCode", contractCode(p, h));
        o.addProperty("holdAmount", money(h.amount));
        o.addProperty("contractRate", plain(contractRate(s, h)));
        o.addProperty("expectRate", plain(p.rate));
        o.addProperty("buyDate", h.buyTime);
        o.addProperty("buyPrice", money(buyPrice));
        o.addProperty("startValueDate", value.format(State.DATE) + " 00:00:00");
        BigDecimal payBack = BigDecimal.ZERO;      // the periods' income paid back before the deal
        for (JsonElement e : payPlan(s, p, h, value, ProductArea.periodEnds(p, value, dueDate(s, h)))) {
            if (!date(e.getAsJsonObject().get("payBackDate").getAsString()).isAfter(deal)) payBack = payBack.add(new BigDecimal(e.getAsJsonObject().get("income").getAsString()));
        }
        o.addProperty("payBackAmount", money(payBack));
        o.addProperty("endValueDate", t.dealTime);
        o.addProperty("transferPrice", money(t.price));
        o.addProperty("transferCharge", money(t.charge.subtract(delegate)));
        o.addProperty("delegateCharge", money(delegate));
        o.addProperty("finishDate", t.dealTime);
        o.addProperty("holdRate", plain(holdRate));
        o.addProperty("holdDays", String.valueOf(days));
        o.addProperty("tradeIncome", money(income));
        o.addProperty("tradeProfit", money(profit));
        return o;
    }

    // ---------------------------------------------------------------- special products, appointments, friends

    /** ProductDetailActivity's rule: accounts "t" decide alone; else tags "s" (and "f" if set); else tags "f". */
    static boolean offeredTo(Product p, String f, String g, String account) {
        if (!p.tagT.isEmpty()) return Arrays.asList(p.tagT.split(",")).contains(account);
        if (!p.tagS.isEmpty()) {
            return Arrays.asList(p.tagS.split(",")).contains(g) && (p.tagF.isEmpty() || Arrays.asList(p.tagF.split(",")).contains(f));
        }
        return !p.tagF.isEmpty() && Arrays.asList(p.tagF.split(",")).contains(f);
    }

    static JsonObject appointmentRow(State s, Appointment a) {
        Product p = s.product(a.productId);
        Transfer t = a.transferId == 0 ? null : s.transfer(a.transferId);
        JsonObject o = new JsonObject();
        o.addProperty("appointmentId", a.id);
        o.addProperty("type", t == null ? 0 : 1);
        o.addProperty("productCode", p == null ? "" : p.code);
        o.addProperty("productName", p == null ? "" : p.name);
        o.addProperty("productShortName", p == null ? "" : p.name);
        o.addProperty("delegationCode", t == null ? "" : LoginArea.delegationCode(t));
        o.addProperty("contractCode", t == null ? "" : LoginArea.contractCode(s, t));
        o.addProperty("appointmentAmount", money(a.amount));
        o.addProperty("appointmentDate", a.createTime);
        o.addProperty("status", "done".equals(a.status) ? "deal" : "cancelled".equals(a.status) ? "cancel" : "success");
        String buyerContract = "";
        if ("done".equals(a.status)) {
            for (Holding h : s.holdingsOf(a.account)) {
                if (p != null && h.productId == p.id && (t == null ? h.fromTransferId == 0 : h.fromTransferId == t.id)) buyerContract = contractCode(p, h);
            }
        }
        o.addProperty("buyerContractCode", buyerContract);
        o.addProperty("dealDate", t != null && "done".equals(a.status) ? t.dealTime : "");
        return o;
    }

    /** The users who registered with the phone as their referrer, newest first. */
    static List<User> friends(State s, String phone) {
        List<User> out = new ArrayList<>();
        for (User u : s.users) if (phone.equals(u.referrerPhone)) out.add(u);
        out.sort(Comparator.comparing((User u) -> u.registTime, Comparator.reverseOrder()));
        return out;
    }

    static JsonObject friendJson(User u) {
        return Json.obj("name", u.name, "phone", u.phone, "createDate", u.registTime.length() >= 10 ? u.registTime.substring(0, 10) : u.registTime,
                "isHsUser", u.hsUser);
    }

    /** The rows of page pageIndex (from 0) of pageSize (default 20). */
    static JsonArray page(Request req, JsonArray all) {
        int pageIndex = Math.max(0, req.intValue("pageIndex", 0));
        int pageSize = req.intValue("pageSize", 20);
        if (pageSize <= 0) pageSize = 20;
        JsonArray out = new JsonArray();
        for (int i = pageIndex * pageSize; i < all.size() && i < (pageIndex + 1) * pageSize; i++) out.add(all.get(i));
        return out;
    }
}
