// Part of the stand-in server for the app (not the real server): login, registration and the logged-in main screen.
package com.zalvoto.zqfaeandroid.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;

/**
 * Area "login": the login and registration screens (codes, password, reset), the user object they
 * hand to the app, the HS login, and the tabs of the logged-in main screen (finance lists, transfer
 * lists, discover pages, mine data).
 */
public final class LoginArea implements Area {
    /** How long a code that was sent may be used. */
    static final long CODE_TTL_MILLIS = 10 * 60 * 1000L;
    /** How long a verified registration / reset code may be used by the next step. */
    static final long VERIFIED_TTL_MILLIS = 30 * 60 * 1000L;

    static final String REGIST = "regist";
    static final String LOGIN = "login";
    static final String FORGET = "forgetLoginPwd";
    /** Purpose of the entry a successful verify leaves for the step after it. */
    static final String VERIFIED = "Verified";

    private static final Pattern PHONE = Pattern.compile("1\\d{10}");

    @Override
    public void register(Registry r, State state) {
        // ---- registration ----
        r.post("uc/isRegisted", req -> {
            String phone = phone(req);
            return Json.obj("isRegisted", req.state().user(phone) != null);
        });
        r.post("uc/sendRegistCode", req -> {
            String phone = phone(req);
            if (req.state().user(phone) != null) throw new Fail(1, "该手机号已注册，请直接登录");
            req.state().sendCode(phone, REGIST);
            return null;
        });
        r.post("uc/verifyRegistCode", req -> verify(req.state(), phone(req), REGIST, req.str("code")));
        r.post("uc/registAndLogin", LoginArea::registAndLogin);

        // ---- login ----
        r.post("uc/login", req -> {
            State s = req.state();
            User u = existing(s, phone(req));
            if (!u.password.equals(req.need("password"))) throw new Fail(1, "密码错误");
            return userJson(s, u, s.newToken(u.account));
        });
        r.post("uc/sendLoginVerifyCode", req -> {
            User u = registered(req.state(), phone(req));
            req.state().sendCode(u.phone, LOGIN);
            return null;
        });
        r.post("uc/loginByVerifyCode", req -> {
            State s = req.state();
            User u = existing(s, phone(req));
            checkCode(s, u.phone, LOGIN, req.str("code"), CODE_TTL_MILLIS);
            return userJson(s, u, s.newToken(u.account));
        });
        r.hs("LoginByAccountRequest", req -> {
            State s = req.state();
            User u = s.user(req.str("loginAccount"));
            if (u == null) throw new Fail("1001", "用户不存在");
            if (!u.password.equals(req.str("userPsw"))) throw new Fail("1002", "密码错误");
            if (!u.hsUser) throw new Fail("1003", "该用户未开通资金账户");
            JsonObject o = hsLogin(u);
            o.addProperty("tokenId", s.newToken(u.account));
            return o;
        });
        r.post("uc/getUserDataFromHs", req -> {
            State s = req.state();
            User u = account(s, req);
            if (!u.hsUser) throw new Fail(1, "该用户未开通资金账户");
            String member = req.str("memberAccount", "");
            String fund = req.str("fundAccount", "");
            if (!member.isEmpty() && !member.equals(u.hsMemberAccount) || !fund.isEmpty() && !fund.equals(u.hsFundAccount)) {
                throw new Fail(1, "资金账户信息不符");
            }
            return hsData(s, u);
        });

        // ---- forgotten password ----
        r.post("uc/sendForgetLoginPwdCode", req -> {
            User u = registered(req.state(), phone(req));
            req.state().sendCode(u.phone, FORGET);
            return null;
        });
        r.post("uc/verifyForgetLoginPwdCode", req -> {
            existing(req.state(), phone(req));
            return verify(req.state(), phone(req), FORGET, req.str("code"));
        });
        r.post("uc/resetLoginPwd", req -> {
            State s = req.state();
            User u = existing(s, phone(req));
            String pwd = req.need("newPwd");
            checkCode(s, u.phone, FORGET + VERIFIED, req.str("code"), VERIFIED_TTL_MILLIS);
            u.password = pwd;
            return null;
        });

        // ---- mine tab ----
        r.post("uc/getUserAssetData", req -> asset(req.state(), account(req.state(), req)));
        r.post("uc/getUserMineData", req -> {
            State s = req.state();
            User u = account(s, req);
            if (!u.hsUser) throw new Fail(1, "请先开通资金账户");
            JsonObject o = asset(s, u);
            o.addProperty("userGrade", u.grade);
            o.addProperty("unreadInmailCount", unread(s, u));
            return o;
        });
        r.post("li/getUnreadInmailCountAndNewVersion", req -> {
            State s = req.state();
            User u = account(s, req);
            JsonObject o = MainArea.checkUpdate(s, req.intValue("versionCode", 0), "1".equals(req.str("toNewest", "0")));
            o.addProperty("unreadInmailCount", unread(s, u));
            return o;
        });

        // ---- finance tab ----
        r.post("cr/getOptimalGroupProducts", req -> optimalGroups(req.state()));
        r.post("cr/getHonorProductList", req -> {
            JsonArray a = new JsonArray();
            for (Product p : listed(req.state(), false)) a.add(productJson(p));
            return a;
        });
        r.post("cr/getOnlineTransferProducts", req -> transfers(req, true));
        r.post("cr/getOfflineTransferProducts", req -> transfers(req, false));
        r.post("cr/getOnlineTransferredProductStatisticalData", req -> transferStatistics(req.state()));

        // ---- discover tab ----
        r.post("cr/getV4AppLiDiscoverActivityPageData", req -> {
            State s = req.state();
            return discover(s, "activity", broker(s, account(s, req)));
        });
        r.post("cr/getV4AppLiDiscoverInformationPageData", req -> discover(req.state(), "information", null));

        // ---- home tab ----
        r.post("cr/getV4AppLiHomePageData", req -> home(req.state()));
    }

