/*
 * Holds one user's account profile and derives values from it: a URL query string, the onboarding
 * steps still undone, whether the qualified-investor status is still valid, age, a birthday check
 * and a grade label. getUserUndoneSteps uses isUserStillQualified for its last step, and both URL
 * parameters and onboarding steps draw on the nested userHsInfo. Several fields are var, so
 * results reflect the current field values at call time.
 */
package com.zalvoto.zqfaeandroid.model

import com.google.gson.JsonObject
import com.zalvoto.zqfaeandroid.util.extension.checkCertificateID
import com.zalvoto.zqfaeandroid.util.extension.dayInterval
import com.zalvoto.zqfaeandroid.util.extension.toDateObj
import com.zalvoto.zqfaeandroid.util.extension.toDateStr
import java.util.Calendar
import java.util.Date

class UserInfo(
        val account: String, // 云账户
        val phone: String, // 手机号
        val password: String, // 云账户密码
        val status: Int, // 云账户用户状态
        val name: String, // 名字
        val certNo: String, // 身份证号
        val certType: String, // 身份证类型
        val sex: String, // 性别
        val birth: String, // 生日
        var location: String, // 所在地
        var email: String, // 电子邮箱
        val userType: Int, // 用户类型
        var grade: Int, // 会员等级
        var hasHeadImage: Boolean, // 是否存在头像
        var alreadySetPayPassword: Boolean, // 是否设置交易密码
        var userTag: JsonObject, // 用户标签
        val isHsUser: Boolean, // 是否是恒生用户
        val hsUserId: Long, // 恒生用户Identify
        val hsMemberAccount: String, // 会员号
        val hsFundAccount: String, // 资金账户号
        val registSource: Int, // 注册来源
        val onlineReferrerName: String, // 线上-推荐人姓名
        val onlineReferrerPhone: String, // 线上-推荐人手机号码
        val offlineReferrerName: String, // 线下-推荐人姓名
        val offlineReferrerPhone: String, // 线下-推荐人手机号码
        var brokerAccount: String, // 所属经纪人
        var isQualified: Int, // 合格投资者状态
        var qualifiedDate: Date?, // 合格投资时间
        var qualifiedValidateDay: Int, // 合格投资者有效时间（单位天数，-1=永久）
        var qualifiedPicCount: Int, // 合格投资者资质信息图片数
        val token: String, // 云账户token
        var userHsInfo: UserHsInfo?
) {
    /**
     * Both branches build the same prefix. Only an HS user with userHsInfo set gets "&" plus the
     * nested parameters appended. A null qualifiedDate gives an empty qualifiedTime value.
     */
    val urlParameters: String get() {
        if (isHsUser && userHsInfo != null) {
            return "account=$account&name=$name&certNo=$certNo&phone=$phone&sex=$sex&brokerAccount=$brokerAccount&hsMemberAccount=$hsMemberAccount&hsFundAccount=$hsFundAccount&hasHeadImage=$hasHeadImage&isQualified=$isQualified&qualifiedTime=${qualifiedDate?.toDateStr() ?: ""}&qualifiedValidateDay=$qualifiedValidateDay&qualifiedPicCount=$qualifiedPicCount&" + userHsInfo!!.getUrlParameters()
        } else {
            return "account=$account&name=$name&certNo=$certNo&phone=$phone&sex=$sex&brokerAccount=$brokerAccount&hsMemberAccount=$hsMemberAccount&hsFundAccount=$hsFundAccount&hasHeadImage=$hasHeadImage&isQualified=$isQualified&qualifiedTime=${qualifiedDate?.toDateStr() ?: ""}&qualifiedValidateDay=$qualifiedValidateDay&qualifiedPicCount=$qualifiedPicCount"
        }
    }

    fun getUserUndoneSteps(): IntArray? {
        // Slots are account opening, card binding, pay password, risk level and qualified
        // investor, in that order, and 1 marks a step as done.
        val steps = intArrayOf(0, 0, 0, 0, 0)

        // 第一步 开户
        if (isHsUser && userHsInfo != null) {
            steps[0] = 1
        }

        // 第二步 绑卡
        var cardNo = ""
        // Steps two to five are only checked once step one is done, so a non-HS user always gets
        // all zeros.
        if (steps[0] == 1) {
            cardNo = userHsInfo?.bankCardInfo?.cardNumber ?: ""
            if (cardNo.length > 0) {
                steps[1] = 1
            }
        }

        // 第三步 设置交易密码
        if (steps[0] == 1) {
            if (alreadySetPayPassword) {
                steps[2] = 1
            }
        }

        // 第四步 查看风险等级
        var riskLevel = ""
        if (steps[0] == 1) {
            // Risk level counts only when the assessment allows buying and also has a non-empty
            // riskType. A missing assessment counts as not done.
            val canBuy = userHsInfo?.riskAssessmentInfo?.canBuyProducts() ?: false
            if (canBuy) {
                riskLevel = userHsInfo?.riskAssessmentInfo?.riskType ?: ""
                if (riskLevel.length > 0) {
                    steps[3] = 1
                }
            }
        }

        // 第五步 查看合格投资者
        if (steps[0] == 1) {
            val stillQualified = isUserStillQualified()
            if (stillQualified) {
                steps[4] = 1
            }
        }

        // Any zero returns the whole array, so [1,1,0,1,1] is returned. Null means all five are
        // done.
        for (i in 0..4) {
            if (steps[i] == 0) { // 需要继续操作
                return steps
            }
        }
        return null
    }

    fun isUserStillQualified() : Boolean {
        // Only status 2 can be qualified. Any other value returns false regardless of dates.
        if (isQualified == 2) {
            if (qualifiedValidateDay == -1) {
                return true
            }
            val nowDate = Date()
            val voucherDate = qualifiedDate
            // Uses the absolute day gap and a strict bound, so with a validity of 365, a gap of
            // 364 passes and 365 fails. A null date fails.
            if (voucherDate != null && Math.abs(voucherDate.dayInterval(nowDate)) < qualifiedValidateDay) {
                return true
            }
        }
        return false
    }

    fun getUserAge(): Int {
        val nowYear = Calendar.getInstance().get(Calendar.YEAR)

        // The birth year comes from the first four characters of birth, or else from characters 6
        // to 9 of an ID number that passes checkCertificateID. An invalid ID returns 28 for type
        // C10, compared case-insensitively, and -1 for any other type.
        val birthYear = if (birth.isEmpty()) {
            if (!certNo.checkCertificateID()) {
                return if (certType.compareTo("C10", true) == 0) 28 else -1
            }
            certNo.substring(6, 10).toInt()
        } else {
            birth.substring(0, 4).toInt()
        }

        // Only years are subtracted, so the age goes up at the start of each calendar year rather
        // than on the birthday.
        return nowYear - birthYear
    }

    fun isBirthday(): Boolean {
        val calendar = Calendar.getInstance()

        var birthMonth = 0
        var birthDay = 0

        // An unparsable birth gives false. Month and day are then compared with today's, ignoring
        // the year.
        val birthDate = birth.toDateObj()
        if (birthDate != null) {
            calendar.time = birthDate
            birthMonth = calendar.get(Calendar.MONTH) + 1
            birthDay = calendar.get(Calendar.DAY_OF_MONTH)
        } else {
            return false
        }

        calendar.time = Date()
        val currentMonth = calendar.get(Calendar.MONTH) + 1
        val currentDay = calendar.get(Calendar.DAY_OF_MONTH)

        return (birthMonth == currentMonth) && (birthDay == currentDay)
    }

    fun getUserGradeDisplayName(): String {
        return when (grade) {
            0 -> "普通会员"
            1 -> "黄金会员"
            2 -> "铂金会员"
            3 -> "钻石会员"
            // Any grade outside 0 to 4 maps to an empty string.
            4 -> "皇冠会员"
            else -> ""
        }
    }
}
