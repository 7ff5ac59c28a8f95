/*
 * Runs a QR-only camera scanner once camera permission is granted and routes each decoded text to
 * a page inside or outside the app. Every lifecycle callback touches the scanner view only when
 * hasPermission is true. A grant that arrives later starts the camera from onPermissionGranted
 * instead. Plain http(s) text opens the signup flow or, after a warning dialog, an external
 * browser. Base64 text is decoded and sent to signup, the in-app web view or a local route, and
 * anything else is shown in a dialog. Most routes end the activity after a short CommonUtil.delay,
 * so the next page can open before it closes.
 */
package com.zalvoto.zqfaeandroid.ui.activity.scan

import android.content.Context
import android.content.Intent
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.VibrationEffect
import android.os.Vibrator
import cn.bingoogolapple.qrcode.core.BarcodeType
import cn.bingoogolapple.qrcode.core.QRCodeView
import com.zalvoto.zqfaeandroid.R
import com.zalvoto.zqfaeandroid.application.AppApplication
import com.zalvoto.zqfaeandroid.component.dialog.CenterInfoDialog
import com.zalvoto.zqfaeandroid.component.permission.AndPermission
import com.zalvoto.zqfaeandroid.component.permission.Rationale
import com.zalvoto.zqfaeandroid.component.permission.RequestExecutor
import com.zalvoto.zqfaeandroid.http.ok.okgo.OkGo
import com.zalvoto.zqfaeandroid.ui.activity.web.WebKitActivity
import com.zalvoto.zqfaeandroid.ui.base.BaseActivity
import com.zalvoto.zqfaeandroid.util.CommonUtil
import com.zalvoto.zqfaeandroid.util.extension.fromBase64
import com.zalvoto.zqfaeandroid.util.extension.isBase64
import com.zalvoto.zqfaeandroid.util.extension.toast
import kotlinx.android.synthetic.main.qr_code_scanner_activity.*
import java.io.IOException

class QrCodeScannerActivity : BaseActivity(), QRCodeView.Delegate {

    /**
     * Skips any explanation screen and resumes the pending permission request at once.
     */
    private val rationale: Rationale by lazy {
        object : Rationale {
            override fun showRationale(context: Context, permissions: MutableList<String>, executor: RequestExecutor) {
                executor.execute()
            }
        }
    }

    /**
     * Gates every scanner call in the lifecycle methods; it is set only by onPermissionGranted and
     * onPermissionDenied.
     */
    private var hasPermission = false
    /**
     * True only between a permitted onResume and onPause, so onPermissionGranted does not start a
     * camera that is already spotting.
     */
    private var cameraStart = false