    // ---------------------------------------------------------------- users

    /** The "phone" of the request, which must look like a mobile number. */
    static String phone(Request req) {
        String phone = req.need("phone").replace(" ", "");
        if (!PHONE.matcher(phone).matches()) throw new Fail(1, "手机号格式不正确");
        return phone;
    }

    /** The user of a phone a code is to be sent to. */
    static User registered(State s, String phone) {
        if (s.user(phone) == null) throw new Fail(1, "该手机号未注册");
        return existing(s, phone);
    }

    /** The user of a phone that logs in (or resets its password); frozen accounts are refused. */
    static User existing(State s, String phone) {
        User u = s.user(phone);
        if (u == null) throw new Fail(1, "用户不存在");
        if (u.status != 1) throw new Fail(2, "该账户已被冻结，请联系客服");
        return u;
    }

    /** The user named by the request's "account" (or "phone"). */
    static User account(State s, Request req) {
        String key = req.str("account");
        if (key == null || key.isBlank()) key = req.str("phone");
        if (key == null || key.isBlank()) throw new Fail(1, "缺少参数 account");
        User u = s.user(key.trim());
        if (u == null) throw new Fail(1, "用户不存在");
        return u;
    }

    private static Object registAndLogin(Request req) {
        State s = req.state();
        String phone = phone(req);
        if (s.user(phone) != null) throw new Fail(1, "该手机号已注册，请直接登录");
        String pwd = req.need("loginPassword");
        String referrer = req.str("referrerPhone", "").replace(" ", "");
        if (referrer.equals(phone)) throw new Fail(1, "推荐人不能是自己");
        checkCode(s, phone, REGIST + VERIFIED, req.str("code"), VERIFIED_TTL_MILLIS);
        User u = new User();
        u.account = newAccount(s);
        u.phone = phone;
        u.password = pwd;
        u.referrerPhone = referrer;
        User ref = referrer.isEmpty() ? null : s.user(referrer);
        u.referrerName = ref == null ? "" : ref.name;
        u.registSource = req.intValue("registSource", 2);
        u.registTime = s.now();
        s.users.add(u);
        return userJson(s, u, s.newToken(u.account));
    }

