// Part of the stand-in server for the app (not the real server): discover lists, in-app mail, risk evaluation, qualification and 安心签 signing.
package com.zalvoto.zqfaeandroid.stubserver;

import static com.zalvoto.zqfaeandroid.stubserver.LoginArea.money;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Area "discover": the all-activities and link-page lists and the member centre link, the mail
 * lists and read marks, the risk questionnaire (HS channels QueryQuestionnaireRequest and
 * DoQuestionnaireRequest) scored into a risk type, the qualified-investor progress, qualification
 * by assets, uploaded qualification files, and the 安心签 contract: download, auth code, signing.
 */
public final class DiscoverArea implements Area {
    /** Assets (money and products) that make a qualified investor. */
    static final BigDecimal QUALIFY_AMOUNT = new BigDecimal("500000");
    /** Pictures one user may upload for the qualification. */
    static final int MAX_PICTURES = 9;
    static final String AX_SIGN = "axSign:";

    @Override
    public void register(Registry r, State state) {
        // ---- discover lists ----
        r.post("cr/getAllActivityList", req -> pages(req, "activity", 0));
        r.post("li/getLinkPageByType", req -> {
            switch (req.intValue("type", -1)) {
                case 7: return pages(req, "activity", 2);       // announcements
                case 8: return pages(req, "information", 0);    // service centres
                case 9: return pages(req, "information", 1);
                case 10: return pages(req, "information", 2);
                default: throw new Fail(1, "未知的页面类型");
            }
        });
        r.post("li/getMemberCenterPage", req -> {
            List<DiscoverPage> list = active(req.state(), "member", 0);
            if (list.isEmpty()) throw new Fail(1, "暂无会员中心页面");
            return LoginArea.linkPage(list.get(0));
        });

        // ---- mail ----
        r.post("li/getInmailsByType", req -> {
            State s = req.state();
            User u = LoginArea.account(s, req);
            int type = req.intValue("type", 0);
            List<Mail> list = new ArrayList<>();
            for (Mail m : s.mailsOf(u.account)) if (m.type == type) list.add(m);
            JsonArray out = new JsonArray();
            for (Mail m : page(req, list)) out.add(mailJson(m));
            return out;
        });
        r.post("li/readInmail", req -> {
            State s = req.state();
            User u = LoginArea.account(s, req);
            Mail m = s.mail(req.longValue("inmailId", -999));
            if (m == null || !m.account.equals(u.account)) throw new Fail(1, "消息不存在");
            m.read = true;
            return Json.obj("unreadInmailCount", LoginArea.unread(s, u));
        });

        // ---- risk evaluation ----
        r.hs("QueryQuestionnaireRequest", req -> {
            JsonArray questions = new JsonArray();
            for (int q = 0; q < QUESTIONS.length; q++) {
                JsonArray answers = new JsonArray();
                for (int a = 1; a < QUESTIONS[q].length; a++) {
                    answers.add(Json.obj("aid", aid(q, a - 1), "answer", QUESTIONS[q][a],
                            "weight", String.valueOf((char) ('A' + a - 1)), "point", POINTS[a - 1]));
                }
                questions.add(Json.obj("qid", FIRST_QID + q, "question", QUESTIONS[q][0], "assessmentA", answers));
            }
            return Json.obj("assessmentType", req.str("assessmentType", "RISK_TOLERANCE"), "questionnaireBo", questions);
        });
        r.hs("DoQuestionnaireRequest", req -> {
            State s = req.state();
            User u = s.user(req.str("loginAccount"));
            if (u == null) throw new Fail("1001", "用户不存在");
            if (!u.hsUser) throw new Fail("1003", "该用户未开通资金账户");
            String[] items = req.str("answer", "").split(",", -1);
            if (items.length != QUESTIONS.length) throw new Fail("2001", "请回答全部题目");
            int point = 0;
            StringBuilder letters = new StringBuilder();
            for (int q = 0; q < QUESTIONS.length; q++) {
                String[] parts = items[q].split(":");   // qid:qid:aid
                int a = -1;
                try {
                    if (parts.length == 3 && Integer.parseInt(parts[0]) == FIRST_QID + q) a = Integer.parseInt(parts[2]) - aid(q, 0);
                } catch (NumberFormatException ignored) {
                    // left at -1
                }
                if (a < 0 || a >= QUESTIONS[q].length - 1) throw new Fail("2001", "第" + (q + 1) + "题未作答或答案无效");
                point += POINTS[a];
                letters.append(q == 0 ? "" : ",").append((char) ('A' + a));
            }
            u.riskPoint = point;
            u.riskType = riskType(point);
            u.riskAnswer = letters.toString();
            return Json.obj("point", point, "riskType", u.riskType);
        });

        // ---- qualified investor ----
        r.post("uc/getUserQualifyProgress", req -> {
            State s = req.state();
            User u = LoginArea.account(s, req);
            JsonObject o = qualifyJson(u);
            o.addProperty("leftQualifyProgress", QUALIFY_AMOUNT.subtract(assets(s, u)).toPlainString());
            JsonArray others = new JsonArray();
            for (User x : s.users) {
                if (x != u && x.isQualified == 2) others.add(Json.obj("phone", x.phone, "qualifiedDate", time(x.qualifiedDate)));
            }
            o.add("qualifiedUserInfo", others);
            return o;
        });
        r.post("uc/setUserQualifyByAccountBalanceAndProductAmount", req -> {
            State s = req.state();
            User u = LoginArea.account(s, req);
            BigDecimal have = assets(s, u);
            if (have.compareTo(QUALIFY_AMOUNT) < 0) {
                throw new Fail(1, "您的资产为 " + money(have) + " 元，未达到 " + money(QUALIFY_AMOUNT) + " 元");
            }
            u.isQualified = 2;
            u.qualifiedDate = s.today().format(State.DATE);
            u.qualifiedValidateDay = 365;
            return qualifyJson(u);
        });
        r.post("uc/uploadFiles", req -> {
            State s = req.state();
            User u = LoginArea.account(s, req);
            String types = req.need("fileTypes");
            List<Multipart.Part> files = req.files;
            if (files.isEmpty()) throw new Fail(1, "请选择要上传的图片");
            if (req.intValue("fileCount", files.size()) != files.size()) throw new Fail(1, "上传的文件数目不符");
            if (u.qualifiedPicCount + files.size() > MAX_PICTURES) throw new Fail(1, "每位用户最多上传" + MAX_PICTURES + "张图片");
            for (Multipart.Part p : files) {
                Upload f = new Upload();
                f.id = s.nextId();
                f.account = u.account;
                f.fileTypes = types;
                f.fileName = p.fileName;
                f.contentType = p.contentType;
                f.bytes = p.bytes;
                f.uploadTime = s.now();
                s.uploads.add(f);
            }
            u.qualifiedPicCount += files.size();
            if (u.isQualified != 2) u.isQualified = 1;   // waiting for the files to be checked
            return Json.obj("isQualified", u.isQualified, "qualifiedPicCount", u.qualifiedPicCount);
        });

        // ---- 安心签 contracts ----
        r.post("ax/downloadContract", req -> {
            State s = req.state();
            User u = LoginArea.account(s, req);
            Contract c = contract(s, u, req.need("contractNo"));
            return pdf(c.title + " No." + c.id + (c.signTime.isEmpty() ? " (unsigned)" : " signed " + c.signTime));
        });
        r.post("ax/sendAuthCode", req -> {
            State s = req.state();
            User u = LoginArea.account(s, req);
            if (u.axSignUserId.isEmpty()) throw new Fail(1, "请先开通安心签账户");
            String project = "AXP" + s.nextId();
            s.sendCode(u.phone, AX_SIGN + project);
            return Json.obj("projectCode", project);
        });
        r.post("ax/verifyAuthCode", req -> {
            State s = req.state();
            User u = LoginArea.account(s, req);
            String purpose = AX_SIGN + req.need("projectCode");
            return LoginArea.verify(s, u.phone, purpose, req.str("authCode"));   // a wrong code is refused
        });
        r.post("ax/signOfflineTransferContract", req -> {
            State s = req.state();
            User u = LoginArea.account(s, req);
            Contract c = contract(s, u, req.need("contractNo"));
            if (!c.signTime.isEmpty()) throw new Fail(1, "该合同已签署");
            String purpose = AX_SIGN + req.need("projectCode") + LoginArea.VERIFIED;
            SmsCode verified = null;
            for (SmsCode x : s.codes) if (x.phone.equals(u.phone) && x.purpose.equals(purpose)) verified = x;
            if (verified == null || verified.used) throw new Fail(1, "请先验证签署验证码");
            verified.used = true;
            c.signTime = s.now();
            return Json.obj("contractNo", String.valueOf(c.id), "signTime", c.signTime);
        });
    }

