/*
 * Adapts an upload StringCallback to caller-supplied lambdas: progress is forwarded, a response
 * body is parsed as JSON and routed to onSuccess or onError by its code field, and transport
 * failures go to onNetError. When errMsgView is given, every failure also shows an error Snacky
 * bar, and showRetryBtn decides its retry action and whether it stays until dismissed. In onAfter
 * the caller's cleanup runs, then, if loadingFm was given, the shared loading dialog is dismissed
 * or the Runnable held in task is cancelled.
 */
package com.zalvoto.zqfaeandroid.http

import android.view.View
import androidx.fragment.app.FragmentManager
import com.google.android.material.snackbar.Snackbar
import com.google.gson.JsonArray
import com.zalvoto.zqfaeandroid.R
import com.zalvoto.zqfaeandroid.application.AppApplication
import com.zalvoto.zqfaeandroid.http.ok.okgo.callback.StringCallback
import com.zalvoto.zqfaeandroid.util.CommonUtil
import com.zalvoto.zqfaeandroid.util.extension.int_
import com.zalvoto.zqfaeandroid.util.extension.jsonArrayValue
import com.zalvoto.zqfaeandroid.util.extension.stringValue
import com.zalvoto.zqfaeandroid.util.extension.toJsonObject
import de.mateware.snacky.Snacky
import kotlin.jvm.internal.Ref
import okhttp3.Call
import okhttp3.Response

/**
 * Description:<UploadCallback> 上传回调处理封装
 */
class UploadCallback(
        private val onProgress: ((progress: Float) -> Unit),
        private val onSuccess: ((dataObj: JsonArray?) -> Unit),
        private val onError: ((err: Int, errMsg: String?) -> Unit),
        private val errMsgView: View?,
        private val showRetryBtn: Boolean,
        private val retryAction: (() -> Unit),
        private val onNetError: ((e: Exception?) -> Unit),
        private val onAfter: (() -> Unit),
        private val loadingFm: FragmentManager?,
        private val task: Ref.ObjectRef<Runnable?>) : StringCallback() {
    override fun upProgress(currentSize: Long, totalSize: Long, progress: Float, networkSpeed: Long) {
        super.upProgress(currentSize, totalSize, progress, networkSpeed)
        this@UploadCallback.onProgress.invoke(progress)
    }

    override fun onSuccess(t: String?, call: Call?, response: Response?) {
        val jsonObject = t.toJsonObject()
        // A missing code falls back to -999, which takes the error branch, so a body without code
        // never counts as success.
        val code = jsonObject.int_("code") ?: -999
        val errMsg = jsonObject.stringValue("msg")
        // data is read as an array and may be null; onSuccess receives it unchanged.
        val dataObj = jsonObject.jsonArrayValue("data")
        when (code) {
            0 -> this@UploadCallback.onSuccess.invoke(dataObj)
            else -> {
                // The caller's onError runs before any Snacky bar, even when errMsgView is null,
                // and errMsg may be null.
                this@UploadCallback.onError.invoke(code, errMsg)

                errMsgView?.let {
                    Snacky.builder()
                            .setView(errMsgView)
                            .setText(errMsg)
                            .setActionText(if(showRetryBtn) R.string.retry else R.string.emptyStr)
                            .setActionClickListener({
                                // The listener is set in both modes but acts only when
                                // showRetryBtn is true; otherwise the action text is the emptyStr
                                // resource.
                                if (showRetryBtn) this@UploadCallback.retryAction.invoke()
                            })
                            .setDuration(if(showRetryBtn) Snackbar.LENGTH_INDEFINITE else Snackbar.LENGTH_SHORT)
                            .error()
                            .show()
                }
            }
        }
    }

    override fun onError(call: Call?, response: Response?, e: Exception?) {
        super.onError(call, response, e)
        // onNetError runs first, whether or not errMsgView is set.
        onNetError.invoke(e)
        errMsgView?.let {
            val applicationContext = AppApplication.instance.applicationContext
            val networkState = WebRequest.getNetworkState(applicationContext)

            Snacky.builder()
                    .setView(errMsgView)
                    .setText(
                            when (networkState) {
                                // A networkState of 0 selects the pleaseCheckNetwork strings and
                                // any other value the pleaseWaitServer strings; showRetryBtn picks
                                // the Retry variant of each.
                                0   -> {
                                    if(showRetryBtn) R.string.pleaseCheckNetworkRetry
                                    else R.string.pleaseCheckNetwork
                                }
                                else ->{
                                    if(showRetryBtn) R.string.pleaseWaitServerRetry
                                    else R.string.pleaseWaitServer
                                }
                            }
                    )
                    .setActionText(if(showRetryBtn) R.string.retry else R.string.emptyStr)
                    .setActionClickListener({
                        if (showRetryBtn) retryAction.invoke()
                    })
                    .setDuration(if(showRetryBtn) Snackbar.LENGTH_INDEFINITE else Snackbar.LENGTH_SHORT)
                    .error()
                    .show()
        }

    }

    override fun onAfter(t: String?, e: Exception?) {
        super.onAfter(t, e)
        // The caller's onAfter runs before the loading dialog is handled, even when loadingFm is
        // null.
        onAfter.invoke()

        loadingFm?.let{
            // If the dialog is showing it is dismissed; otherwise the Runnable in task, which may
            // be null, is passed to CommonUtil.cancel.
            if (WebRequest.loadingDialog.isShow) WebRequest.loadingDialog.dismiss() else CommonUtil.cancel(task.element)
        }
    }
}
