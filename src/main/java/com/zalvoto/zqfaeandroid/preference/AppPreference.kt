/*
 * Persists app state in two SharedPreferences files: one whose name is built from
 * PackageUtil.getVersionName(context), and one with a fixed name shared across those values.
 * Date-based gates (cache freshness, reminder snoozes, login expiry) store a date string made with
 * toDateStr, parse it back with toDateObj and compare it with dayInterval against the current
 * Date. The logged-in user is flattened into many prefixed keys by saveLoggedUserInfo and rebuilt
 * by restoreLoggedUserInfo, which only proceeds after setLoginDate has stored a recent date;
 * clearLoggedUserInfo blanks only that date. Per-account security flags append the account to the
 * key, and every write goes through apply(), which writes asynchronously.
 */
package com.zalvoto.zqfaeandroid.preference

import android.content.Context
import android.content.SharedPreferences
import com.zalvoto.zqfaeandroid.model.AssetInfo
import com.zalvoto.zqfaeandroid.model.BankCardInfo
import com.zalvoto.zqfaeandroid.model.LinkPage
import com.zalvoto.zqfaeandroid.model.RiskAssessmentInfo
import com.zalvoto.zqfaeandroid.model.UserHsInfo
import com.zalvoto.zqfaeandroid.model.UserInfo
import com.zalvoto.zqfaeandroid.util.PackageUtil
import com.zalvoto.zqfaeandroid.util.extension.dayInterval
import com.zalvoto.zqfaeandroid.util.extension.toDateObj
import com.zalvoto.zqfaeandroid.util.extension.toDateStr
import com.zalvoto.zqfaeandroid.util.extension.toJsonObject
import java.util.Date

/**
 * Each instance builds PREFIX from the given context when it is constructed. Instances made with
 * the same context and the same version name read and write the same two files.
 */
class AppPreference(val context: Context) {
    /**
     * Compared with ">=" in isCacheValid. An interval of 0 keeps the cache valid, and an interval
     * of 1 expires it.
     */
    private val CACHE_VALIDATE_DAYS = 1                             // 缓存中数据有效时间
    /**
     * Compared with "> 30" in restoreLoggedUserInfo. An interval of 30 still restores the user,
     * and 31 returns null.
     */
    private val LOGIN_STATUS_KEEP_DAYS = 30                         // 登录状态保持时间
    /**
     * Used as "> 30 - 1" in canRemindConferCalendarLimits. An interval of 29 still suppresses the
     * prompt, and 30 allows it again.
     */
    private val CALENDAR_LIMITS_DO_NOT_REMIND_DAYS = 30             // 不再提醒日历权限天数
    /**
     * Used as "> 1 - 1", so a refusal suppresses the new-version prompt only while dayInterval is
     * 0.
     */
    private val NEW_VERSION_DO_NOT_REMIND_DAYS = 1                  // 不再提醒新版本天数

    // 带版本号的偏好前缀，每个版本使用各自的偏好文件
    private val PREFIX = "ZalvoTo_JQLC_" + PackageUtil.getVersionName(context)

    // 不带版本号的偏好前缀，各版本共用
    private val PREFIX_STATIC = "ZalvoTo_JQLC"

    /**
     * Lazy, so the file is opened on first use rather than at construction. Mode 0 is
     * Context.MODE_PRIVATE.
     */
    private val preference: SharedPreferences by lazy {
        context.getSharedPreferences(PREFIX, 0)
    }
    private val preferenceStatic by lazy {
        context.getSharedPreferences(PREFIX_STATIC, 0)
    }

