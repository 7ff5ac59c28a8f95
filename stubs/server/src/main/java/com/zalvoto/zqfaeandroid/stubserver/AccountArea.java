// Part of the stand-in server for the app (not the real server): account, money in and out, cards, passwords, real name.
package com.zalvoto.zqfaeandroid.stubserver;

import static com.zalvoto.zqfaeandroid.stubserver.LoginArea.date;
import static com.zalvoto.zqfaeandroid.stubserver.LoginArea.money;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import java.math.BigDecimal;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Area "account": real-name check and opening the fund account (HS), bank cards, withdrawals
 * (HS channel FundOutReqeust), the money record, the pay-back calendar, pay and login passwords,
 * the head image, e-mail and location.
 *
 * <p>Two things happen outside the app, at the bank: binding a card (on the bank's own signing
 * page, which the app shows in a web view) and transferring money into the fund account (the
 * fill-money page only tells the user where to transfer). {@link #bankBindCard} and
 * {@link #bankTransferIn} play the bank's part; they are also served as bank/bindCard and
 * bank/transferIn for runs by hand.
 */
public final class AccountArea implements Area {
    /** What a withdrawal may take out on a day that is not a working day. */
    static final BigDecimal NOT_WORK_DAY_LIMIT = new BigDecimal("50000");
    static final String OPEN_FUND_ACCOUNT = "reg_mobile";
    static final String FORGET_PAY = "forgetPayPwd";
    static final int MAX_HEAD_BYTES = 2 * 1024 * 1024;
    /** The channel of the cards bound at the bank's signing page (BindPingAnChannelActivity). */
    static final String PING_AN_CHANNEL = "pingan";

    private static final Pattern EMAIL = Pattern.compile("[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}");
    private static final Map<String, String> PROVINCES = Map.ofEntries(
            Map.entry("11", "北京"), Map.entry("12", "天津"), Map.entry("13", "河北"), Map.entry("14", "山西"),
            Map.entry("15", "内蒙古"), Map.entry("21", "辽宁"), Map.entry("22", "吉林"), Map.entry("23", "黑龙江"),
            Map.entry("31", "上海"), Map.entry("32", "江苏"), Map.entry("33", "浙江"), Map.entry("34", "安徽"),
            Map.entry("35", "福建"), Map.entry("36", "江西"), Map.entry("37", "山东"), Map.entry("41", "河南"),
            Map.entry("42", "湖北"), Map.entry("43", "湖南"), Map.entry("44", "广东"), Map.entry("45", "广西"),
            Map.entry("46", "海南"), Map.entry("50", "重庆"), Map.entry("51", "四川"), Map.entry("52", "贵州"),
            Map.entry("53", "云南"), Map.entry("54", "西藏"), Map.entry("61", "陕西"), Map.entry("62", "甘肃"),
            Map.entry("63", "青海"), Map.entry("64", "宁夏"), Map.entry("65", "新疆"));

    @Override
    public void register(Registry r, State state) {
        // ---- real name and fund account ----
        r.post("uc/verifyCertNo", req -> {
            State s = req.state();
            User u = LoginArea.account(s, req);
            String name = req.need("name");
            String certNo = req.need("certNo").toUpperCase();
            checkCertNo(s, u, certNo);
            JsonObject o = new JsonObject();
            o.addProperty("name", name);
            o.addProperty("certNo", certNo);
            o.addProperty("sex", sexOf(certNo));
            o.addProperty("birthday", birthOf(certNo));
            o.addProperty("location", PROVINCES.get(certNo.substring(0, 2)));
            return o;
        });
        r.hs("userMobileCodeRequest", req -> {
            State s = req.state();
            String phone = req.need("mobile");
            String bizType = req.need("bizType");
            User u = s.user(phone);
            if (u == null) throw new Fail("1001", "用户不存在");
            if (OPEN_FUND_ACCOUNT.equals(bizType) && u.hsUser) throw new Fail("1", "该用户已开通资金账户");
            s.sendCode(u.phone, bizType);
            return null;
        });
        r.post("uc/openFundAccount", req -> {
            State s = req.state();
            User u = LoginArea.account(s, req);
            if (u.hsUser) throw new Fail(1, "该用户已开通资金账户");
            String name = req.need("name");
            String certNo = req.need("certNo").toUpperCase();
            checkCertNo(s, u, certNo);
            LoginArea.checkCode(s, u.phone, OPEN_FUND_ACCOUNT, req.str("code"), LoginArea.CODE_TTL_MILLIS);
            long id = 880000;
            for (User x : s.users) id = Math.max(id, x.hsUserId);
            u.name = name;
            u.certNo = certNo;
            u.certType = "P01";
            u.sex = "M".equals(sexOf(certNo)) ? "男" : "女";
            u.birth = birthOf(certNo);
            if (u.location.isEmpty()) u.location = PROVINCES.get(certNo.substring(0, 2));
            u.hsUser = true;
            u.hsUserId = id + 1;
            u.hsMemberAccount = "M" + u.hsUserId;
            u.hsFundAccount = "F" + u.hsUserId;
            return Json.obj("hsUserId", u.hsUserId, "hsMemberAccount", u.hsMemberAccount, "hsFundAccount", u.hsFundAccount);
        });

        // ---- cards ----
        r.hs("QueryBankBindRequest", req -> {
            User u = byFund(req.state(), req.need("fundAccount"));
            JsonObject card = new JsonObject();
            card.addProperty("bankCard", u.bankCardNo);
            card.addProperty("bankName", u.bankName);
            card.addProperty("cardType", u.bankCardNo.isEmpty() ? "" : "借记卡");
            card.addProperty("bindChannel", u.bindChannel);
            card.addProperty("isNeedActive", u.cardNeedActive);
            return Json.obj("bankAccountBo", Json.array(card));
        });
        r.post("uc/getUserCardData", req -> {
            State s = req.state();
            User u = byFund(s, req.need("fundAccount"));
            JsonObject card = LoginArea.hsData(s, u).getAsJsonObject("bankCardInfo");
            if (card == null) throw new Fail(1, "未绑定银行卡");
            return Json.obj("card", card, "onNotWorkDayCanGetOneTime", money(NOT_WORK_DAY_LIMIT));
        });
        r.post("bank/bindCard", req -> {
            bankBindCard(req.state(), req.need("fundAccount"), req.need("cardNo"), req.str("bankName", ""));
            return null;
        });

        // ---- money in and out ----
        r.post("bank/transferIn", req -> {
            bankTransferIn(req.state(), req.need("fundAccount"), req.decimal("amount"));
            return null;
        });
        r.post("uc/getWithdrawInfo", req -> {
            LocalDate day = date(req.str("day", ""));
            if (day == null) day = req.state().today();
            return Json.obj("isWorkDay", workDay(day), "onNotWorkDayCanGetOneTime", money(NOT_WORK_DAY_LIMIT));
        });
        r.hs("FundOutReqeust", req -> {
            State s = req.state();
            User u = ProductArea.byMember(s, req.str("loginAccount"));
            if (u == null) throw new Fail("1001", "用户不存在");
            String fund = req.str("fundAccount", "");
            if (!fund.isEmpty() && !fund.equals(u.hsFundAccount)) throw new Fail("1", "资金账户信息不符");
            if (s.userByToken(req.str("token_id")) != u) throw new Fail("2", "登录状态已失效，请重新登录");
            ProductArea.checkPay(u, req.str("payPwd"), "1");
            if (u.bankCardNo.isEmpty()) throw new Fail("1", "请先绑定银行卡");
            BigDecimal amount = req.decimal("amount");
            if (amount == null || amount.signum() <= 0) throw new Fail("1", "请输入提现金额");
            if (amount.compareTo(u.balance) > 0) throw new Fail("1", "提现金额已超过可提现余额 " + money(u.balance) + " 元");
            if (!workDay(s.today()) && amount.compareTo(NOT_WORK_DAY_LIMIT) > 0) {
                throw new Fail("1", "非工作日单笔提现不能超过 " + money(NOT_WORK_DAY_LIMIT) + " 元");
            }
            u.balance = u.balance.subtract(amount);
            record(s, u, "提现", amount);
            return Json.obj("fundAccount", u.hsFundAccount, "amount", money(amount), "availableAmount", money(u.balance));
        });
        r.hs("QueryFundAccountRecordRequest", req -> {
            State s = req.state();
            User u = ProductArea.byMember(s, req.str("loginAccount"));
            if (u == null) throw new Fail("1001", "用户不存在");
            int page = Math.max(1, req.intValue("offset", 1));
            int perPage = req.intValue("perpage", 20);
            if (perPage <= 0) perPage = 20;
            List<JsonObject> rows = records(s, u);
            JsonArray out = new JsonArray();
            for (int i = (page - 1) * perPage; i < rows.size() && i < page * perPage; i++) out.add(rows.get(i));
            return Json.obj("fundAccountRecordBo", out);
        });
        r.post("cr/getPayBackCalendarData", req -> calendar(req.state(), LoginArea.account(req.state(), req)));

        // ---- passwords ----
        r.hs("userChangePwdRequest", req -> {
            State s = req.state();
            User u = s.user(req.need("loginAccount"));
            if (u == null) throw new Fail("1001", "用户不存在");
            if (!"payPwd".equals(req.str("pwdType"))) throw new Fail("1", "不支持的密码类型");
            if (!u.hsUser) throw new Fail("1", "请先开通资金账户");
            String oldPwd = req.str("oldPsw", "").trim();
            String newPwd = req.need("newPsw");
            if (oldPwd.isEmpty()) {
                if (u.payPasswordSet()) throw new Fail("1", "交易密码已设置");
            } else if (!u.payPasswordSet() || !u.payPassword.equalsIgnoreCase(oldPwd)) {
                throw new Fail("1", "原密码错误");
            }
            u.payPassword = newPwd;
            return null;
        });
        r.post("uc/sendForgetPayPwdCode", req -> {
            User u = LoginArea.registered(req.state(), LoginArea.phone(req));
            if (!u.hsUser) throw new Fail(1, "请先开通资金账户");
            req.state().sendCode(u.phone, FORGET_PAY);
            return null;
        });
        r.post("uc/verifyForgetPayPwdCode", req -> {
            LoginArea.existing(req.state(), LoginArea.phone(req));
            return LoginArea.verify(req.state(), LoginArea.phone(req), FORGET_PAY, req.str("code"));
        });
        r.post("uc/resetPayPwd", req -> {
            State s = req.state();
            User u = LoginArea.existing(s, LoginArea.phone(req));
            String pwd = req.need("newPwd");
            LoginArea.checkCode(s, u.phone, FORGET_PAY + LoginArea.VERIFIED, req.str("code"), LoginArea.VERIFIED_TTL_MILLIS);
            u.payPassword = pwd;
            return null;
        });
        r.post("uc/modifyLoginPwd", req -> {
            State s = req.state();
            User u = LoginArea.existing(s, LoginArea.phone(req));
            if (!u.password.equals(req.need("oldPwd"))) throw new Fail(1, "原登录密码错误");
            u.password = req.need("newPwd");
            s.sessions.values().removeIf(x -> x.account.equals(u.account));   // log in again with the new one
            return null;
        });

        // ---- personal info ----
        r.post("uc/setUserEmailAddress", req -> {
            User u = LoginArea.account(req.state(), req);
            String email = req.str("email", "").trim();
            if (!email.isEmpty() && !EMAIL.matcher(email).matches()) throw new Fail(1, "邮箱格式不正确");
            u.email = email;
            return Json.obj("email", email);
        });
        r.post("uc/setUserLocation", req -> {
            User u = LoginArea.account(req.state(), req);
            String location = req.str("location", "").trim();
            if (location.length() > 50) throw new Fail(1, "所在地不能超过 50 个字");
            u.location = location;
            return Json.obj("location", location);
        });
        r.post("uc/uploadHeadImage", req -> {
            State s = req.state();
            User u = LoginArea.account(s, req);
            Multipart.Part head = req.file("files");
            if (head == null || head.size() == 0) throw new Fail(1510, "请选择头像图片");
            if (head.size() > MAX_HEAD_BYTES) throw new Fail(1510, "头像图片不能超过 2MB");
            if (!image(head.bytes)) throw new Fail(1510, "头像须为 JPG 或 PNG 图片");
            s.servedFiles.put("heads/" + u.account + ".jpg", head.bytes);
            u.hasHeadImage = true;
            return Json.obj("hasHeadImage", true);
        });
    }

    // ---------------------------------------------------------------- the bank's side

    /** The bank's signing page bound a card to the fund account. */
    public static void bankBindCard(State s, String fundAccount, String cardNo, String bankName) {
        synchronized (s) {
            User u = byFund(s, fundAccount);
            String number = cardNo.replace(" ", "");
            if (!number.matches("\\d{12,19}")) throw new Fail(1, "银行卡号不正确");
            u.bankCardNo = number;
            u.bankName = bankName == null ? "" : bankName;
            u.bindChannel = PING_AN_CHANNEL;
            u.cardNeedActive = false;
        }
    }

    /** A bank transfer into the fund account arrived: the balance grows and a 充值 record appears. */
    public static void bankTransferIn(State s, String fundAccount, BigDecimal amount) {
        synchronized (s) {
            User u = byFund(s, fundAccount);
            if (u.bankCardNo.isEmpty()) throw new Fail(1, "请先绑定银行卡");
            if (amount == null || amount.signum() <= 0) throw new Fail(1, "充值金额须大于 0");
            u.balance = u.balance.add(amount);
            record(s, u, "充值", amount);
        }
    }

    // ---------------------------------------------------------------- helpers

    static User byFund(State s, String fundAccount) {
        for (User u : s.users) if (u.hsUser && fundAccount.equals(u.hsFundAccount)) return u;
        throw new Fail("1", "资金账户不存在");
    }

    static boolean workDay(LocalDate day) {
        return day.getDayOfWeek() != DayOfWeek.SATURDAY && day.getDayOfWeek() != DayOfWeek.SUNDAY;
    }

    static void record(State s, User u, String type, BigDecimal amount) {
        MoneyRecord m = new MoneyRecord();
        m.id = s.nextId();
        m.account = u.account;
        m.type = type;
        m.money = amount;
        m.time = s.now();
        s.moneyRecords.add(m);
    }

    /**
     * The money record, newest first: bank transfers in and withdrawals, purchases (交易出金, a
     * transfer at its price) and transfers sold (交易入金, the price less the charge).
     */
    static List<JsonObject> records(State s, User u) {
        List<Object[]> rows = new ArrayList<>();       // {time, id, type, money}
        for (MoneyRecord m : s.moneyRecords) if (m.account.equals(u.account)) rows.add(new Object[]{m.time, m.id, m.type, m.money});
        for (Holding h : s.holdingsOf(u.account)) {
            Transfer from = h.fromTransferId == 0 ? null : s.transfer(h.fromTransferId);
            rows.add(new Object[]{h.buyTime, h.id, "交易出金", from == null ? h.amount : from.price});
        }
        for (Transfer t : s.transfers) {
            if (u.account.equals(t.seller) && "transferred".equals(t.status)) rows.add(new Object[]{t.dealTime, t.id, "交易入金", t.price.subtract(t.charge)});
        }
        rows.sort(Comparator.comparing((Object[] x) -> (String) x[0]).thenComparing(x -> (Long) x[1]).reversed());
        List<JsonObject> out = new ArrayList<>();
        for (Object[] x : rows) {
            String time = (String) x[0];
            out.add(Json.obj("type", x[2], "time", time.length() >= 10 ? time.substring(0, 10).replace("-", "") : "",
                    "money", money((BigDecimal) x[3])));
        }
        return out;
    }

    /**
     * Months from January of this year to December of next year, each {year, month, days}; a
     * day {day, dayInWeek (1 = Sunday), isToday, isRestDay, hasPayment, contracts} lists the
     * holdings whose money comes back that day (the due date plus the pay-back days).
     */
    static JsonArray calendar(State s, User u) {
        LocalDate today = s.today();
        LocalDate first = LocalDate.of(today.getYear(), 1, 1);
        JsonArray months = new JsonArray();
        for (int m = 0; m < 24; m++) {
            LocalDate start = first.plusMonths(m);
            JsonArray days = new JsonArray();
            for (LocalDate d = start; d.getMonth() == start.getMonth(); d = d.plusDays(1)) {
                JsonArray contracts = new JsonArray();
                for (Holding h : s.holdingsOf(u.account)) {
                    LocalDate due = date(h.dueDate);
                    if (due == null || "transferred".equals(h.status) || !due.plusDays(ProductArea.PAY_BACK_DAYS).equals(d)) continue;
                    contracts.add(payBack(s, h, due));
                }
                JsonObject day = new JsonObject();
                day.addProperty("day", d.getDayOfMonth());
                day.addProperty("dayInWeek", d.getDayOfWeek().getValue() % 7 + 1);
                day.addProperty("isToday", d.equals(today));
                day.addProperty("isRestDay", !workDay(d));
                day.addProperty("hasPayment", contracts.size() > 0);
                day.add("contracts", contracts);
                days.add(day);
            }
            months.add(Json.obj("year", start.getYear(), "month", start.getMonthValue(), "days", days));
        }
        return months;
    }

    static JsonObject payBack(State s, Holding h, LocalDate due) {
        Product p = s.product(h.productId);
        JsonObject plan = new JsonObject();
        plan.addProperty("index", 0);
        plan.addProperty("total", 1);
        plan.addProperty("income", money(h.expectedIncome));
        plan.addProperty("start", h.valueDate + " 00:00:00");
        plan.addProperty("end", due.format(State.DATE) + " 00:00:00");
        plan.addProperty("payBackDate", due.plusDays(ProductArea.PAY_BACK_DAYS).format(State.DATE));
        JsonObject o = new JsonObject();
        o.addProperty("contractCode", (p == null ? "ZQ" : p.code) + "-" + h.id);
        o.addProperty("productCode", p == null ? "" : p.code);
        o.addProperty("productName", p == null ? "" : p.name);
        o.addProperty("productShortName", p == null ? "" : p.name);
        o.addProperty("isOnline", p != null && p.online());
        o.addProperty("tradeNum", money(h.amount));
        o.addProperty("payedBeforeContractCreateIssueCount", 0);
        o.add("curPeriodPayPlan", plan);
        return o;
    }

    /** An 18-digit resident ID with a known province, a real birth date and the right check digit, used by no one else. */
    static void checkCertNo(State s, User u, String certNo) {
        if (!certNo.matches("\\d{17}[\\dX]") || !PROVINCES.containsKey(certNo.substring(0, 2)) || date(birthOf(certNo)) == null) {
            throw new Fail(1, "身份证号码不正确");
        }
        int[] weights = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
        int sum = 0;
        for (int i = 0; i < 17; i++) sum += (certNo.charAt(i) - '0') * weights[i];
        if ("10X98765432".charAt(sum % 11) != certNo.charAt(17)) throw new Fail(1, "身份证号码不正确");
        for (User x : s.users) if (x != u && certNo.equalsIgnoreCase(x.certNo)) throw new Fail(1, "该身份证号已绑定其他账户");
    }

    static String birthOf(String certNo) {
        return certNo.substring(6, 10) + "-" + certNo.substring(10, 12) + "-" + certNo.substring(12, 14);
    }

    /** "M" or "F" by the 17th digit (odd = man). */
    static String sexOf(String certNo) {
        return (certNo.charAt(16) - '0') % 2 == 1 ? "M" : "F";
    }

    static boolean image(byte[] b) {
        boolean jpeg = b.length > 3 && (b[0] & 0xff) == 0xFF && (b[1] & 0xff) == 0xD8;
        boolean png = b.length > 8 && (b[0] & 0xff) == 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G';
        return jpeg || png;
    }
}