    /** "ZQ" and one more than the largest number of the accounts so far. */
    static String newAccount(State s) {
        long max = 10000000L;
        for (User u : s.users) {
            if (u.account.startsWith("ZQ")) {
                try {
                    max = Math.max(max, Long.parseLong(u.account.substring(2)));
                } catch (NumberFormatException ignored) {
                    // not one of ours
                }
            }
        }
        return "ZQ" + (max + 1);
    }

    /**
     * The user object of uc/login, uc/loginByVerifyCode and uc/registAndLogin: the fields of the
     * app's UserInfo under the same names, plus userHsInfo (as uc/getUserDataFromHs and the HS
     * login give it) for an HS user.
     */
    static JsonObject userJson(State s, User u, String token) {
        JsonObject o = new JsonObject();
        o.addProperty("account", u.account);
        o.addProperty("phone", u.phone);
        o.addProperty("password", u.password);
        o.addProperty("status", u.status);
        o.addProperty("name", u.name);
        o.addProperty("certNo", u.certNo);
        o.addProperty("certType", u.certType);
        o.addProperty("sex", u.sex.isEmpty() ? "" : "女".equals(u.sex) ? "F" : "M");
        o.addProperty("birth", u.birth);
        o.addProperty("location", u.location);
        o.addProperty("email", u.email);
        o.addProperty("userType", u.userType);
        o.addProperty("grade", u.grade);
        o.addProperty("hasHeadImage", u.hasHeadImage);
        o.addProperty("alreadySetPayPassword", u.payPasswordSet());
        o.add("userTag", Json.obj("f", u.tagF, "s", u.tagS));
        o.addProperty("isHsUser", u.hsUser);
        o.addProperty("hsUserId", u.hsUser ? u.hsUserId : -999L);
        o.addProperty("hsMemberAccount", u.hsMemberAccount);
        o.addProperty("hsFundAccount", u.hsFundAccount);
        o.addProperty("registSource", u.registSource);
        o.addProperty("registTime", u.registTime);
        o.addProperty("onlineReferrerName", u.referrerName);
        o.addProperty("onlineReferrerPhone", u.referrerPhone);
        o.addProperty("offlineReferrerName", "");
        o.addProperty("offlineReferrerPhone", "");
        o.addProperty("brokerAccount", broker(s, u).get("account").getAsString());
        o.addProperty("isQualified", u.isQualified);
        o.addProperty("qualifiedDate", DiscoverArea.time(u.qualifiedDate));
        o.addProperty("qualifiedValidateDay", u.qualifiedValidateDay);
        o.addProperty("qualifiedPicCount", u.qualifiedPicCount);
        o.addProperty("token", token);
        if (u.hsUser) {
            JsonObject hs = hsLogin(u);
            hs.addProperty("tokenId", token);
            for (Map.Entry<String, JsonElement> e : hsData(s, u).entrySet()) hs.add(e.getKey(), e.getValue());
            o.add("userHsInfo", hs);
        }
        return o;
    }

    /** What the HS login answers besides code/result (tokenId is added by the caller). */
    static JsonObject hsLogin(User u) {
        JsonObject o = new JsonObject();
        o.addProperty("userId", u.hsUserId);
        o.addProperty("parentId", 0);
        o.addProperty("loginAccount", u.phone);
        o.addProperty("memberAccount", u.hsMemberAccount);
        o.addProperty("fundAccount", u.hsFundAccount);
        o.addProperty("name", u.name);
        return o;
    }