    /**
     * 缓存数据是否有效
     * 判断标准：缓存工作开始的时间
     *
     * 保存缓存工作开始的时间
     */
    fun isCacheValid(): Boolean {
        // Falls back to "" when the key is absent, which the check below treats like a missing or
        // unparseable date.
        val startTimeStr = preference.getString(PREFIX + "startTime", "")
        val startTime = startTimeStr?.toDateObj()
        val currentTime = Date()

        // Covers three cases: no key, an empty string, or a string that toDateObj cannot turn into
        // a Date. In each case the current date is recorded and the cache counts as valid.
        if (startTimeStr == null || startTimeStr.isEmpty() || startTime == null) {
            // 在首次启动时会执行此处
            // 升级程序后偏好文件名称改变（PackageUtil.getVersionName(context)），也会执行此处
            preference.edit().putString(PREFIX + "startTime", currentTime.toDateStr()).apply()
            return true
        }
        // Example: a stored date with dayInterval 0 returns true. At 1 or more, the window
        // restarts at now and false is returned. False is therefore reported only on the call that
        // detects expiry, and the next call returns true again.
        if (startTime.dayInterval(currentTime) >= CACHE_VALIDATE_DAYS) {
            // 缓存过期了，更新缓存工作开始的时间
            preference.edit().putString(PREFIX + "startTime", currentTime.toDateStr()).apply()
            return false
        }
        return true
    }

    /**
     * 第一次运行本程序的某个版本的check&记录
     */
    fun isFirstRun(): Boolean {
        // Returns true only on the call that finds no firstRunTime. Every later call returns false
        // until this versioned file is cleared or its name changes.
        val firstRunTimeStr = preference.getString(PREFIX + "firstRunTime", "")
        if (firstRunTimeStr == null || firstRunTimeStr.isEmpty()) {
            // 首次启动或者清除了数据之后再启动，会执行此处
            preference.edit().putString(PREFIX + "firstRunTime", Date().toDateStr()).apply()
            // Also seeds startTime, so a following isCacheValid finds today's date and reports the
            // cache as valid. The two keys are written through separate editors and separate apply
            // calls.
            preference.edit().putString(PREFIX + "startTime", Date().toDateStr()).apply()
            return true
        }
        return false
    }

    /**
     * 询问用户是否添加日历事件（权限）
     * 判断标准：距离用户拒绝是否已超过CALENDAR_LIMITS_DO_NOT_REMIND_DAYS天
     *
     * 记录（被）拒绝（权限申请）的时间
     */
    fun canRemindConferCalendarLimits(): Boolean {
        // Read from the shared file, so a refusal recorded by refuseConferCalendarLimits still
        // applies after the version name changes.
        val refuseConferStr = preferenceStatic.getString(PREFIX_STATIC + "refuseConferCalendarLimitsTime", "")
        val refuseConferDate = refuseConferStr?.toDateObj()
        val currentDate = Date()

        // No refusal was ever stored, or the stored date cannot be parsed, so reminding is
        // allowed.
        if (refuseConferStr == null || refuseConferStr.isEmpty() || refuseConferDate == null) {
            return true
        }
        // Example: a refusal with dayInterval 29 returns false, and one with 30 returns true.
        if (refuseConferDate.dayInterval(currentDate) > (CALENDAR_LIMITS_DO_NOT_REMIND_DAYS - 1)) {
            return true
        }
        return false
    }

    /*
     * 保存会员中心地址
     */
    var memberCenterUrl: String
        get() = preferenceStatic.getString(PREFIX_STATIC + "memberCenterUrl", "") ?: ""
        set(url) {
            // The getter yields "" when no URL has been stored.
            preferenceStatic.edit().putString(PREFIX_STATIC + "memberCenterUrl", url).apply()
        }

    /*
     * 不再提醒用户授权日历操作
     */
    fun refuseConferCalendarLimits() {
        // Stores today's date. canRemindConferCalendarLimits measures the snooze from this date.
        preferenceStatic.edit().putString(PREFIX_STATIC + "refuseConferCalendarLimitsTime", Date().toDateStr()).apply()
    }

