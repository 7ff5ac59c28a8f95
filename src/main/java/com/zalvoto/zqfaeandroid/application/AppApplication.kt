/*
 * Keeps the app-wide state and opens its pages. onCreate stores the singleton, registers
 * activityRecorder, sets up OkGo and Fresco, then restores the saved login into userInfo. From
 * then on userInfo picks the main page, the link parameters and the step checks, and setting it to
 * null clears the saved login. Most page openers go through open, which adds
 * FLAG_ACTIVITY_NEW_TASK for non-Activity contexts and plays the slide-in animation. Flow lists
 * collect the activities of multi-page flows so that one close call finishes them together.
 * activityRecorder counts started activities so it can raise the lock page when the app comes back
 * to the foreground.
 */
package com.zalvoto.zqfaeandroid.application

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.zalvoto.zqfaeandroid.model.LinkPage
import androidx.fragment.app.FragmentManager
import com.google.gson.JsonObject
import com.zalvoto.zqfaeandroid.component.dialog.CheckUpdateDialog
import com.zalvoto.zqfaeandroid.ui.activity.lock.VerifyFingerPrintActivity
import com.zalvoto.zqfaeandroid.ui.activity.lock.VerifyGestureActivity
import com.zalvoto.zqfaeandroid.ui.activity.login.LoginActivity
import com.zalvoto.zqfaeandroid.ui.activity.main.LoginMainActivity
import com.zalvoto.zqfaeandroid.ui.activity.main.LogoutMainActivity
import com.zalvoto.zqfaeandroid.ui.activity.money.BindCardActivity
import com.zalvoto.zqfaeandroid.ui.activity.money.FillMoneyActivity
import com.zalvoto.zqfaeandroid.ui.activity.money.WithdrawActivity
import com.zalvoto.zqfaeandroid.ui.activity.password.SetPayPasswordActivity
import com.zalvoto.zqfaeandroid.ui.activity.product.HonorTransferProductDetailActivity
import com.zalvoto.zqfaeandroid.ui.activity.product.OfflineProductDetailActivity
import com.zalvoto.zqfaeandroid.ui.activity.product.ProductDetailActivity
import com.zalvoto.zqfaeandroid.ui.activity.product.TransferProductDetailActivity
import com.zalvoto.zqfaeandroid.ui.activity.real.InputRealInfoActivity
import com.zalvoto.zqfaeandroid.ui.activity.require.QualifyUserResultActivity
import com.zalvoto.zqfaeandroid.ui.activity.require.RiskEvaluatePromiseActivity
import com.zalvoto.zqfaeandroid.ui.activity.web.WebKitActivity
import com.zalvoto.zqfaeandroid.ui.base.BaseActivity
import com.zalvoto.zqfaeandroid.util.extension.booleanValue
import com.zalvoto.zqfaeandroid.util.extension.intValue
import com.zalvoto.zqfaeandroid.util.extension.jsonObject
import com.zalvoto.zqfaeandroid.util.extension.longValue
import com.zalvoto.zqfaeandroid.util.extension.toDateObj
import com.zalvoto.zqfaeandroid.util.extension.jsonObjectValue
import com.zalvoto.zqfaeandroid.util.extension.stringValue
import com.zalvoto.zqfaeandroid.util.extension.toast
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.imagepipeline.core.ImagePipelineConfig
import com.facebook.imagepipeline.core.MemoryChunkType
import com.zalvoto.zqfaeandroid.R
import com.zalvoto.zqfaeandroid.component.dialog.CenterInfoDialog
import com.zalvoto.zqfaeandroid.http.WebRequest
import com.zalvoto.zqfaeandroid.http.ok.okgo.OkGo
import com.zalvoto.zqfaeandroid.http.ok.okgo.OkGoNetworkFetcher
import com.zalvoto.zqfaeandroid.model.AssetInfo
import com.zalvoto.zqfaeandroid.model.BankCardInfo
import com.zalvoto.zqfaeandroid.model.BankInfo
import com.zalvoto.zqfaeandroid.model.RiskAssessmentInfo
import com.zalvoto.zqfaeandroid.model.UserHsInfo
import com.zalvoto.zqfaeandroid.model.UserInfo
import com.zalvoto.zqfaeandroid.preference.AppPreference