    /** uc/getUserDataFromHs: bankCardInfo (absent without a card), riskAssessmentInfo, assetInfo. */
    static JsonObject hsData(State s, User u) {
        JsonObject o = new JsonObject();
        if (u.bankCardNo != null && !u.bankCardNo.isEmpty()) {
            JsonObject card = new JsonObject();
            card.addProperty("cardNumber", u.bankCardNo);
            card.addProperty("bank", u.bankName);
            card.addProperty("cardType", "借记卡");
            card.addProperty("bindChannel", u.bindChannel);
            card.addProperty("isNeedActive", u.cardNeedActive);
            card.addProperty("bankCard", u.bankCardNo);    // the names of QueryBankBindRequest's bankAccountBo
            card.addProperty("bankName", u.bankName);
            o.add("bankCardInfo", card);
        }
        o.add("riskAssessmentInfo", Json.obj("point", u.riskPoint, "riskType", u.riskType, "assessAnswer", u.riskAnswer));
        o.add("assetInfo", asset(s, u));
        return o;
    }

    // ---------------------------------------------------------------- codes

    /**
     * Checks code against the last code of that purpose sent to phone and marks it used; a wrong,
     * used or expired code is an error answer.
     */
    static void checkCode(State s, String phone, String purpose, String code, long ttlMillis) {
        if (code == null || code.isBlank()) throw new Fail(1, "请输入验证码");
        SmsCode last = null;
        for (int i = s.codes.size() - 1; i >= 0 && last == null; i--) {
            SmsCode c = s.codes.get(i);
            if (c.phone.equals(phone) && c.purpose.equals(purpose)) last = c;
        }
        if (last == null) throw new Fail(1, "请先获取验证码");
        if (last.used) throw new Fail(1, "验证码已失效，请重新获取");
        if (System.currentTimeMillis() - last.sentAt > ttlMillis) throw new Fail(1, "验证码已过期，请重新获取");
        if (!s.useCode(phone, purpose, code)) throw new Fail(1, "验证码错误");
    }

    /**
     * Verifies a code (registration or reset) and leaves a verified entry with the same code,
     * which the next step (registAndLogin, resetLoginPwd) must send again.
     */
    static JsonObject verify(State s, String phone, String purpose, String code) {
        checkCode(s, phone, purpose, code, CODE_TTL_MILLIS);
        SmsCode v = new SmsCode();
        v.phone = phone;
        v.purpose = purpose + VERIFIED;
        v.code = code.trim();
        v.sentAt = System.currentTimeMillis();
        s.codes.add(v);
        return Json.obj("verifyResult", true);
    }

    // ---------------------------------------------------------------- assets and mail

    /**
     * The asset figures of a user (names of the app's AssetInfo), with the profit figures also in
     * moreUserAssetData: available = balance, freeze = frozen, money = both, product value = the
     * holdings still held (or on transfer), total = money + product value.
     */
    static JsonObject asset(State s, User u) {
        BigDecimal productValue = BigDecimal.ZERO, expect = BigDecimal.ZERO, payed = BigDecimal.ZERO,
                yesterday = BigDecimal.ZERO, onTransfer = BigDecimal.ZERO, transferProfit = BigDecimal.ZERO;
        LocalDate y = s.today().minusDays(1);
        List<Holding> holdings = s.holdingsOf(u.account);
        for (Holding h : holdings) {
            boolean held = "holding".equals(h.status) || "transferring".equals(h.status);
            if (held) {
                productValue = productValue.add(h.amount);
                expect = expect.add(h.expectedIncome);
                Product p = s.product(h.productId);
                LocalDate from = date(h.valueDate), to = date(h.dueDate);
                if (p != null && from != null && !y.isBefore(from) && (to == null || y.isBefore(to))) {
                    yesterday = yesterday.add(h.amount.multiply(p.rate).divide(BigDecimal.valueOf(36500), 2, RoundingMode.HALF_UP));
                }
            }
            if ("transferring".equals(h.status)) onTransfer = onTransfer.add(h.amount);
            if ("ended".equals(h.status)) payed = payed.add(h.expectedIncome);
        }
        for (Transfer t : s.transfers) {
            if (u.account.equals(t.seller) && "transferred".equals(t.status)) {
                transferProfit = transferProfit.add(t.price.subtract(t.amount));
            }
        }
        BigDecimal money = u.balance.add(u.frozen);
        BigDecimal total = money.add(productValue);
        BigDecimal totalProfit = payed.add(transferProfit);

        JsonObject more = new JsonObject();
        more.addProperty("totalProfit", money(totalProfit));
        more.addProperty("transferProfit", money(transferProfit));
        more.addProperty("payedProfit", money(payed));
        more.addProperty("transferSurplus", money(onTransfer));
        more.addProperty("expectHoldIncome", money(expect));
        more.addProperty("yesterdayHoldProfit", money(yesterday));

        JsonObject o = new JsonObject();
        o.addProperty("account", u.account);
        o.addProperty("availableAmount", money(u.balance));
        o.addProperty("totalAssets", money(total));
        o.addProperty("canGetBalance", money(u.balance));
        o.addProperty("moneyAmount", money(money));
        o.addProperty("moneyFreeze", money(u.frozen));
        o.addProperty("productValue", money(productValue));
        for (Map.Entry<String, JsonElement> e : more.entrySet()) o.add(e.getKey(), e.getValue());
        o.addProperty("isFreshHand", holdings.isEmpty());
        o.add("moreUserAssetData", more);
        return o;
    }