    // ---------------------------------------------------------------- discover

    /** The active pages of one section, newest first. */
    static List<DiscoverPage> active(State s, String screen, int section) {
        List<DiscoverPage> list = new ArrayList<>();
        for (DiscoverPage d : s.discoverPages) {
            if (screen.equals(d.screen) && d.section == section && LoginArea.active(d, s.today())) list.add(d);
        }
        list.sort(Comparator.comparing((DiscoverPage d) -> d.createDate, Comparator.reverseOrder())
                .thenComparing((DiscoverPage d) -> d.id, Comparator.reverseOrder()));
        return list;
    }

    static JsonArray pages(Request req, String screen, int section) {
        JsonArray out = new JsonArray();
        for (DiscoverPage d : page(req, active(req.state(), screen, section))) out.add(LoginArea.linkPage(d));
        return out;
    }

    /** One page (pageIndex, pageSize) of a list. */
    static <T> List<T> page(Request req, List<T> list) {
        int pageIndex = Math.max(0, req.intValue("pageIndex", 0));
        int pageSize = req.intValue("pageSize", 20);
        if (pageSize <= 0) pageSize = 20;
        int from = Math.min(list.size(), pageIndex * pageSize);
        return list.subList(from, Math.min(list.size(), from + pageSize));
    }

