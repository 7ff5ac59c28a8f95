/*
 * Central HTTP entry point: static helpers in the companion build OkGo requests and hand each one
 * to a matching callback object together with the caller's lambdas. post, download and upload send
 * to the main base URL and tag the request with that full URL, which is what cancel matches on.
 * hsGet queries one fixed login endpoint, and postStandby re-sends a JSON body to the standby base
 * URL. Every public request helper first schedules a loading dialog when given a FragmentManager,
 * then runs onBefore synchronously before the request is sent. The class also reports the network
 * type and exposes a lazily created download manager.
 */
package com.zalvoto.zqfaeandroid.http

import android.annotation.SuppressLint
import android.content.Context
import android.net.ConnectivityManager
import android.view.View
import androidx.fragment.app.FragmentManager
import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import com.zalvoto.zqfaeandroid.component.dialog.MaterialLoadingDialog
import com.zalvoto.zqfaeandroid.http.ok.okgo.OkGo
import com.zalvoto.zqfaeandroid.http.ok.okserver.download.DownloadManager
import com.zalvoto.zqfaeandroid.util.CommonUtil
import java.io.File
import kotlin.jvm.internal.Ref

class WebRequest {
    companion object {
        /**
         * Base prefix for post, download and upload: each appends the caller's relative fUrl to
         * it, and the same concatenation is used as the request tag.
         */
        const val url = "https://ucapp.company.example/CompanyAppBackstage/"
        const val serverUrl = "https://ucapp.company.example/"

        const val headsUrl = "https://ucapp.company.example/company/heads/"
        const val pagesUrl = "https://ucapp.company.example/company/pages/"

        const val officalPageUrl = "https://www.company.example"

        /**
         * Format template with two %s slots, filled in order with the referrer and then the name.
         */
        const val inviteUrl =
            "https://ucapp.company.example/company/regist/signup.html?referrer=%s&name=%s"

        // 个人中心默认地址
        const val defaultMemberCenterUrl = "https://neapp.company.example/integralmall-front/index"

        // 个人中心零钱记录地址
        const val defaultMemberCenterGetRecordUrl =
            "https://ucapp.company.example/company/rights/history.html"

        // 关于我们
        const val aboutUsUrl = "https://ucapp.company.example/company/about/aboutUs.html"

        // 平安银行
        const val pingAnBaseUrl =
            "https://ebank.sdb.com.cn/corporbank/perRegedit_H5.do?MainAcctId=YOUR_MAIN_ACCT_ID"

        /**
         * Base prefix used only by postStandby, which appends the same relative fUrl that post
         * received.
         */
        const val standbyUrl = "https://uc.company.example/CompanyAppStandbyBackstage/"

        const val standbyServerUrl = "https://uc.company.example/"

        const val specialUrl = "https://www.company.example/06tszczsAPP/index.htm"

        /**
         * Fixed target of hsGet; the caller's parameters are appended to it as query parameters.
         */
        const val hsUrl =
            "https://app.company.example/jresplus_middleserver/loginControler/login.do?platformId=YOUR_PLATFORM_ID&appKey=mobile"

        /**
         * A single dialog instance held by the companion, so it is shared by the whole process
         * rather than created per request.
         */
        val loadingDialog = MaterialLoadingDialog()

        // 0: 无网络, 1: 移动网络, 2: WiFi
        @SuppressLint("MissingPermission")
        fun getNetworkState(context: Context): Int {
            val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val activeNetworkInfo = manager.activeNetworkInfo
            var state = 0
            if (activeNetworkInfo != null && activeNetworkInfo.isConnected)
                when (activeNetworkInfo.type) {
                    ConnectivityManager.TYPE_MOBILE -> state = 1
                    ConnectivityManager.TYPE_WIFI -> state = 2
                }
            return state
        }


        /**
         * Only requests tagged with this exact string are cancelled, so pass url plus fUrl. hsGet
         * and postStandby set no tag, so this cannot reach them.
         */
        fun cancel(fullUrl: String) {
            OkGo.getInstance().cancelTag(fullUrl)
        }

        fun post(
            json: String,
            fUrl: String,
            loadingFm: FragmentManager? = null,
            errMsgView: View? = null,
            showRetryBtn: Boolean = false,
            retryAction: () -> Unit = {},
            onBefore: () -> Unit = {},
            onSuccess: (data: JsonArray) -> Unit = {},
            onError: (code: Int, msg: String) -> Unit = { _, _ -> },
            onNetError: (e: Exception) -> Unit = {},
            onAfter: () -> Unit = {},
            autoRetryStandby: Boolean = false
        ) {
            // The dialog is not shown at once but scheduled through CommonUtil.delay; the returned
            // task is null when no FragmentManager is given.
            val loadingTask = loadingFm?.run {
                CommonUtil.delay(0.26f, ShowLoadingDialog(this))
            }

            onBefore()
            // The raw json, fUrl and autoRetryStandby flag are handed to the callback; these are
            // the same inputs postStandby takes. The loading task travels in a mutable reference,
            // and a fresh BooleanRef starts false for each request.
            OkGo
                .post<String>(url + fUrl)
                .upJson(json.trim())
                .tag(url + fUrl)
                .execute(
                    WebRequestPostCallback(
                        onSuccess,
                        onError,
                        errMsgView,
                        showRetryBtn,
                        retryAction,
                        Ref.BooleanRef(),
                        autoRetryStandby,
                        onNetError,
                        json,
                        fUrl,
                        Ref.ObjectRef<Runnable?>().apply { element = loadingTask },
                        onAfter,
                        loadingFm
                    )
                )
        }

        /**
         * Convenience overload that turns a flat JSON object into a string map and delegates to
         * the map-based hsGet. Trimming drops leading and trailing characters up to and including
         * space, control characters among them. For example, a body with keys a and b becomes two
         * query parameters named a and b.
         */
        fun hsGet(
            json: String,
            loadingFm: FragmentManager? = null,
            errMsgView: View? = null,
            showRetryBtn: Boolean = false,
            retryAction: () -> Unit = {},
            onBefore: () -> Unit = {},
            onSuccess: (data: JsonObject) -> Unit = {},
            onError: (title: String, msg: String) -> Unit = { _, _ -> },
            onNetError: (e: Exception) -> Unit = {},
            onAfter: () -> Unit = {}
        ) {
            val gson = GsonBuilder().create()
            // Every value must deserialize as a String, because the target type is Map<String,
            // String>.
            val map = gson.fromJson<Map<String, String>>(
                json.trim { it <= ' ' },
                object : TypeToken<Map<String, String>>() {}.type
            )

            hsGet(
                map,
                loadingFm,
                errMsgView,
                showRetryBtn,
                retryAction,
                onBefore,
                onSuccess,
                onError,
                onNetError,
                onAfter
            )
        }

        fun hsGet(
            params: Map<String, String>,
            loadingFm: FragmentManager? = null,
            errMsgView: View? = null,
            showRetryBtn: Boolean = false,
            retryAction: () -> Unit = {},
            onBefore: () -> Unit = {},
            onSuccess: (data: JsonObject) -> Unit = {},
            onError: (title: String, msg: String) -> Unit = { _, _ -> },
            onNetError: (e: Exception) -> Unit = {},
            onAfter: () -> Unit = {}
        ) {
            // Uses the same delayed loading-dialog scheduling as post, so a slow response still
            // shows the dialog.
            val loadingTask = loadingFm?.run {
                CommonUtil.delay(0.26f, ShowLoadingDialog(this))
            }

            onBefore()
            OkGo
                .get<String>(hsUrl)
                .params(params)
                .execute(
                    WebRequestHsGetStringCallback(
                        onSuccess,
                        onError,
                        errMsgView,
                        showRetryBtn,
                        retryAction,
                        { onNetError(it!!) },
                        onAfter,
                        loadingFm,
                        Ref.ObjectRef<Runnable?>().apply { element = loadingTask }
                    )
                )
        }

        /**
         * Same request shape as post, but the response is read as raw bytes, and onSuccess
         * receives the whole body as a ByteArray.
         */
        fun download(
            json: String,
            fUrl: String,
            loadingFm: FragmentManager? = null,
            errMsgView: View? = null,
            showRetryBtn: Boolean = false,
            retryAction: () -> Unit = {},
            onBefore: () -> Unit = {},
            onSuccess: (data: ByteArray) -> Unit = { _ -> },
            onError: (code: Int, msg: String) -> Unit = { _, _ -> },
            onNetError: (e: Exception) -> Unit = {},
            onAfter: () -> Unit = {}
        ) {
            val loadingTask = loadingFm?.run {
                CommonUtil.delay(
                    0.26f,
                    ShowLoadingDialog(this)
                )
            }

            onBefore()
            // The mutable loading-task reference and a fresh false BooleanRef are passed to the
            // callback, as in post.
            OkGo
                .post<ByteArray>(url + fUrl)
                .upJson(json.trim())
                .tag(url + fUrl)
                .execute(
                    WebRequestDownloadCallback(
                        onSuccess,
                        onError, errMsgView, showRetryBtn, retryAction, Ref.BooleanRef(),
                        { onNetError(it!!) }, onAfter, loadingFm, Ref.ObjectRef<Runnable?>().apply { element = loadingTask }
                    )
                )
        }

        /**
         * Sends a multipart form post: params become form fields, and every file in files is
         * attached under the single field name files.
         */
        fun upload(
            params: Map<String, String>,
            files: List<File>,
            fUrl: String,
            loadingFm: FragmentManager? = null,
            errMsgView: View? = null,
            showRetryBtn: Boolean = false,
            retryAction: () -> Unit = {},
            onProgress: (progress: Float) -> Unit = { _ -> },
            onBefore: () -> Unit = {},
            onSuccess: (data: JsonArray) -> Unit = {},
            onError: (code: Int, msg: String) -> Unit = { _, _ -> },
            onNetError: (e: Exception) -> Unit = {},
            onAfter: () -> Unit = {}
        ) {
            val loadingTask = loadingFm?.run {
                CommonUtil.delay(0.26f, ShowLoadingDialog(this))
            }

            onBefore()
            OkGo
                .post<String>(url + fUrl)
                .params(params)
                .addFileParams("files", files)
                .tag(url + fUrl)
                .execute(
                    UploadCallback(
                        onProgress, { onSuccess(it!!) }, { code, msg -> onError(code, msg ?: "") }, errMsgView, showRetryBtn, retryAction,
                        { onNetError(it!!) }, onAfter, loadingFm, Ref.ObjectRef<Runnable?>().apply { element = loadingTask }
                    )
                )
        }

        /**
         * Internal retry path: it receives an already created dialog and its scheduled task
         * instead of a FragmentManager. It runs no onBefore and sets no tag, so cancel cannot stop
         * it.
         */
        internal fun postStandby(
            json: String,
            fUrl: String,
            loadingDialog: MaterialLoadingDialog,
            loadingTask: Runnable?,
            errMsgView: View? = null,
            showRetryBtn: Boolean = false,
            retryAction: () -> Unit = {},
            onSuccess: (data: JsonArray) -> Unit = {},
            onError: (code: Int, msg: String) -> Unit = { _, _ -> },
            onNetError: (e: Exception) -> Unit = {},
            onAfter: () -> Unit = {}
        ) {
            OkGo
                .post<String>(standbyUrl + fUrl)
                .upJson(json.trim())
                .execute(
                    WebRequestPostStandbyCallback(
                        onSuccess, onError, errMsgView, showRetryBtn, retryAction,
                        onNetError, onAfter, loadingDialog, loadingTask!!
                    )
                )
        }

        /**
         * The JvmName renames the property getter so it does not clash with the explicit
         * getDownloadManager function below on the JVM. The instance is created on first access by
         * WebRequestDownloadManagerProvider.
         */
        @get:JvmName("downloadManagerValue")
        val downloadManager: DownloadManager by lazy(WebRequestDownloadManagerProvider)

        fun getDownloadManager() = downloadManager
    }
}