    /**
     * 是否提醒用户有新版本
     *
     * @return true表示可以提醒
     */
    fun canRemindNewVersion(): Boolean {
        // Same pattern as the calendar check, with its own key, so the two snoozes are
        // independent.
        val refuseRemindVersionTimeStr = preferenceStatic.getString(PREFIX_STATIC + "refuseRemindNewVersionTime", "")
        val refuseRemindVersionTime = refuseRemindVersionTimeStr?.toDateObj()
        val currentDate = Date()

        if (refuseRemindVersionTimeStr == null || refuseRemindVersionTimeStr.isEmpty() || refuseRemindVersionTime == null) {
            return true
        }

        // With NEW_VERSION_DO_NOT_REMIND_DAYS at 1, the limit is 0. A refusal on the same day
        // (interval 0) suppresses the prompt, and interval 1 allows it.
        if (refuseRemindVersionTime.dayInterval(currentDate) > (NEW_VERSION_DO_NOT_REMIND_DAYS - 1)) {
            return true
        }

        return false
    }

    /*
     * 不再提醒用户有新版本
     */
    fun refuseRemindNewVersion() {
        // Overwrites any earlier refusal date, which restarts the snooze.
        preferenceStatic.edit().putString(PREFIX_STATIC + "refuseRemindNewVersionTime", Date().toDateStr()).apply()
    }

