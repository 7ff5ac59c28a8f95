/*
 * Turns a download response into either file bytes or a reported server error. A body that parses
 * as a JSON object takes the error path, and any other body goes to onSuccessCallback. Errors may
 * be shown in a snackbar on errMsgView, with a retry action when showRetryBtn is set. onAfter runs
 * its cleanup only once onSuccess or onError has set reOver.
 */
package com.zalvoto.zqfaeandroid.http

import android.view.View
import androidx.fragment.app.FragmentManager
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.zalvoto.zqfaeandroid.R
import com.zalvoto.zqfaeandroid.application.AppApplication
import com.zalvoto.zqfaeandroid.http.ok.okgo.callback.AbsCallback
import com.zalvoto.zqfaeandroid.util.CommonUtil
import com.zalvoto.zqfaeandroid.util.extension.int_
import com.zalvoto.zqfaeandroid.util.extension.stringValue
import de.mateware.snacky.Snacky
import kotlin.jvm.internal.Ref
import okhttp3.Call
import okhttp3.Response

/**
 * reOver and task are reference holders, so their values are shared with whoever passed them in.
 */
class WebRequestDownloadCallback(private val onSuccessCallback: (ByteArray) -> Unit,
                                 private val onErrorCallback: (Int, String) -> Unit,
                                 private val errMsgView: View?,
                                 private val showRetryBtn: Boolean,
                                 private val retryAction: () -> Unit,
                                 private val reOver: Ref.BooleanRef,
                                 private val onNetErrorCallback: (Exception?) -> Unit,
                                 private val onAfterCallback: () -> Unit,
                                 private val loadingFm: FragmentManager?,
                                 private val task: Ref.ObjectRef<*>) : AbsCallback<ByteArray>() {

    /**
     * Reads the whole body into memory, and a null response or body yields null.
     */
    override fun convertSuccess(response: Response?): ByteArray? {

        return response?.body()?.bytes()
    }

    override fun onSuccess(t: ByteArray?, call: Call, response: Response) {

        // A JSON body means the server reported an error instead of sending the file
        var jsonObject: JsonObject? = null
        try {
            // Parsing fails for text that is not JSON, and asJsonObject fails for JSON that is not
            // an object; either way jsonObject stays null.
            jsonObject = JsonParser().parse(t!!.toString(Charsets.UTF_8)).asJsonObject
        } catch (e: Exception) {
        }

        // Any body that is a JSON object takes the error branch, even a downloaded file whose
        // content is one.
        if (jsonObject == null) {
            onSuccessCallback(t!!)
        } else {
            // When int_ yields null for code, -999 is reported instead.
            val code = jsonObject.int_("code") ?: -999
            val msg = jsonObject.stringValue("msg")
            onErrorCallback(code, msg)
            if (this.errMsgView != null) {

                // With retry, the snackbar stays until dismissed and its action runs retryAction;
                // without it, the snackbar is short and its action text is the empty string
                // resource.
                Snacky.builder()
                        .setView(this.errMsgView)
                        .setText(msg)
                        .setActionText(if (this.showRetryBtn) R.string.retry else R.string.emptyStr)
                        .setActionClickListener(View.OnClickListener {

                            if (this.showRetryBtn) {

                                this.retryAction()
                            }
                        })
                        .setDuration(if (this.showRetryBtn) Snacky.LENGTH_INDEFINITE else Snacky.LENGTH_SHORT)
                        .error()
                        .show()
            }
        }

        // Set after both branches, so onAfter cleans up whether the server sent a file or an
        // error.
        reOver.element = true
    }

    override fun onError(call: Call, response: Response?, e: Exception) {

        super.onError(call, response, e)

        this.onNetErrorCallback(e)

        if (this.errMsgView != null) {

            val appCtx = AppApplication.instance.applicationContext
            // A network state of 0 selects the pleaseCheckNetwork texts, and any other value
            // selects the pleaseWaitServer texts, each in a retry variant when showRetryBtn is
            // set.
            val netState = WebRequest.getNetworkState(appCtx)

            Snacky.builder()
                    .setView(this.errMsgView)
                    .setText(
                            if (netState == 0) {
                                if (this.showRetryBtn) R.string.pleaseCheckNetworkRetry else R.string.pleaseCheckNetwork
                            } else {
                                if (this.showRetryBtn) R.string.pleaseWaitServerRetry else R.string.pleaseWaitServer
                            }
                    )
                    .setActionText(if (this.showRetryBtn) R.string.retry else R.string.emptyStr)
                    .setActionClickListener(View.OnClickListener {

                        if (this.showRetryBtn) {

                            this.retryAction()
                        }
                    })
                    .setDuration(if (this.showRetryBtn) Snacky.LENGTH_INDEFINITE else Snacky.LENGTH_SHORT)
                    .error()
                    .show()
        }

        reOver.element = true
    }

    override fun onAfter(t: ByteArray?, e: Exception?) {

        super.onAfter(t, e)

        // While reOver is false, neither onAfterCallback nor the loading cleanup runs.
        if (reOver.element) {

            this.onAfterCallback()

            if (this.loadingFm != null) {

                // A visible loading dialog is dismissed; otherwise the task is cancelled, and
                // CommonUtil.cancel gets null when task holds no Runnable.
                if (WebRequest.loadingDialog.isShow()) {

                    WebRequest.loadingDialog.dismiss()

                } else {

                    CommonUtil.cancel(task.element as? Runnable)
                }
            }
        }
    }
}