/**
 * Description:<AppApplication> 应用程序类：保存全局状态（登录用户、偏好），打开各个流程与页面
 *
 * 调用方既写 AppApplication.instance 也写 AppApplication.getInstance()，成员既当属性也用 getter，
 * 所以两种写法都保留。
 */
class AppApplication : Application() {

    companion object {
        /**
         * Kotlin would name this getter getInstance, which clashes on the JVM with the explicit
         * getInstance below, so it is renamed. instance is lateinit and throws if it is read
         * before onCreate has run.
         */
        @get:JvmName("instanceValue")
        lateinit var instance: AppApplication

        /**
         * Java-style accessor kept beside the property; both return the same object set in
         * onCreate.
         */
        @JvmStatic
        fun getInstance(): AppApplication = instance
    }

    /**
     * Created on first use and then the same AppPreference for the life of the process. The getter
     * is renamed so it does not clash with getPreference.
     */
    @get:JvmName("preferenceValue")
    val preference: AppPreference by lazy { AppPreference(this) }

    fun getPreference(): AppPreference = preference

    /**
     * 当前登录的用户，未登录时为null；启动时从偏好中恢复，设为null时清除保存的登录
     */
    @get:JvmName("userInfoValue")
    @set:JvmName("userInfoValue")
    var userInfo: UserInfo? = null
        set(value) {
            field = value
            // Only null clears the stored login. A non-null value is kept in memory only, so
            // callers that want it persisted also call saveLoggedUserInfo, as setLoginUserInfo
            // does. The restore in onCreate also passes through here, so a null restore clears the
            // stored login too.
            if (value == null) preference.clearLoggedUserInfo()
        }

    fun getUserInfo(): UserInfo? = userInfo

    /**
     * Goes through the property setter, so passing null clears the saved login as well.
     */
    fun setUserInfo(userInfo: UserInfo?) {
        this.userInfo = userInfo
    }

    // 合格投资者资质上传的图片数
    @get:JvmName("picCountValue")
    @set:JvmName("picCountValue")
    var picCount = 0

    /**
     * Plain setter for Java-style callers; the property's own setter is renamed to avoid the JVM
     * signature clash.
     */
    fun setPicCount(count: Int) {
        picCount = count
    }

    // 检查更新的对话框是否正在显示
    var checkUpdateDialogShowing = false

    /**
     * 程序的文件目录（下载的安装包、合同等）
     */
    val fileDiskDir: String by lazy {
        (getExternalFilesDir(null) ?: filesDir).absolutePath
    }