    /*
     * 保存登录后用户信息
     */
    fun saveLoggedUserInfo(userInfo: UserInfo) {
        // hsInfo may be null. The safe calls then make the three nested objects null too, and the
        // defaults below are written in their place.
        val hsInfo = userInfo.userHsInfo                // 用户Hs信息
        val bankCardInfo = hsInfo?.bankCardInfo              // 用户绑定银行卡信息
        val riskInfo = hsInfo?.riskAssessmentInfo         // 用户风险评估信息
        val assetInfo = hsInfo?.assetInfo            // 用户资产信息

        // All keys go through one editor and one apply(). This method does not write loginDate, so
        // restoreLoggedUserInfo returns null unless setLoginDate is also called.
        preferenceStatic.edit().apply {
            putString(PREFIX_STATIC + "account", userInfo.account)
            putString(PREFIX_STATIC + "phone", userInfo.phone)
            putString(PREFIX_STATIC + "password", userInfo.password)
            putInt(PREFIX_STATIC + "status", userInfo.status)
            putString(PREFIX_STATIC + "name", userInfo.name)
            putString(PREFIX_STATIC + "certNo", userInfo.certNo)
            putString(PREFIX_STATIC + "certType", userInfo.certType)
            putString(PREFIX_STATIC + "sex", userInfo.sex)
            putString(PREFIX_STATIC + "birth", userInfo.birth)
            putString(PREFIX_STATIC + "location", userInfo.location)
            putString(PREFIX_STATIC + "email", userInfo.email)
            putInt(PREFIX_STATIC + "userType", userInfo.userType)
            putInt(PREFIX_STATIC + "grade", userInfo.grade)
            putBoolean(PREFIX_STATIC + "hasHeadImage", userInfo.hasHeadImage)
            putBoolean(PREFIX_STATIC + "alreadySetPayPassword", userInfo.alreadySetPayPassword)
            // Stored as the object's string form. Restore parses it back with toJsonObject,
            // defaulting to "{}".
            putString(PREFIX_STATIC + "userTag", userInfo.userTag.toString())

            // On restore, this flag alone decides whether a UserHsInfo is rebuilt. It does not
            // depend on whether hsInfo was null here.
            putBoolean(PREFIX_STATIC + "isHsUser", userInfo.isHsUser)
            putLong(PREFIX_STATIC + "hsUserId", userInfo.hsUserId)
            putString(PREFIX_STATIC + "hsMemberAccount", userInfo.hsMemberAccount)
            putString(PREFIX_STATIC + "hsFundAccount", userInfo.hsFundAccount)

            putInt(PREFIX_STATIC + "registSource", userInfo.registSource)
            putString(PREFIX_STATIC + "onlineReferrerName", userInfo.onlineReferrerName)
            putString(PREFIX_STATIC + "onlineReferrerPhone", userInfo.onlineReferrerPhone)
            putString(PREFIX_STATIC + "offlineReferrerName", userInfo.offlineReferrerName)
            putString(PREFIX_STATIC + "offlineReferrerPhone", userInfo.offlineReferrerPhone)
            putString(PREFIX_STATIC + "brokerAccount", userInfo.brokerAccount)
            putInt(PREFIX_STATIC + "isQualified", userInfo.isQualified)
            putString(PREFIX_STATIC + "qualifiedDate", userInfo.qualifiedDate.toDateStr())
            putInt(PREFIX_STATIC + "qualifiedValidateDay", userInfo.qualifiedValidateDay)
            putInt(PREFIX_STATIC + "qualifiedPicCount", userInfo.qualifiedPicCount)

            putString(PREFIX_STATIC + "token", userInfo.token)

            // -999L is written when there is no hsInfo. Restore uses the same value as its
            // default, so the two cases read back alike.
            putLong(PREFIX_STATIC + "hs_userId", hsInfo?.run { userId } ?: -999L)
            putLong(PREFIX_STATIC + "hs_parentId", hsInfo?.run { parentId } ?: -999L)
            putString(PREFIX_STATIC + "hs_tokenId", hsInfo?.run { tokenId })

            // bankCardInfo
            putString(PREFIX_STATIC + "hs_bankCardInfo_cardNumber", bankCardInfo?.run { cardNumber } ?: "")
            // The card number written just above is "" when there is no card, and restore treats
            // an empty card number as "no card".
            putString(PREFIX_STATIC + "hs_bankCardInfo_bank", bankCardInfo?.run { bank } ?: "")
            putString(PREFIX_STATIC + "hs_bankCardInfo_cardType", bankCardInfo?.run { cardType } ?: "")
            putString(PREFIX_STATIC + "hs_bankCardInfo_bindChannel", bankCardInfo?.run { bindChannel } ?: "")
            putBoolean(PREFIX_STATIC + "hs_bankCardInfo_isNeedActive", bankCardInfo?.run { isNeedActive } ?: false)

            // riskAssessmentInfo
            putInt(PREFIX_STATIC + "hs_riskAssessmentInfo_point", riskInfo?.run { point } ?: 0)
            // A missing risk assessment is written as point 0 and empty strings, the same defaults
            // restore uses.
            putString(PREFIX_STATIC + "hs_riskAssessmentInfo_riskType", riskInfo?.run { riskType } ?: "")
            putString(PREFIX_STATIC + "hs_riskAssessmentInfo_assessAnswer", riskInfo?.run { assessAnswer } ?: "")

            // assetInfo
            putString(PREFIX_STATIC + "hs_assetInfo_availableAmount", assetInfo?.run { availableAmount } ?: "0")
            // Amounts are kept as strings, and "0" stands in for a missing asset object. This
            // matches the defaults in restoreLoggedUserInfo.
            putString(PREFIX_STATIC + "hs_assetInfo_totalAssets", assetInfo?.run { totalAssets } ?: "0")
            putString(PREFIX_STATIC + "hs_assetInfo_canGetBalance", assetInfo?.run { canGetBalance } ?: "0")
            putString(PREFIX_STATIC + "hs_assetInfo_moneyAmount", assetInfo?.run { moneyAmount } ?: "0")
            putString(PREFIX_STATIC + "hs_assetInfo_moneyFreeze", assetInfo?.run { moneyFreeze } ?: "0")
            putString(PREFIX_STATIC + "hs_assetInfo_productValue", assetInfo?.run { productValue } ?: "0")
            putString(PREFIX_STATIC + "hs_assetInfo_totalProfit", assetInfo?.run { totalProfit } ?: "0")
            putString(PREFIX_STATIC + "hs_assetInfo_transferProfit", assetInfo?.run { transferProfit } ?: "0")
            putString(PREFIX_STATIC + "hs_assetInfo_payedProfit", assetInfo?.run { payedProfit } ?: "0")
            putString(PREFIX_STATIC + "hs_assetInfo_transferSurplus", assetInfo?.run { transferSurplus } ?: "0")
            putString(PREFIX_STATIC + "hs_assetInfo_expectHoldIncome", assetInfo?.run { expectHoldIncome } ?: "0")
            putString(PREFIX_STATIC + "hs_assetInfo_yesterdayHoldProfit", assetInfo?.run { yesterdayHoldProfit } ?: "0")
            // A missing asset object stores false for isFreshHand.
            putBoolean(PREFIX_STATIC + "hs_assetInfo_isFreshHand", assetInfo?.run { isFreshHand } ?: false)

            // apply() commits the whole batch written since the editor was opened.
            apply()
        }
    }