    static int unread(State s, User u) {
        int n = 0;
        for (Mail m : s.mailsOf(u.account)) if (!m.read) n++;
        return n;
    }

    // ---------------------------------------------------------------- products

    /** Products of one kind (online or not) that are not ended: on sale first, then by id. */
    static List<Product> listed(State s, boolean online) {
        List<Product> out = new ArrayList<>();
        for (Product p : s.products) if (p.online() == online && !"ended".equals(p.status)) out.add(p);
        out.sort(Comparator.comparing((Product p) -> !onSale(p)).thenComparingLong(p -> p.id));
        return out;
    }

    static boolean onSale(Product p) {
        return "onsale".equals(p.status) && p.remainingAmount.signum() > 0;
    }

    /** A product as the app's product rows read it. */
    static JsonObject productJson(Product p) {
        JsonObject o = new JsonObject();
        o.addProperty("productId", p.id);
        o.addProperty("productCode", p.code);
        o.addProperty("productName", p.name);
        o.addProperty("productShortName", p.name);
        o.addProperty("productRate", plain(p.rate));
        o.addProperty("addingRate", plain(p.addingRate));
        JsonArray gradients = new JsonArray();
        for (Product.Gradient g : p.gradients) gradients.add(Json.obj("min", plain(g.min), "max", plain(g.max), "gradientRate", plain(g.rate)));
        o.addProperty("isGradient", gradients.size() > 0);
        o.add("gradientRate", gradients);
        o.addProperty("deadline", p.periodDays);
        o.addProperty("startAmount", plain(p.startAmount));
        o.addProperty("remainingAmount", plain(p.remainingAmount));
        o.addProperty("totalAmount", plain(p.totalAmount));
        boolean sale = onSale(p);
        o.addProperty("sellingStatus", sale ? 0 : 1);
        o.addProperty("sellingStatusDesc", sale ? "在售" : "ended".equals(p.status) ? "已结束" : "已售罄");
        o.addProperty("riskLevel", p.riskLevel);
        o.addProperty("tags", p.riskLevel);          // the risk level as the row's one tag
        o.addProperty("tagsType", p.riskLevel.isEmpty() ? "" : "0");
        o.addProperty("isFresh", p.fresh);
        o.addProperty("isTransfer", p.transferable);
        o.add("attrName", p.online()
                ? Json.obj("expectRateShort", "预期年化收益率", "startAmountShort", "起投")
                : Json.obj("expectRateShort", "业绩比较基准", "startAmountShort", "起购"));
        return o;
    }

    /** The online products grouped by term: each group with its products and how many are on sale. */
    static JsonArray optimalGroups(State s) {
        Map<Integer, List<Product>> groups = new TreeMap<>();
        for (Product p : listed(s, true)) groups.computeIfAbsent(band(p.periodDays), k -> new ArrayList<>()).add(p);
        JsonArray out = new JsonArray();
        for (Map.Entry<Integer, List<Product>> g : groups.entrySet()) {
            JsonArray products = new JsonArray();
            int selling = 0;
            for (Product p : g.getValue()) {
                products.add(productJson(p));
                if (onSale(p)) selling++;
            }
            JsonObject o = new JsonObject();
            o.addProperty("productTypeName", BAND_NAMES[g.getKey()]);
            o.addProperty("sellProductCount", selling);
            o.add("products", products);
            out.add(o);
        }
        return out;
    }