    override fun onCreate() {
        super.onCreate()
        // Set first so that instance is available to everything that runs after this point.
        instance = this
        // From here on, every created, started, stopped and destroyed activity passes through
        // activityRecorder. It keeps the activities list and the started count.
        registerActivityLifecycleCallbacks(activityRecorder)
        OkGo.init(this)
        // Fresco fetches network images through OkGoNetworkFetcher, after OkGo was initialised on
        // the line above, and downsampling is enabled for decoded images.
        Fresco.initialize(this, ImagePipelineConfig.newBuilder(this)
                .setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY)
                .setDownsampleEnabled(true)
                .setNetworkFetcher(OkGoNetworkFetcher())
                .build(), null, false)
        // Restores the last saved login; a null result goes through the setter and clears the
        // stored login.
        userInfo = preference.restoreLoggedUserInfo()
    }

    /**
     * 打开主界面：已登录进入登录后的主界面，否则进入未登录的主界面
     */
    fun startMainActivity(context: Context) {
        // With FLAG_ACTIVITY_CLEAR_TOP, the activities above an existing instance of the chosen
        // main page are finished.
        open(context, if (userInfo != null) LoginMainActivity::class.java else LogoutMainActivity::class.java,
                null, Intent.FLAG_ACTIVITY_CLEAR_TOP)
    }


    /**
     * 显示用户头像：有头像时从服务器加载（refresh时先清掉缓存），否则显示默认头像
     */
    fun setUserHeader(sdvHead: SimpleDraweeView, refresh: Boolean) {
        val user = userInfo
        // When nobody is logged in, or the user has no hasHeadImage, the bundled default picture
        // is shown and no network request is made.
        if (user == null || !user.hasHeadImage) {
            sdvHead.setActualImageResource(R.mipmap.default_head)
            return
        }
        // The picture address is headsUrl plus the account plus .jpg; for account abc it ends in
        // abc.jpg.
        val uri = Uri.parse(WebRequest.headsUrl + user.account + ".jpg")
        if (refresh) {
            // Evicting the cached picture makes Fresco fetch it again, so a just-changed head
            // image shows instead of the old one.
            Fresco.getImagePipeline().evictFromCache(uri)
        }
        sdvHead.setImageURI(uri, null)
    }

    /**
     * 生成居中的提示对话框
     */
    fun generateCiDialog(info: String, subInfo: String? = null, confirm: String? = null, cancel: String? = null,
                         canBackClose: Boolean = false, listener: CenterInfoDialog.OnKeyListener? = null): CenterInfoDialog {
        val dialog = CenterInfoDialog()
        dialog.arguments = Bundle().apply {
            putString("info", info)
            // Missing texts are stored as empty strings, so the dialog always finds a string under
            // every key.
            putString("subInfo", subInfo ?: "")
            putString("confirm", confirm ?: "")
            putString("cancel", cancel ?: "")
            putBoolean("canBackClose", canBackClose)
        }
        dialog.setOnKeyListener(listener)
        return dialog
    }

    /**
     * 登录流程中打开的界面，closeLoginFlow 时一起结束
     */
    val loginFlow = mutableListOf<Activity>()

    fun closeLoginFlow() {
        // Iterates over a copy so that finishing, or anything that changes loginFlow meanwhile,
        // cannot disturb the loop; the list is then emptied.
        loginFlow.toList().forEach { it.finish() }
        loginFlow.clear()
    }

    /**
     * 保存登录（或注册）后的用户：uc/login 等返回的用户，恒生用户另有恒生登录的 hsData 与 uc/getUserDataFromHs 的 hsMoreData
     */
    fun setLoginUserInfo(data: JsonObject, hsData: JsonObject? = null, hsMoreData: JsonObject? = null, toastStrId: Int = R.string.loginSuccess) {
        // HS data is built only when hsData is given. Each of bank card, risk assessment and
        // assets stays null when hsMoreData or its key is missing. Bank card and assets use the
        // same builders as the later updates.
        val userHsInfo = if (hsData == null) null else UserHsInfo(hsData.longValue("userId"), hsData.longValue("parentId"), hsData.stringValue("tokenId"),
                hsMoreData?.jsonObject("bankCardInfo")?.let { bankCardOf(it) },
                hsMoreData?.jsonObject("riskAssessmentInfo")?.let { RiskAssessmentInfo(it.intValue("point"), it.stringValue("riskType"), it.stringValue("assessAnswer")) },
                hsMoreData?.jsonObject("assetInfo")?.let { assetOf(it) })
        // Every field is read by key from the login response. qualifiedDate arrives as a string
        // and is turned into a date object, and the HS info built above is attached last.
        val user = data.run {
            UserInfo(stringValue("account"), stringValue("phone"), stringValue("password"), intValue("status"), stringValue("name"),
                    stringValue("certNo"), stringValue("certType"), stringValue("sex"), stringValue("birth"), stringValue("location"),
                    stringValue("email"), intValue("userType"), intValue("grade"), booleanValue("hasHeadImage"),
                    booleanValue("alreadySetPayPassword"), jsonObjectValue("userTag"), booleanValue("isHsUser"), longValue("hsUserId"),
                    stringValue("hsMemberAccount"), stringValue("hsFundAccount"), intValue("registSource"), stringValue("onlineReferrerName"),
                    stringValue("onlineReferrerPhone"), stringValue("offlineReferrerName"), stringValue("offlineReferrerPhone"),
                    stringValue("brokerAccount"), intValue("isQualified"), stringValue("qualifiedDate").toDateObj(),
                    intValue("qualifiedValidateDay"), intValue("qualifiedPicCount"), stringValue("token"), userHsInfo)
        }
        // The user is set in memory, then saved, then the login date and the phone as last login
        // account are recorded. Finally the toast given by toastStrId is shown, which is login
        // success by default.
        userInfo = user
        preference.saveLoggedUserInfo(user)
        preference.setLoginDate()
        preference.setLastLoginAccount(user.phone)
        toastStrId.toast(this)
    }

    /**
     * The three updates change one part of the HS info in place and save the whole user again.
     * They do nothing when nobody is logged in or the user has no HS info.
     */
    fun updateAssetInfo(data: JsonObject) = updateUserHsInfo { it.assetInfo = assetOf(data) }

    fun updateBankCardInfo(data: JsonObject) = updateUserHsInfo { it.bankCardInfo = bankCardOf(data) }

    fun updateRiskAssessmentInfo(info: RiskAssessmentInfo) = updateUserHsInfo { it.riskAssessmentInfo = info }

    private fun updateUserHsInfo(change: (UserHsInfo) -> Unit) {
        val user = userInfo ?: return
        // let returns Unit, which is not null, so the elvis return fires only when userHsInfo is
        // null and the change was skipped.
        user.userHsInfo?.let(change) ?: return
        preference.saveLoggedUserInfo(user)
    }

    // 银行卡：恒生返回 bankCard/bankName，本程序的服务器返回 cardNumber/bank
    private fun bankCardOf(json: JsonObject) = BankCardInfo(json.stringValue("bankCard").ifEmpty { json.stringValue("cardNumber") },
            json.stringValue("bankName").ifEmpty { json.stringValue("bank") }, json.stringValue("cardType"),
            json.stringValue("bindChannel"), json.booleanValue("isNeedActive"))

    /**
     * Amounts are kept as the strings the server sent; only isFreshHand is read as a boolean.
     */
    private fun assetOf(json: JsonObject) = json.run {
        AssetInfo(stringValue("availableAmount"), stringValue("totalAssets"), stringValue("canGetBalance"), stringValue("moneyAmount"),
                stringValue("moneyFreeze"), stringValue("productValue"), stringValue("totalProfit"), stringValue("transferProfit"),
                stringValue("payedProfit"), stringValue("transferSurplus"), stringValue("expectHoldIncome"),
                stringValue("yesterdayHoldProfit"), booleanValue("isFreshHand"))
    }

    /**
     * 退出当前用户：清除登录状态，回到未登录的主界面
     */
    fun quitCurrentUser(context: Context) {
        // Setting null clears the saved login through the setter. NEW_TASK with CLEAR_TASK removes
        // the whole back stack, so the logged-out main page is left alone.
        userInfo = null
        open(context, LogoutMainActivity::class.java, null, Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
    }

    /**
     * cr/checkUpdate 的 data[0]：有新版本、有 fm、没有正在显示的更新对话框时弹出；立即更新由主界面下载安装，
     * releaseType 为 0 时可以取消
     */
    fun checkUpdate(data: JsonObject, activity: BaseActivity, fm: FragmentManager?) {
        // Nothing is shown without a FragmentManager, while an update dialog is flagged as
        // showing, or unless hasNewVersion is exactly 1.
        if (fm == null || checkUpdateDialogShowing || data.intValue("hasNewVersion") != 1) {
            return
        }
        val newVersionInfo = data.jsonObjectValue("newVersionInfo")
        // downloadUrl and canCancel are read once here and captured by the click listener below.
        val downloadUrl = newVersionInfo.stringValue("downloadUrl")
        val canCancel = newVersionInfo.intValue("releaseType") == 0
        val dialog = CheckUpdateDialog()
        // The dialog receives the whole newVersionInfo as one JSON string under itemData.
        dialog.arguments = Bundle().apply { putString("itemData", newVersionInfo.toString()) }
        dialog.setOnKeyListener(object : CheckUpdateDialog.SimpleKeyListener() {
            // The update click acts only when the hosting activity is a LogoutMainActivity; from
            // any other activity it does nothing.
            override fun onUpdateClickHandler() {
                (activity as? LogoutMainActivity)?.updateApp(downloadUrl, canCancel)
            }
        })
        dialog.show(fm)
    }


    /**
     * Opens the login page with phone, referrer and name prefilled, each defaulting to an empty
     * string. onOpened runs right after startActivity returns, not after the page appears.
     */
    fun openLoginFlowWithArgs(context: Context, phone: String = "", referrer: String = "", name: String = "", onOpened: () -> Unit = {}) {
        open(context, LoginActivity::class.java, Bundle().apply {
            putString("phone", phone)
            putString("referrer", referrer)
            putString("name", name)
        })
        onOpened()
    }


    fun openLoginFlow(context: Context, userMainPage: Boolean = true, onOpened: () -> Unit = {}) {
        // userMainPage is passed through to the login page; openFillMoneyPage and openWithdrawPage
        // pass false.
        open(context, LoginActivity::class.java, Bundle().apply { putBoolean("userMainPage", userMainPage) })
        onOpened()
    }

    /**
     * 步骤依次为开户、绑卡、交易密码、风险测评、合格投资者；stepNumbers 中为 1 的要检查。
     * 未登录为null；都完成为true；否则为false（boolShowToastTip 时提示第一个未完成的步骤，
     * interceptedAndOpenNextStep 时打开第一个未完成步骤的页面）
     */
    fun checkUserUndoneSteps(context: Context, stepNumbers: IntArray, boolShowToastTip: Boolean = false,
                             interceptedAndOpenNextStep: Boolean = false): Boolean? {
        val user = userInfo ?: return null
        // A null step array from the user counts as nothing undone.
        val undoneSteps = user.getUserUndoneSteps() ?: return true
        // Picks the first requested step whose entry in undoneSteps is 0. Example: stepNumbers
        // 1,1,1,1,0 and undoneSteps 1,0,0,1,1 give step 1, so the bind card tip and page are used.
        // The fifth step is not checked because its request is 0.
        val step = stepNumbers.indices.firstOrNull { stepNumbers[it] == 1 && undoneSteps[it] == 0 } ?: return true
        if (boolShowToastTip) {
            // The tip comes from undoneStepTips at the same step index, so that array follows the
            // step order.
            context.resources.getStringArray(R.array.undoneStepTips)[step].toast(context)
        }
        if (interceptedAndOpenNextStep) {
            // Index 4 and anything above fall through to the qualified investor flow.
            when (step) {
                0 -> openRealInfoCheckFlow(context)
                1 -> openBindCardPage(context)
                2 -> openSetPayPasswordPage(context)
                3 -> openRiskEvaluateFlow(context)
                else -> openQualifyUserFlow(context)
            }
        }
        return false
    }

    /**
     * 打开链接页（活动、公告、服务中心等）：需要用户信息而未登录时打开登录流程；可在程序内打开的页面
     * 在网页页面中打开，需要时在链接后附加用户参数；不能在程序内打开的不做处理
     */
    fun openLinkPage(context: Context, linkPage: LinkPage) {
        val user = userInfo
        // A page that needs the user, opened while logged out, goes to the login flow instead;
        // pages that do not need the user open without a login.
        if (linkPage.needUserInfo && user == null) {
            openLoginFlow(context)
            return
        }
        // Pages that cannot be shown inside the app are silently ignored.
        if (!linkPage.canInsidePage) return
        var linkUrl = linkPage.linkUrl
        // User parameters are added only for pages that need the user, and user is non-null here
        // because of the check above.
        val param = if (linkPage.needUserInfo) user?.urlParameters ?: "" else ""
        if (param.isNotEmpty()) {
            // The separator depends on an existing query. page?id=3 with param u=1 becomes
            // page?id=3&u=1, while page with the same param becomes page?u=1.
            linkUrl += (if (linkUrl.contains("?")) "&" else "?") + param
        }
        // WebKitActivity gets the titles, the final URL, the share texts, the thumbnail and the
        // share flag.
        open(context, WebKitActivity::class.java, Bundle().apply {
            putString("titleStr", linkPage.linkTitle)
            putString("subTitle", linkPage.linkSubTitle)
            putString("url", linkUrl)
            putString("desc", linkPage.description)
            putString("subDesc", linkPage.subDescription)
            putString("thumbImageUrl", linkPage.thumbImageUrl)
            putBoolean("share", linkPage.canShare)
        })
    }

    /**
     * 合格投资者认证、开户、重置交易密码流程中打开的界面，各自的 close 时一起结束
     */
    val qualifyUserFlow = mutableListOf<Activity>()
    val openFundAccountFlow = mutableListOf<Activity>()
    val resetPayPwdFlow = mutableListOf<Activity>()

    /**
     * Each close finishes every activity currently in that flow's list and then empties the list,
     * in the same way as closeLoginFlow.
     */
    fun closeQualifyUserFlow() = finishAll(qualifyUserFlow)

    fun closeOpenFundAccountFlow() = finishAll(openFundAccountFlow)

    fun closeResetPayPwdFlow() = finishAll(resetPayPwdFlow)

    private fun finishAll(flow: MutableList<Activity>) {
        flow.toList().forEach { it.finish() }
        flow.clear()
    }

    /**
     * 风险测评答案 answerInfo（"题号-权重-分数"，逗号分隔）中第4、7、8题是否都选了第一个答案（A）
     */
    fun is478AllA(answerInfo: String): Boolean {
        // Answers are taken by position: question n is the n-th comma-separated entry, not matched
        // by its number.
        val answers = answerInfo.split(",")
        return listOf(4, 7, 8).all { no ->
            val parts = answers.getOrNull(no - 1)?.split("-") ?: return@all false
            // The second dash-separated part is compared with A, ignoring case. An entry x-a-3
            // passes, while x-B-3 or an entry without a dash fails.
            parts.size > 1 && parts[1].equals("A", true)
        }
    }

    fun createTag(context: Context, text: String, type: Int): View {
        // Types -1 to 2 choose fixed colours, and any other type uses the app's primary colour;
        // the text and the border share it.
        val color = when (type) {
            -1 -> 0xFFB0B0B0.toInt()
            0 -> 0xFFFF9800.toInt()
            1 -> 0xFF2196F3.toInt()
            2 -> 0xFFE53935.toInt()
            else -> ContextCompat.getColor(context, R.color.primary)
        }
        // The sizes below are in dp, converted with the screen density: padding 4 by 1, corner
        // radius 2, right margin 4.
        val density = context.resources.displayMetrics.density
        return TextView(context).apply {
            this.text = text
            textSize = 10f
            setTextColor(color)
            setSingleLine()
            setPadding((4 * density).toInt(), (1 * density).toInt(), (4 * density).toInt(), (1 * density).toInt())
            background = GradientDrawable().apply {
                cornerRadius = 2 * density
                // The border width is the density truncated to an integer and halved, with at
                // least 1 pixel. Density 3.0 gives 1, 4.0 gives 2, and 1.5 gives 0, so 1 is used.
                setStroke(Math.max(1, density.toInt() / 2), color)
            }
            // MarginLayoutParams carry a right margin of 4 dp after the tag.
            layoutParams = ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                rightMargin = (4 * density).toInt()
            }
        }
    }

    /**
     * clearTop adds FLAG_ACTIVITY_CLEAR_TOP, which finishes the activities above an existing
     * product detail page; otherwise no extra flag is set.
     */
    fun openProductDetailPage(context: Context, productName: String, productShortName: String, productCode: String, clearTop: Boolean = false) {
        open(context, ProductDetailActivity::class.java, Bundle().apply {
            putString("productName", productName)
            putString("productShortName", productShortName)
            putString("productCode", productCode)
        }, if (clearTop) Intent.FLAG_ACTIVITY_CLEAR_TOP else 0)
    }

    fun openOfflineProductDetailPage(context: Context, productName: String, productShortName: String, productCode: String) {
        open(context, OfflineProductDetailActivity::class.java, Bundle().apply {
            putString("productName", productName)
            putString("productShortName", productShortName)
            putString("productCode", productCode)
        })
    }

    /**
     * Started for result with request code 8000. The result goes to fragment when it is added,
     * otherwise to activity.
     */
    fun openHonorTransferProductDetailPage(activity: Activity, fragment: Fragment?, productShortName: String, delegationCode: String, contractCode: String) {
        openForResult(activity, fragment, HonorTransferProductDetailActivity::class.java, Bundle().apply {
            putString("productShortName", productShortName)
            putString("delegationCode", delegationCode)
            putString("contractCode", contractCode)
        }, 8000)
    }

    fun openTransferProductDetailPage(activity: Activity, homeFragment: Fragment?, optimalFragment: Fragment?, productShortName: String, delegationCode: String, contractCode: String) {
        // optimalFragment is preferred over homeFragment as the receiver of request code 6000. If
        // neither is given or added, activity receives the result.
        openForResult(activity, optimalFragment ?: homeFragment, TransferProductDetailActivity::class.java, Bundle().apply {
            putString("productShortName", productShortName)
            putString("delegationCode", delegationCode)
            putString("contractCode", contractCode)
        }, 6000)
    }

    /**
     * 回到主界面的理财页（第二页）
     */
    fun openFinancePage(activity: Activity) {
        // The main page is chosen by login state, as in startMainActivity, with pageIndex 1 passed
        // along.
        open(activity, if (userInfo != null) LoginMainActivity::class.java else LogoutMainActivity::class.java,
                Bundle().apply { putInt("pageIndex", 1) }, Intent.FLAG_ACTIVITY_CLEAR_TOP)
    }

    fun openRealInfoCheckFlow(context: Context) = open(context, InputRealInfoActivity::class.java, null)

    fun openSetPayPasswordPage(context: Context) = open(context, SetPayPasswordActivity::class.java, null)

    fun openBindCardPage(context: Context) = open(context, BindCardActivity::class.java, null)

    /**
     * 开户、绑卡、交易密码、风险测评都完成时打开充值页面并返回true；未登录时打开登录流程
     */
    fun openFillMoneyPage(context: Context, boolShowToastTip: Boolean = false): Boolean {
        // Steps 0 to 3 must be done; the qualified investor step is not required. No next step is
        // opened, so an unfinished step only shows its tip when boolShowToastTip is set.
        when (checkUserUndoneSteps(context, intArrayOf(1, 1, 1, 1, 0), boolShowToastTip)) {
            // When logged out, the login page opens with userMainPage false and false is returned.
            null -> openLoginFlow(context, false)
            true -> {
                open(context, FillMoneyActivity::class.java, null, Intent.FLAG_ACTIVITY_CLEAR_TOP)
                return true
            }
            false -> {}
        }
        return false
    }

    fun openWithdrawPage(fragment: Fragment, boolShowToastTip: Boolean = false): Boolean {
        // A fragment without a context cannot start anything, so false is returned.
        val context = fragment.context ?: return false
        when (checkUserUndoneSteps(context, intArrayOf(1, 1, 1, 1, 0), boolShowToastTip)) {
            null -> openLoginFlow(context, false)
            true -> {
                // Started from the fragment with request code 2000 so that the withdraw result
                // reaches it. The same step rules as in openFillMoneyPage apply.
                fragment.startActivityForResult(Intent(context, WithdrawActivity::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP), 2000)
                fragment.activity?.overridePendingTransition(R.anim.activity_right_in, R.anim.activity_right_slient)
                return true
            }
            false -> {}
        }
        return false
    }

    private fun openForResult(activity: Activity, fragment: Fragment?, page: Class<out Activity>, extras: Bundle, requestCode: Int) {
        val intent = Intent(activity, page).putExtras(extras)
        // isAdded is checked because a fragment that is not attached to an activity cannot start
        // activities.
        if (fragment != null && fragment.isAdded) fragment.startActivityForResult(intent, requestCode)
        else activity.startActivityForResult(intent, requestCode)
        // The slide-in animation is played on the activity in both cases.
        activity.overridePendingTransition(R.anim.activity_right_in, R.anim.activity_right_slient)
    }

    fun openRiskEvaluateFlow(context: Context) = open(context, RiskEvaluatePromiseActivity::class.java, null)

    // The flow starts on the result page: it asks the progress, qualifies by assets or leads to the ways
    fun openQualifyUserFlow(context: Context) = open(context, QualifyUserResultActivity::class.java, null)

    /**
     * Opens the dialer with the number from customerServicePhone.
     */
    fun callCustomerService() = callPhone(getString(R.string.customerServicePhone))

    fun callPhone(phone: String) {
        // ACTION_DIAL only fills in the number in the dialer and does not place the call. NEW_TASK
        // is needed because this starts from the application context, not from an Activity.
        startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phone")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    /**
     * 在支持的银行中按名称查找银行信息，不支持的银行得到最后一项"其他银行"
     */
    fun getBankFromSupportBanks(nameOfBank: String): BankInfo {
        val names = resources.getStringArray(R.array.supportBankNames)
        val iconStrs = resources.getStringArray(R.array.supportBankIconStrs)
        val icons = resources.obtainTypedArray(R.array.supportBankIcons)
        try {
            var index = 0
            // Linear search that stops at the last index, so an unknown name ends on the last
            // entry: with names A, B, Other, the name Z gives index 2. The three arrays are read
            // at the same index, so they must stay in the same order.
            while (index < names.size - 1 && names[index] != nameOfBank) {
                index++
            }
            return BankInfo(names[index], icons.getDrawable(index)!!, iconStrs[index], "")
        } finally {
            // The TypedArray is recycled in finally, even when building the BankInfo throws.
            icons.recycle()
        }
    }

    /**
     * 退出程序：结束所有界面
     */
    fun exit() {
        // Finishes a copy of the live activity list; the callbacks remove each activity from
        // activities as it is destroyed.
        activities.toList().forEach { it.finish() }
    }

    // 正在运行的界面，exit时逐个结束
    private val activities = mutableListOf<Activity>()
    /**
     * Number of activities started and not yet stopped; 0 means the app is in the background.
     */
    private var startedActivities = 0

    private val activityRecorder = object : ActivityLifecycleCallbacks {
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
            activities.add(activity)
        }

        override fun onActivityDestroyed(activity: Activity) {
            activities.remove(activity)
        }

        // 程序回到前台时（第一个界面开始显示），开了手势或指纹锁的用户先验证，不能返回关闭
        override fun onActivityStarted(activity: Activity) {
            val user = userInfo
            // The increment is the first test, so it happens on every start, even when a later
            // test returns early. The lock opens only if the count was 0, a user is logged in, the
            // lock is on for that account and the stored background timestamp is not negative. The
            // started page must also not be a Verify page, so opening the lock page does not
            // trigger another.
            if (startedActivities++ > 0 || user == null || !preference.getOpenedBioLock(user.account) ||
                    preference.getApplicationDidEnterBackgroundTimeStamp() < 0 || activity.javaClass.simpleName.startsWith("Verify")) return
            // Gesture verification is used when the account has it on, otherwise fingerprint.
            open(activity, if (preference.getUseGesture(user.account)) VerifyGestureActivity::class.java else VerifyFingerPrintActivity::class.java,
                    Bundle().apply { putBoolean("canBackClose", false) })
        }
        override fun onActivityResumed(activity: Activity) {}
        override fun onActivityPaused(activity: Activity) {}
        // 最后一个界面不再显示时程序进入后台
        override fun onActivityStopped(activity: Activity) {
            // Matches the increment in onActivityStarted. When the count reaches 0 the current
            // time is saved, and onActivityStarted later requires this value to be non-negative.
            if (--startedActivities == 0) preference.setApplicationDidEnterBackgroundTimeStamp(System.currentTimeMillis())
        }
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    }

    /**
     * 打开本程序的界面
     */
    private fun open(context: Context, page: Class<out Activity>, extras: Bundle?, flags: Int = 0) {
        val intent = Intent(context, page)
        extras?.let { intent.putExtras(it) }
        // Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK; the
        // caller's flags are added on top.
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.addFlags(flags)
        context.startActivity(intent)
        (context as? Activity)?.overridePendingTransition(R.anim.activity_right_in, R.anim.activity_right_slient)
    }
}