    /*
     * 恢复登录后用户信息
     */
    fun restoreLoggedUserInfo(): UserInfo? {
        // An empty value appears before the first setLoginDate and after clearLoggedUserInfo.
        // Either way no user is restored.
        val loginDateStr = preferenceStatic.getString(PREFIX_STATIC + "loginDate", "")
        if (loginDateStr == null || loginDateStr.isEmpty()) return null
        val loginDate = loginDateStr.toDateObj()
        if (loginDate != null) {
            // Expiry only returns null; the stored user keys are left in place.
            if (loginDate.dayInterval(Date()) > LOGIN_STATUS_KEEP_DAYS) return null
        } else {
            return null
        }

        var assetInfo: AssetInfo
        var bankCardInfo: BankCardInfo? = null
        var userHsInfo: UserHsInfo? = null
        // Risk and asset objects are always built from stored values or defaults. They are only
        // attached to the result when isHsUser is true.
        val riskAssessmentInfo = RiskAssessmentInfo(
                preferenceStatic.getInt(PREFIX_STATIC + "hs_riskAssessmentInfo_point", 0),
                preferenceStatic.getString(PREFIX_STATIC + "hs_riskAssessmentInfo_riskType", "") ?: "",
                preferenceStatic.getString(PREFIX_STATIC + "hs_riskAssessmentInfo_assessAnswer", "") ?: "")
        assetInfo = AssetInfo(
                preferenceStatic.getString(PREFIX_STATIC + "hs_assetInfo_availableAmount", "0") ?: "0",
                preferenceStatic.getString(PREFIX_STATIC + "hs_assetInfo_totalAssets", "0") ?: "0",
                preferenceStatic.getString(PREFIX_STATIC + "hs_assetInfo_canGetBalance", "0") ?: "0",
                preferenceStatic.getString(PREFIX_STATIC + "hs_assetInfo_moneyAmount", "0") ?: "0",
                preferenceStatic.getString(PREFIX_STATIC + "hs_assetInfo_moneyFreeze", "0") ?: "0",
                preferenceStatic.getString(PREFIX_STATIC + "hs_assetInfo_productValue", "0") ?: "0",
                preferenceStatic.getString(PREFIX_STATIC + "hs_assetInfo_totalProfit", "0") ?: "0",
                preferenceStatic.getString(PREFIX_STATIC + "hs_assetInfo_transferProfit", "0") ?: "0",
                preferenceStatic.getString(PREFIX_STATIC + "hs_assetInfo_payedProfit", "0") ?: "0",
                preferenceStatic.getString(PREFIX_STATIC + "hs_assetInfo_transferSurplus", "0") ?: "0",
                preferenceStatic.getString(PREFIX_STATIC + "hs_assetInfo_expectHoldIncome", "0") ?: "0",
                preferenceStatic.getString(PREFIX_STATIC + "hs_assetInfo_yesterdayHoldProfit", "0") ?: "0",
                preferenceStatic.getBoolean(PREFIX_STATIC + "hs_assetInfo_isFreshHand", false))

        // A card object is rebuilt only when a non-empty card number was stored; otherwise
        // bankCardInfo stays null.
        val cardNumber = preferenceStatic.getString(PREFIX_STATIC + "hs_bankCardInfo_cardNumber", "") ?: ""
        if (cardNumber.isNotEmpty()) {
            bankCardInfo = BankCardInfo(
                    cardNumber,
                    preferenceStatic.getString(PREFIX_STATIC + "hs_bankCardInfo_bank", "") ?: "",
                    preferenceStatic.getString(PREFIX_STATIC + "hs_bankCardInfo_cardType", "") ?: "",
                    preferenceStatic.getString(PREFIX_STATIC + "hs_bankCardInfo_bindChannel", "") ?: "",
                    preferenceStatic.getBoolean(PREFIX_STATIC + "hs_bankCardInfo_isNeedActive", false))
        }

        val isHsUser = preferenceStatic.getBoolean(PREFIX_STATIC + "isHsUser", false)
        if (isHsUser) {
            // The -999L defaults match what saveLoggedUserInfo writes when hsInfo is absent.
            userHsInfo = UserHsInfo(
                    preferenceStatic.getLong(PREFIX_STATIC + "hs_userId", -999L),
                    preferenceStatic.getLong(PREFIX_STATIC + "hs_parentId", -999L),
                    preferenceStatic.getString(PREFIX_STATIC + "hs_tokenId", "") ?: "",
                    bankCardInfo,
                    riskAssessmentInfo,
                    assetInfo)
        }

        // Arguments are positional and many share a type. Their order must match the UserInfo
        // constructor exactly, or values land in the wrong fields without any compile error.
        return UserInfo(
                preferenceStatic.getString(PREFIX_STATIC + "account", "") ?: "",
                preferenceStatic.getString(PREFIX_STATIC + "phone", "") ?: "",
                preferenceStatic.getString(PREFIX_STATIC + "password", "") ?: "",     // 可能为空串
                preferenceStatic.getInt(PREFIX_STATIC + "status", 0),
                preferenceStatic.getString(PREFIX_STATIC + "name", "") ?: "",
                preferenceStatic.getString(PREFIX_STATIC + "certNo", "") ?: "",
                preferenceStatic.getString(PREFIX_STATIC + "certType", "") ?: "",
                preferenceStatic.getString(PREFIX_STATIC + "sex", "") ?: "",
                preferenceStatic.getString(PREFIX_STATIC + "birth", "") ?: "",
                preferenceStatic.getString(PREFIX_STATIC + "location", "") ?: "",
                preferenceStatic.getString(PREFIX_STATIC + "email", "") ?: "",
                preferenceStatic.getInt(PREFIX_STATIC + "userType", 0),
                preferenceStatic.getInt(PREFIX_STATIC + "grade", 0),
                preferenceStatic.getBoolean(PREFIX_STATIC + "hasHeadImage", false),
                preferenceStatic.getBoolean(PREFIX_STATIC + "alreadySetPayPassword", false),
                (preferenceStatic.getString(PREFIX_STATIC + "userTag", "{}") ?: "{}").toJsonObject(),
                isHsUser,
                preferenceStatic.getLong(PREFIX_STATIC + "hsUserId", -999L),
                preferenceStatic.getString(PREFIX_STATIC + "hsMemberAccount", "") ?: "",
                preferenceStatic.getString(PREFIX_STATIC + "hsFundAccount", "") ?: "",
                preferenceStatic.getInt(PREFIX_STATIC + "registSource", 0),
                preferenceStatic.getString(PREFIX_STATIC + "onlineReferrerName", "") ?: "",
                preferenceStatic.getString(PREFIX_STATIC + "onlineReferrerPhone", "") ?: "",
                preferenceStatic.getString(PREFIX_STATIC + "offlineReferrerName", "") ?: "",
                preferenceStatic.getString(PREFIX_STATIC + "offlineReferrerPhone", "") ?: "",
                preferenceStatic.getString(PREFIX_STATIC + "brokerAccount", "") ?: "",
                preferenceStatic.getInt(PREFIX_STATIC + "isQualified", 0),
                (preferenceStatic.getString(PREFIX_STATIC + "qualifiedDate", "") ?: "").toDateObj(),
                preferenceStatic.getInt(PREFIX_STATIC + "qualifiedValidateDay", 0),
                preferenceStatic.getInt(PREFIX_STATIC + "qualifiedPicCount", 0),
                preferenceStatic.getString(PREFIX_STATIC + "token", "") ?: "",
                userHsInfo)
    }