    private static final String[] BAND_NAMES = {"短期理财（30天以内）", "稳健理财（31-180天）", "长期理财（180天以上）"};

    private static int band(int days) {
        return days <= 30 ? 0 : days <= 180 ? 1 : 2;
    }

    // ---------------------------------------------------------------- transfers

    /** Transfer rows of online or offline products, open ones first, paged by pageIndex/pageSize. */
    static JsonArray transfers(Request req, boolean online) {
        State s = req.state();
        int pageIndex = Math.max(0, req.intValue("pageIndex", 0));
        int pageSize = req.intValue("pageSize", 20);
        if (pageSize <= 0) pageSize = 20;
        List<Transfer> list = new ArrayList<>();
        for (Transfer t : s.transfers) {
            Product p = s.product(t.productId);
            if (p == null || p.online() != online) continue;
            if ("transferring".equals(t.status) || "transferred".equals(t.status)) list.add(t);
        }
        list.sort(Comparator.comparing((Transfer t) -> !"transferring".equals(t.status))
                .thenComparing((Transfer t) -> "transferring".equals(t.status) ? t.createTime : t.dealTime, Comparator.reverseOrder())
                .thenComparing((Transfer t) -> t.id, Comparator.reverseOrder()));
        JsonArray out = new JsonArray();
        for (int i = pageIndex * pageSize; i < list.size() && i < (pageIndex + 1) * pageSize; i++) {
            out.add(transferJson(s, list.get(i)));
        }
        return out;
    }

    /** The delegation code of a transfer (what the transfer detail page asks by). */
    static String delegationCode(Transfer t) {
        return String.valueOf(t.id);
    }

    /** The contract code shown for a transfer: the product code and the holding. */
    static String contractCode(State s, Transfer t) {
        Product p = s.product(t.productId);
        return (p == null ? "ZQ" : p.code) + "-" + t.holdingId;
    }

    /** A transfer row: {product, transfer, extra}. */
    static JsonObject transferJson(State s, Transfer t) {
        Product p = s.product(t.productId);
        Holding h = s.holding(t.holdingId);
        boolean dealt = "transferred".equals(t.status);
        LocalDate from = dealt && date(t.dealTime) != null ? date(t.dealTime) : s.today();
        LocalDate due = h == null ? null : date(h.dueDate);
        int leftDays = due == null ? 0 : (int) Math.max(0, ChronoUnit.DAYS.between(from, due));
        String leftRate = plain(leftRate(t, h, p, leftDays));

        JsonObject transfer = new JsonObject();
        transfer.addProperty("delegationCode", delegationCode(t));
        transfer.addProperty("contractCode", contractCode(s, t));
        transfer.addProperty("delegateStatus", dealt ? "success" : "delegating");
        transfer.addProperty("transferAmount", money(t.amount));
        transfer.addProperty("transferPrice", money(t.price));
        transfer.addProperty("delegateDate", t.createTime);
        transfer.addProperty("dealDate", t.dealTime);
        transfer.addProperty("leftRate", leftRate);
        transfer.addProperty("leftDays", leftDays);

        JsonObject extra = new JsonObject();
        extra.addProperty("rightTagDesc", dealt ? "已转让" : "转让中");
        extra.addProperty("leftRate", leftRate);
        extra.addProperty("leftDays", leftDays);
        extra.addProperty("transferPrice", money(t.price));
        if (dealt) {
            LocalDateTime a = time(t.createTime), b = time(t.dealTime);
            if (a != null && b != null) extra.addProperty("dealSeconds", Math.max(0, Duration.between(a, b).getSeconds()));
        }

        JsonObject o = new JsonObject();
        o.add("product", p == null ? new JsonObject() : productJson(p));
        o.add("transfer", transfer);
        o.add("extra", extra);
        return o;
    }