    /**
     * Brightness changes are ignored; the scan rectangle and camera stay as they are.
     */
    override fun onCameraAmbientBrightnessChanged(isDark: Boolean) {

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.qr_code_scanner_activity)
        initTitle()
        initViews()
        // Runs after initViews so that the delegate and barcode type are set before a grant can
        // start the camera.
        initPermission()
    }

    override fun onStart() {
        super.onStart()
        // While permission is unknown or denied this does nothing, and the first camera start
        // comes from onPermissionGranted.
        if (hasPermission) {
            zvMain.startCamera()
            zvMain.showScanRect()
        }
    }

    override fun onResume() {
        super.onResume()
        if (hasPermission) {
            zvMain.startSpot()
            cameraStart = true
        }
    }

    override fun onPause() {
        super.onPause()
        if (hasPermission) {
            zvMain.stopSpot()
            cameraStart = false
        }
    }

    override fun onStop() {
        if (hasPermission) {
            zvMain.hiddenScanRect()
            zvMain.stopCamera()
        }
        // The camera is released before the superclass stops the activity.
        super.onStop()
    }

    override fun onDestroy() {
        if (hasPermission) {
            zvMain.onDestroy()
        }
        super.onDestroy()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 1000 is the request code passed to permissionSetting in onPermissionDenied. On return
        // from the settings screen the permission is checked again, and a refusal shows the denial
        // dialog once more.
        if (requestCode == 1000) {
            if (AndPermission.hasPermission(this, "android.permission.CAMERA")) {
                onPermissionGranted()
            } else {
                onPermissionDenied()
            }
        }
    }

    private fun initTitle() {
        tvTitle.text = getString(R.string.scan)
        itvLeft.setOnClickListener {
            finish()
        }
    }

    private fun initViews() {
        zvMain.setDelegate(this)
        // Restricts decoding to QR codes, so only QR content reaches onScanQRCodeSuccess.
        zvMain.setType(BarcodeType.ONLY_QR_CODE, null)
    }

    private fun initPermission() {
        // key:权限的加载位置
        AndPermission.with(this)
                .permission("android.permission.CAMERA")
                .rationale(rationale)
                .onGranted {
                    onPermissionGranted()
                }
                .onDenied {
                    onPermissionDenied()
                }.start()
    }

    private fun onPermissionGranted() {
        hasPermission = true
        // Starts the camera and scan rectangle together when no permitted onResume has started
        // spotting yet.
        if (!cameraStart) {
            zvMain.startCamera()
            zvMain.startSpotAndShowRect()
        }
    }

    private fun onPermissionDenied() {
        // Confirm opens the app's permission settings with request code 1000, handled in
        // onActivityResult. Cancel closes the scanner.
        hasPermission = false
        AppApplication.instance.generateCiDialog(
                info = getString(R.string.canNotAccessCamera),
                subInfo = getString(R.string.grantCameraPermission2Zqfae),
                confirm = getString(R.string.toSet),
                cancel = getString(R.string.cancel),
                listener = object : CenterInfoDialog.SimpleKeyListener() {
                    override fun onConfirmButton() {
                        AndPermission.permissionSetting(this@QrCodeScannerActivity).execute(1000)
                    }

                    override fun onCancelButton() {
                        super.onCancelButton()
                        finish()
                    }
                })
                .show(supportFragmentManager)
    }

    private fun vibrate() {
        val vibrator = this.getSystemService(VIBRATOR_SERVICE) as Vibrator
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On API 26 and above this is a 160 ms one-shot at amplitude 12 out of 1–255. Older
            // devices take only the duration.
            vibrator.vibrate(VibrationEffect.createOneShot(160L, 12))
        } else {
            vibrator.vibrate(160L)
        }
    }

    private fun playBeep() {
        // Each call builds its own player. It is released when playback completes, or in the catch
        // block if opening or preparing the asset fails.
        val mediaPlayer = MediaPlayer()
        val assets = resources.assets
        try {
            // use closes the asset descriptor once the data source has been set from it.
            assets.openFd("media/ScanSuccess.wav").use { afd ->
                mediaPlayer.setDataSource(afd.fileDescriptor, afd.startOffset, afd.length)
            }
            mediaPlayer.setOnCompletionListener { it.release() }
            mediaPlayer.prepare()
            // 输出
            mediaPlayer.start()
        } catch (e: IOException) {
            mediaPlayer.release()
            e.printStackTrace()
        }
    }

    override fun onScanQRCodeSuccess(result: String?) {
        // A null result counts as empty. Empty text restarts spotting so the user can scan again,
        // while non-empty results never call startSpot here.
        val codes = result ?: ""
        if (codes.isEmpty()) {
            zvMain.startSpot()
            return
        }
        playBeep()
        when {
            // These prefixes have no slashes, so any "http:" or "https:" text lands here, whereas
            // the decoded branch below requires "://".
            codes.startsWith("http:") || codes.startsWith("https:") -> {
                when {
                    // Signup links go to registration with the referrer and name query values, or
                    // empty strings when they are absent.
                    codes.startsWith("https://signup.example/regist/signup.html") ->
                        startRegistPage(getUrlArguments(codes, "referrer"), getUrlArguments(codes, "name"))
                    else -> {
                        AppApplication.instance.generateCiDialog(
                            info = getString(R.string.openOutPageLinkMayLeadsPotentialSafety),
                            subInfo = getString(R.string.afterConfirmSafety),
                            confirm = getString(R.string.goOn),
                            cancel = getString(R.string.back),
                            listener = object : CenterInfoDialog.SimpleKeyListener() {
                                override fun onConfirmButton() {
                                    // The browser opens 0.1 s after confirming, and browserOpenUrl
                                    // then closes this task.
                                    CommonUtil.delay(0.1F) { browserOpenUrl(codes) }
                                }

                                override fun onCancelButton() {
                                    super.onCancelButton()
                                    delayFinishCurrentActivity()
                                }
                            })
                                .show(supportFragmentManager)
                    }
                }
            }
            // Text that passes isBase64 is decoded. If decoding yields nothing, the raw scanned
            // text is shown instead.
            codes.isBase64() -> {
                val content = codes.fromBase64()
                when {
                    content.isEmpty() -> canNotAnalysisCodeContent(codes)
                    content.startsWith("http://") || content.startsWith("https://") -> {
                        when {
                            content.startsWith("https://signup.example/regist/signup.html") ->
                                startRegistPage(
                                    getUrlArguments(content, "referrer"),
                                    getUrlArguments(content, "name")
                                )
                            else -> {
                                // Format: url$title$share$needUserInfo, flags are "1" when set
                                val contentInfo = content.split("$")
                                webKitOpenUrl(
                                    url = contentInfo[0],
                                    title = if (contentInfo.size > 1) contentInfo[1] else "",
                                    share = contentInfo.size > 2 && contentInfo[2].compareTo("1") == 0,
                                    needUserInfo = contentInfo.size > 3 && contentInfo[3].compareTo("1") == 0
                                )
                            }
                        }
                    }
                    else -> startLocalPage(content)
                }
            }
            else -> canNotAnalysisCodeContent(codes)
        }
    }

    private fun startLocalPage(content: String) {
        // Only the part before the first "?" selects the route. For example,
        // "local:product?code=A1&name=B&short=C" gives route "product" with all three values and
        // opens the product page. "local:" alone gives an empty route, which falls to the error
        // dialog.
        val contentInfo = content.split("?")
        val leftInfo = contentInfo[0]
        if (leftInfo.startsWith("local:")) {
            val infoArray = leftInfo.split(":")
            when (if (infoArray.size > 1) infoArray[1] else "") {
                "regist" -> startRegistPage(getUrlArguments(content, "referrer"), getUrlArguments(content, "name"))
                "qualify" -> startQualifyPage()
                "product" -> {
                    val code = getUrlArguments(content, "code")
                    val name = getUrlArguments(content, "name")
                    val short = getUrlArguments(content, "short")
                    if (code.isNotEmpty() && name.isNotEmpty() && short.isNotEmpty()) {
                        startProductDetailPage(code, name, short)
                    } else {
                        canNotAnalysisCodeContent(content)
                    }
                }
                "risk" -> startRiskPage()
                else -> canNotAnalysisCodeContent(content)
            }
        } else {
            canNotAnalysisCodeContent(content)
        }
    }

    private fun startQualifyPage() {
        // A null result leads to registration. False closes the task after 0.36 s, and true opens
        // the qualification flow before closing the same way.
        AppApplication.instance.checkUserUndoneSteps(
                context = this,
                boolShowToastTip = true,
                stepNumbers = intArrayOf(1, 0, 0, 0, 0)
        ).apply {
            when {
                this == null -> startRegistPage()
                !this -> CommonUtil.delay(0.36F) {
                    finishAndRemoveTask()
                }
                else -> {
                    AppApplication.instance.openQualifyUserFlow(this@QrCodeScannerActivity)
                    CommonUtil.delay(0.36F) {
                        finishAndRemoveTask()
                    }
                }
            }
        }
    }

    private fun startRiskPage() {
        // Uses the same check and branches as startQualifyPage, but opens the risk evaluation
        // flow.
        AppApplication.instance.checkUserUndoneSteps(
                context = this,
                boolShowToastTip = true,
                stepNumbers = intArrayOf(1, 0, 0, 0, 0)
        ).apply {
            when {
                this == null -> startRegistPage()
                !this -> CommonUtil.delay(0.36F) {
                    finishAndRemoveTask()
                }
                else -> {
                    AppApplication.instance.openRiskEvaluateFlow(this@QrCodeScannerActivity)
                    CommonUtil.delay(0.36F) {
                        finishAndRemoveTask()
                    }
                }
            }
        }
    }

    private fun startProductDetailPage(productCode: String, productName: String, productShortName: String) {
        // The arguments are passed as name, short name, code, which is not this method's own
        // parameter order.
        AppApplication.instance.openProductDetailPage(this, productName, productShortName, productCode)
        CommonUtil.delay(0.36F) {
            finishAndRemoveTask()
        }
    }

    /**
     * Shows the scanned or decoded text as the sub-info. Confirming closes only this activity
     * after 0.16 s.
     */
    private fun canNotAnalysisCodeContent(code: String, info: String = getString(R.string.scanResultBelow)) {
        AppApplication.instance.generateCiDialog(
                info = info,
                subInfo = code,
                confirm = getString(R.string.iKnow),
                listener = object : CenterInfoDialog.SimpleKeyListener() {
                    override fun onConfirmButton() {
                        delayFinishCurrentActivity()
                    }
                })
                .show(supportFragmentManager)
    }


    private fun delayFinishCurrentActivity(delay: Float = 0.16F) = CommonUtil.delay(delay) {
        finish()
    }

    /**
     * Hands the URL to whatever app handles ACTION_VIEW, then removes this task 0.26 s later.
     */
    fun browserOpenUrl(url: String) {
        val myBll = Uri.parse(url)
        val browserIntent = Intent(Intent.ACTION_VIEW)
        browserIntent.data = myBll
        startActivity(browserIntent)
        CommonUtil.delay(0.26F) {
            finishAndRemoveTask()
        }
    }

    private fun webKitOpenUrl(url: String, title: String = "", share: Boolean = false, needUserInfo: Boolean = false) {
        var mUrl = url
        // 用户信息只附加到公司自己域名（及其子域名）下的页面
        if (needUserInfo && OkGo.isCompanyHost(Uri.parse(url).host ?: "")) {
            AppApplication.instance.getUserInfo().apply {
                if (this == null) {
                    startRegistPage()
                    (R.string.pleaseLoginFirst.toast(this@QrCodeScannerActivity))
                    return
                }
                mUrl += (if (url.contains("?")) "&" else "?") + urlParameters
            }
        }
        val intent = Intent(this@QrCodeScannerActivity, WebKitActivity::class.java)
        intent.putExtra("url", mUrl)
        intent.putExtra("titleStr", title)
        // The title fills both the title and description extras. needUserInfo is not sent and only
        // changes the URL.
        intent.putExtra("desc", title)
        intent.putExtra("share", share)
        startActivity(intent)
        CommonUtil.delay(0.26F) {
            finishAndRemoveTask()
        }
    }

    private fun startRegistPage(referrer: String = "", name: String = "") {
        // The lambda passed to the login flow removes this task.
        AppApplication.instance.openLoginFlowWithArgs(this, referrer = referrer, name = name) {
            finishAndRemoveTask()
        }
    }

    /**
     * Returns "" when there is no "?", no matching key or no value. For example,
     * "local:regist?referrer=abc&name=Li" with name "name" gives "Li". Matching uses the "name="
     * prefix, so "username=" does not match, and the first duplicate wins. The value stops at any
     * further "=", and text after a second "?" is dropped. No URL decoding is applied.
     */
    private fun getUrlArguments(urlWithArgs: String, name: String): String {
        val contentInfo = urlWithArgs.split("?")
        return if (contentInfo.size > 1) {
            val libraryName = contentInfo[1].split("&")
                    .filter {
                        it.startsWith("$name=")
                    }
            if (libraryName.isNotEmpty()) {
                val keyValue = libraryName[0].split("=")
                if (keyValue.size > 1) keyValue[1] else ""
            } else ""
        } else ""
    }

    /**
     * When the camera cannot open, this dialog appears, and confirming closes the activity with no
     * delay.
     */
    override fun onScanQRCodeOpenCameraError() {
        AppApplication.instance.generateCiDialog(
                info = getString(R.string.openCameraFailed),
                subInfo = getString(R.string.pleaseConfirmDeviceSupport),
                confirm = getString(R.string.iKnow),
                listener = object : CenterInfoDialog.SimpleKeyListener() {
                    override fun onConfirmButton() {
                        finish()
                    }
                })
                .show(supportFragmentManager)
    }

}