    /**
     * restoreLoggedUserInfo measures the LOGIN_STATUS_KEEP_DAYS window from this date.
     */
    fun setLoginDate() {
        preferenceStatic.edit().putString(PREFIX_STATIC + "loginDate", Date().toDateStr()).apply()
    }

    /**
     * Written to the versioned file, so it is not read back after the version name changes.
     */
    fun setLastLoginAccount(lastLoginAccount: String) {
        preference.edit().putString(PREFIX + "lastLoginAccount", lastLoginAccount).apply()
    }

    /**
     * Only the date is blanked. The other user keys remain, but restoreLoggedUserInfo returns null
     * at its empty-date check.
     */
    fun clearLoggedUserInfo() {
        //清除登录日期
        preferenceStatic.edit().putString(PREFIX_STATIC + "loginDate", "").apply()
    }

    /*
     * 设置资产显示状态
     */
    var showAssetInfo: Boolean
        get() = preferenceStatic.getBoolean(PREFIX_STATIC + "showAssetInfo", true)
        set(show) {
            // The getter defaults to true, so asset info shows until it is explicitly turned off.
            preferenceStatic.edit().putBoolean(PREFIX_STATIC + "showAssetInfo", show).apply()
        }

    /*
     * 是否同意隐私相关的协议
     */
    var userAgreePrivacyPolicy: Boolean
        get() = preferenceStatic.getBoolean(PREFIX_STATIC + "userAgreePrivacyPolicy", false)
        set(agree) {
            // The getter defaults to false, so nothing counts as agreed until the setter stores
            // true.
            preferenceStatic.edit().putBoolean(PREFIX_STATIC + "userAgreePrivacyPolicy", agree).apply()
        }

