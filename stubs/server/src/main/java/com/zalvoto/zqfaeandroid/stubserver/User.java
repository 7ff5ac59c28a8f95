// Part of the stand-in server for the app (not the real server): a user account in the state.
package com.zalvoto.zqfaeandroid.stubserver;

import java.math.BigDecimal;

/**
 * A user. Passwords are kept exactly as the app sends them (it sends some as MD5, some plain), so a
 * check compares the stored text with the received text.
 */
public class User {
    public String account = "";          // 云账户
    public String phone = "";
    public String password = "";         // login password, raw as the app sends it
    public String payPassword = "";      // 交易密码, raw; "" = not set
    public int status = 1;               // 1 = normal
    public String name = "";
    public String certNo = "";
    public String certType = "C10";
    public String sex = "";
    public String birth = "";            // yyyy-MM-dd or ""
    public String location = "";
    public String email = "";
    public int userType = 1;
    public int grade = 0;
    public boolean hasHeadImage = false;
    public BigDecimal balance = BigDecimal.ZERO;   // available money
    public BigDecimal frozen = BigDecimal.ZERO;    // money held by pending orders
    public String referrerName = "";     // online referrer
    public String referrerPhone = "";
    public boolean hsUser = false;       // has an HS (fund) account
    public long hsUserId = 0;
    public String hsMemberAccount = "";
    public String hsFundAccount = "";
    public String bankName = "";
    public String bankCardNo = "";
    public String bindChannel = "";      // the channel the card was bound through
    public boolean cardNeedActive = false;   // bound through an old channel: signed again at the bank first
    public String riskType = "";         // risk assessment result, "" = not assessed
    public int riskPoint = 0;            // risk assessment score; 40 or more may buy products
    public String riskAnswer = "";       // the answers of the last assessment
    public int isQualified = 0;          // 合格投资者状态, 2 = qualified
    public String qualifiedDate = "";    // yyyy-MM-dd, when qualified
    public int qualifiedValidateDay = 365;   // days the qualification holds, -1 = for ever
    public int qualifiedPicCount = 0;    // pictures uploaded for the qualification
    public String tagF = "";             // user tag "f" (matched against product/transfer tags)
    public String tagS = "";             // user tag "s"
    public int registSource = 0;
    public String registTime = "";
    public String axSignUserId = "";     // 安心签 account id, "" = not opened

    public boolean payPasswordSet() {
        return payPassword != null && !payPassword.isEmpty();
    }
}