    // ---------------------------------------------------------------- mail

    static JsonObject mailJson(Mail m) {
        JsonObject o = new JsonObject();
        o.addProperty("id", m.id);
        o.addProperty("type", m.type);
        o.addProperty("showType", m.showType);
        o.addProperty("title", m.title);
        o.addProperty("content", m.content);
        o.addProperty("createDate", m.createTime);
        o.addProperty("isRead", m.read);
        o.addProperty("linkUrl", m.linkUrl);
        o.addProperty("linkTitle", m.linkTitle);
        o.addProperty("needUserInfo", m.needUserInfo ? 1 : 0);
        o.addProperty("imageUrl", m.imageUrl);
        o.add("extraData", m.extraData == null ? new JsonObject() : m.extraData);
        return o;
    }

    // ---------------------------------------------------------------- risk

    static final int FIRST_QID = 31;
    static final int FIRST_AID = 127;
    /** Points of the answers A, B, C, D. */
    static final int[] POINTS = {2, 4, 7, 10};
    /** Each question and its four answers. */
    static final String[][] QUESTIONS = {
        {"您的主要收入来源是？", "无固定收入", "工资薪金", "经营收入", "投资收益"},
        {"您的家庭年收入为？", "10万元以下", "10万-50万元", "50万-100万元", "100万元以上"},
        {"您的年龄是？", "18-30岁", "31-50岁", "51-65岁", "65岁以上"},
        {"您的投资经验有多长？", "没有经验", "1-3年", "3-5年", "5年以上"},
        {"您用于投资的资金占家庭资产的比例是？", "10%以下", "10%-30%", "30%-50%", "50%以上"},
        {"您能承受的最大投资损失是？", "不能承受任何损失", "10%以内", "10%-30%", "30%以上"},
        {"您的投资目标是？", "保住本金", "稳定收益", "较高收益", "高收益"},
        {"您计划的投资期限是？", "1年以内", "1-3年", "3-5年", "5年以上"},
        {"您对金融产品的了解程度是？", "完全不了解", "了解一些", "比较了解", "非常了解"},
        {"投资出现亏损时您会？", "全部卖出", "卖出一部分", "继续持有", "追加投资"},
    };

    static int aid(int question, int answer) {
        return FIRST_AID + question * 4 + answer;
    }

    /** The risk type of a score, by the bands the app shows. */
    static String riskType(int point) {
        return point >= 80 ? "激进型" : point >= 60 ? "成长型" : point >= 40 ? "平衡型" : point >= 20 ? "稳健型" : "保守型";
    }

    // ---------------------------------------------------------------- qualification

    /** Money and products of the user (what uc/getUserAssetData calls totalAssets). */
    static BigDecimal assets(State s, User u) {
        return new BigDecimal(LoginArea.asset(s, u).get("totalAssets").getAsString());
    }

    static JsonObject qualifyJson(User u) {
        return Json.obj("isQualified", u.isQualified, "qualifiedDate", time(u.qualifiedDate),
                "qualifiedValidateDay", u.qualifiedValidateDay, "qualifiedPicCount", u.qualifiedPicCount);
    }

    /** A day "yyyy-MM-dd" as the app reads dates ("yyyy-MM-dd HH:mm:ss"); "" stays "". */
    static String time(String day) {
        return day == null || day.isEmpty() || day.length() > 10 ? (day == null ? "" : day) : day + " 00:00:00";
    }

    // ---------------------------------------------------------------- contracts

    /** The user's contract whose number (its id) is contractNo. */
    static Contract contract(State s, User u, String contractNo) {
        for (Contract c : s.contracts) {
            if (c.account.equals(u.account) && String.valueOf(c.id).equals(contractNo)) return c;
        }
        throw new Fail(1, "合同不存在");
    }

    /** A one-page PDF that shows the text (ASCII). */
    static byte[] pdf(String text) {
        String safe = text.replaceAll("[^ -~]", "?").replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)");
        String stream = "BT /F1 12 Tf 40 780 Td (" + safe + ") Tj ET";
        String[] objs = {
            "<< /Type /Catalog /Pages 2 0 R >>",
            "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
            "<< /Length " + stream.length() + " >>\nstream\n" + stream + "\nendstream",
            "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>",
        };
        StringBuilder b = new StringBuilder("%PDF-1.4\n");
        int[] offsets = new int[objs.length];
        for (int i = 0; i < objs.length; i++) {
            offsets[i] = b.length();
            b.append(i + 1).append(" 0 obj\n").append(objs[i]).append("\nendobj\n");
        }
        int xref = b.length();
        b.append("xref\n0 ").append(objs.length + 1).append("\n0000000000 65535 f \n");
        for (int off : offsets) b.append(String.format("%010d 00000 n \n", off));
        b.append("trailer\n<< /Size ").append(objs.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        return b.toString().getBytes(StandardCharsets.US_ASCII);
    }
}