    /*
     * 是否开启了生物认证锁
     */
    fun setOpenedBioLock(open: Boolean, userAccount: String) {
        // The account string is appended to the key, so each account keeps its own flag in the
        // shared file.
        preferenceStatic.edit().putBoolean(PREFIX_STATIC + "openedBioLock_" + userAccount, open).apply()
    }

    /**
     * Returns false for any account with no stored flag.
     */
    fun getOpenedBioLock(userAccount: String): Boolean {
        return preferenceStatic.getBoolean(PREFIX_STATIC + "openedBioLock_" + userAccount, false)
    }

    //是否使用指纹密码
    fun getUseFingerPrint(userAccount: String): Boolean {
        // Same per-account keying as the bio lock flag; defaults to false.
        return preferenceStatic.getBoolean(PREFIX_STATIC + "useFingerPrint_" + userAccount, false)
    }

    fun setUseFingerPrint(use: Boolean, userAccount: String) {
        preferenceStatic.edit().putBoolean(PREFIX_STATIC + "useFingerPrint_" + userAccount, use).apply()
    }

    //是否使用手势密码
    fun getUseGesture(userAccount: String): Boolean {
        // Same per-account keying; defaults to false.
        return preferenceStatic.getBoolean(PREFIX_STATIC + "useGesture_" + userAccount, false)
    }

    fun setUseGesture(use: Boolean, userAccount: String) {
        preferenceStatic.edit().putBoolean(PREFIX_STATIC + "useGesture_" + userAccount, use).apply()
    }