    /**
     * The buyer's yearly rate in percent: what the transferred part pays at maturity (principal and
     * its share of the expected income) over the price, for the days left; the product rate when no
     * days are left.
     */
    static BigDecimal leftRate(Transfer t, Holding h, Product p, int leftDays) {
        BigDecimal productRate = p == null ? BigDecimal.ZERO : p.rate;
        if (h == null || leftDays <= 0 || t.price.signum() <= 0 || h.amount.signum() <= 0) return productRate.setScale(2, RoundingMode.HALF_UP);
        BigDecimal income = h.expectedIncome.multiply(t.amount).divide(h.amount, 10, RoundingMode.HALF_UP);
        BigDecimal gain = t.amount.add(income).subtract(t.price);
        return gain.multiply(BigDecimal.valueOf(36500)).divide(t.price.multiply(BigDecimal.valueOf(leftDays)), 2, RoundingMode.HALF_UP);
    }

    /** How many online transfers were dealt, and how many of them within a day of being put up. */
    static JsonObject transferStatistics(State s) {
        int dealt = 0, fast = 0;
        for (Transfer t : s.transfers) {
            Product p = s.product(t.productId);
            if (p == null || !p.online() || !"transferred".equals(t.status)) continue;
            dealt++;
            LocalDateTime a = time(t.createTime), b = time(t.dealTime);
            if (a != null && b != null && Duration.between(a, b).getSeconds() < 86400) fast++;
        }
        if (dealt == 0) throw new Fail(1, "暂无转让成交数据");
        return Json.obj("transferredProductsCount", String.valueOf(dealt), "fastTransferredProductCount", String.valueOf(fast));
    }

    // ---------------------------------------------------------------- discover

    /**
     * The sections of a discover screen from the active pages of that screen: {type, name, count,
     * pages}. The activity screen always has section 0, which also carries the user's broker.
     */
    static JsonArray discover(State s, String screen, JsonObject broker) {
        LocalDate today = s.today();
        Map<Integer, List<DiscoverPage>> sections = new TreeMap<>();
        if (broker != null) sections.put(0, new ArrayList<>());
        for (DiscoverPage d : s.discoverPages) {
            if (screen.equals(d.screen) && active(d, today)) sections.computeIfAbsent(d.section, k -> new ArrayList<>()).add(d);
        }
        JsonArray out = new JsonArray();
        for (Map.Entry<Integer, List<DiscoverPage>> e : sections.entrySet()) {
            List<DiscoverPage> pages = e.getValue();
            pages.sort(Comparator.comparing((DiscoverPage d) -> d.createDate, Comparator.reverseOrder())
                    .thenComparing((DiscoverPage d) -> d.id, Comparator.reverseOrder()));
            JsonArray arr = new JsonArray();
            String name = "";
            for (DiscoverPage d : pages) {
                arr.add(linkPage(d));
                if (name.isEmpty()) name = d.sectionName;
            }
            JsonObject o = new JsonObject();
            o.addProperty("type", e.getKey());
            o.addProperty("name", name.isEmpty() && e.getKey() == 0 ? "精彩活动" : name);
            o.addProperty("count", pages.size());
            o.add("pages", arr);
            if (e.getKey() == 0 && broker != null) o.add("broker", broker);
            out.add(o);
        }
        return out;
    }