    /**
     * Returns "" both when no gesture was ever stored and after setGesture removed it.
     */
    fun getGesture(userAccount: String): String = preferenceStatic.getString(PREFIX_STATIC + "gesture_" + userAccount, "") ?: ""
    fun setGesture(gesture: String, userAccount: String) {
        // An empty gesture deletes the key instead of storing "". The getter cannot tell the two
        // cases apart.
        if (gesture.isEmpty())
            preferenceStatic.edit().remove(PREFIX_STATIC + "gesture_" + userAccount).apply()
        else
            preferenceStatic.edit().putString(PREFIX_STATIC + "gesture_" + userAccount, gesture).apply()
    }


    //在后台的时间戳
    fun getApplicationDidEnterBackgroundTimeStamp(): Long {
        // Yields -999L when no timestamp was recorded. The value lives in the versioned file, so
        // it reads as -999L again after the version name changes.
        return preference.getLong(PREFIX + "applicationDidEnterBackgroundTimeStamp", -999L)
    }

    fun setApplicationDidEnterBackgroundTimeStamp(time: Long) {
        // Overwrites any earlier timestamp.
        preference.edit().putLong(PREFIX + "applicationDidEnterBackgroundTimeStamp", time).apply()
    }

    /**
     * The page is stored as separate keys in the versioned file. A non-empty imageUrl marks that a
     * page exists.
     */
    var welcomeLinkPage: LinkPage?
        get() {
            val imageUrl = preference.getString(PREFIX + "imageUrl", "") ?: ""
            // No image URL means no page, even if the other keys still hold values.
            if (imageUrl.isEmpty()) return null
            return LinkPage(
                    preference.getInt(PREFIX + "type", -1),
                    preference.getString(PREFIX + "typeInfo", "") ?: "",
                    preference.getString(PREFIX + "showAsType", "") ?: "",
                    preference.getBoolean(PREFIX + "needUserInfo", false),
                    imageUrl,
                    preference.getString(PREFIX + "linkUrl", "") ?: "",
                    preference.getString(PREFIX + "linkTitle", "") ?: "",
                    preference.getString(PREFIX + "linkSubTitle", "") ?: "",
                    preference.getString(PREFIX + "description", "") ?: "",
                    preference.getString(PREFIX + "subDescription", "") ?: "",
                    preference.getBoolean(PREFIX + "canInsidePage", false),
                    preference.getBoolean(PREFIX + "canShare", false),
                    preference.getString(PREFIX + "thumbImageUrl", "") ?: "")
        }
        set(linkPage) {
            // Null only blanks imageUrl. The remaining keys keep their old values, but the getter
            // returns null from then on.
            if (linkPage == null) {
                preference.edit().putString(PREFIX + "imageUrl", "").apply()
                return
            }
            // All fields go through one editor and one apply(), so they are written as a single
            // batch.
            preference.edit()
                    .putInt(PREFIX + "type", linkPage.type)
                    .putString(PREFIX + "typeInfo", linkPage.typeInfo)
                    .putString(PREFIX + "showAsType", linkPage.showAsType)
                    .putBoolean(PREFIX + "needUserInfo", linkPage.needUserInfo)
                    .putString(PREFIX + "imageUrl", linkPage.imageUrl)
                    .putString(PREFIX + "linkUrl", linkPage.linkUrl)
                    .putString(PREFIX + "linkTitle", linkPage.linkTitle)
                    .putString(PREFIX + "linkSubTitle", linkPage.linkSubTitle)
                    .putString(PREFIX + "description", linkPage.description)
                    .putString(PREFIX + "subDescription", linkPage.subDescription)
                    .putBoolean(PREFIX + "canInsidePage", linkPage.canInsidePage)
                    .putBoolean(PREFIX + "canShare", linkPage.canShare)
                    .putString(PREFIX + "thumbImageUrl", linkPage.thumbImageUrl)
                    .apply()
        }
}