    /**
     * The rows of the home tab, each {type, name, count, data}: 0 the links (banner, marquee and
     * introduce groups from the "home" pages of sections 0-2), 1 the online products on sale, 2 the
     * open online transfers, 3 the special assets (home pages of section 3), 4 the bottom.
     */
    static JsonArray home(State s) {
        JsonArray links = new JsonArray();
        JsonArray special = new JsonArray();
        for (JsonElement e : discover(s, "home", null)) {
            JsonObject section = e.getAsJsonObject();
            if (section.get("type").getAsInt() < 3) links.add(section);
            else special = section.getAsJsonArray("pages");
        }
        JsonArray products = new JsonArray();
        for (Product p : listed(s, true)) if (onSale(p)) products.add(productJson(p));
        JsonArray open = new JsonArray();
        for (Transfer t : s.transfers) {
            Product p = s.product(t.productId);
            if (p != null && p.online() && "transferring".equals(t.status)) open.add(transferJson(s, t));
        }
        JsonArray out = new JsonArray();
        out.add(homeRow(0, "", links));
        out.add(homeRow(1, "优选理财", products));
        out.add(homeRow(2, "转让专区", open));
        out.add(homeRow(3, "特色资产", special));
        out.add(homeRow(4, "", new JsonArray()));
        return out;
    }

    private static JsonObject homeRow(int type, String name, JsonArray data) {
        JsonObject o = Json.obj("type", type, "name", name, "count", data.size());
        o.add("data", data);
        return o;
    }

    static boolean active(WelcomePage w, LocalDate today) {
        if (!w.enabled) return false;
        LocalDate b = date(w.beginDate), e = date(w.endDate);
        return (b == null || !today.isBefore(b)) && (e == null || !today.isAfter(e));
    }

    /** A page with the link-page fields the app reads (flags as 1/0). */
    static JsonObject linkPage(DiscoverPage d) {
        JsonObject o = new JsonObject();
        o.addProperty("id", d.id);
        o.addProperty("type", d.type);
        o.addProperty("typeInfo", d.typeInfo);
        o.addProperty("showAsType", d.showAsType);
        o.addProperty("needUserInfo", d.needUserInfo ? 1 : 0);
        o.addProperty("imageUrl", d.imageUrl);
        o.addProperty("linkUrl", d.linkUrl);
        o.addProperty("linkTitle", d.linkTitle);
        o.addProperty("linkSubTitle", d.linkSubTitle);
        o.addProperty("description", d.description);
        o.addProperty("subDescription", d.subDescription);
        o.addProperty("canInsidePage", d.canInsidePage ? 1 : 0);
        o.addProperty("canShare", d.canShare ? 1 : 0);
        o.addProperty("thumbImageUrl", d.thumbImageUrl);
        o.addProperty("createDate", DiscoverArea.time(d.createDate));
        return o;
    }

    /**
     * The user's broker, from the online referrer: account (the referrer's account when the
     * referrer is a user, else the referrer's phone; "" without a referrer), name, phone, sex
     * ("F"/"M") and hasHeadImage.
     */
    static JsonObject broker(State s, User u) {
        JsonObject o = new JsonObject();
        String phone = u.referrerPhone == null ? "" : u.referrerPhone;
        User ref = phone.isEmpty() ? null : s.user(phone);
        o.addProperty("account", ref != null ? ref.account : phone);
        o.addProperty("name", !u.referrerName.isEmpty() ? u.referrerName : ref != null ? ref.name : "");
        o.addProperty("phone", phone);
        o.addProperty("sex", ref == null ? "" : "女".equals(ref.sex) ? "F" : "M");
        o.addProperty("hasHeadImage", ref != null && ref.hasHeadImage);
        return o;
    }

    // ---------------------------------------------------------------- helpers

    static String money(BigDecimal v) {
        return (v == null ? BigDecimal.ZERO : v).setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    static String plain(BigDecimal v) {
        return (v == null ? BigDecimal.ZERO : v).stripTrailingZeros().toPlainString();
    }

    static LocalDate date(String text) {
        if (text == null || text.length() < 10) return null;
        try {
            return LocalDate.parse(text.substring(0, 10), State.DATE);
        } catch (RuntimeException e) {
            return null;
        }
    }

    static LocalDateTime time(String text) {
        if (text == null || text.isEmpty()) return null;
        try {
            return LocalDateTime.parse(text, State.TIME);
        } catch (RuntimeException e) {
            LocalDate d = date(text);
            return d == null ? null : d.atStartOfDay();
        }
    }
}
