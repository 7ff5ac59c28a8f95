/*
 * Handles the reply to a POST request whose body is a JSON object with code, msg and a data array.
 * In onSuccess, code 0 sends the data array to successAction, and any other code goes to
 * errorAction plus an optional error snackbar. In onError, a failure either is reported as final
 * or, when autoRetryStandby is set, is handed to WebRequest.postStandby with the same json, URL
 * and handlers. The shared reOver flag marks the request as finished, and onAfter runs afterAction
 * and the loading cleanup only once that flag is true.
 */
package com.zalvoto.zqfaeandroid.http

import android.view.View

import androidx.fragment.app.FragmentManager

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

class WebRequestPostCallback(
    private val successAction: (JsonArray) -> Unit
    , private val errorAction: (Int, String) -> Unit
    , private val errMsgView: View?
    , private val showRetryBtn: Boolean
    , private val retryAction: () -> Unit
    , private val reOver: Ref.BooleanRef
    , private val autoRetryStandby: Boolean
    , private val netErrorAction: (Exception) -> Unit
    , private val json: String
    , private val fUrl: String
    , private val task: Ref.ObjectRef<*>
    , private val afterAction: () -> Unit
    , private val loadingFm: FragmentManager?
) : StringCallback() {
    /**
     * A reply without a code reads as -999, which is non-zero, so it takes the error branch.
     */
    override fun onSuccess(t: String, call: Call, response: Response) {
        val responseJson = t.toJsonObject()
        val code = responseJson.int_("code") ?: -999
        val msg = responseJson.stringValue("msg")
        val data = responseJson.jsonArrayValue("data")
        if (code == 0) {
            successAction(data)
        } else {
            errorAction(code, msg)
            // With a view supplied, shows the server msg as an error snackbar; with showRetryBtn
            // it offers a retry action that calls retryAction, otherwise the action text is empty.
            if (errMsgView != null) {
                Snacky.builder()
                    .setView(errMsgView)
                    .setText(msg)
                    .setActionText(if (showRetryBtn) R.string.retry else R.string.emptyStr)
                    .setActionClickListener { if (showRetryBtn) retryAction() }
                    // -2: indefinite, -1: short
                    .setDuration(if (showRetryBtn) -2 else -1)
                    .error()
                    .show()
            }
        }
        // Set for both success and error codes, so onAfter knows this request is finished and runs
        // its cleanup.
        reOver.element = true
    }

    override fun onError(call: Call?, response: Response?, e: Exception) {
        super.onError(call, response, e)
        // Without standby retry the failure is final: netErrorAction runs, and reOver is set so
        // onAfter cleans up.
        if (!autoRetryStandby) {
            netErrorAction(e)
            if (errMsgView != null) {
                // A network state of 0 selects the check-network message, and any other value
                // selects the wait-for-server message, each with a retry wording when showRetryBtn
                // is true.
                val networkState = WebRequest.getNetworkState(AppApplication.instance.applicationContext)
                Snacky.builder()
                    .setView(errMsgView)
                    .setText(
                        if (networkState == 0) {
                            if (showRetryBtn) R.string.pleaseCheckNetworkRetry else R.string.pleaseCheckNetwork
                        } else {
                            if (showRetryBtn) R.string.pleaseWaitServerRetry else R.string.pleaseWaitServer
                        }
                    )
                    .setActionText(if (showRetryBtn) R.string.retry else R.string.emptyStr)
                    .setActionClickListener { if (showRetryBtn) retryAction() }
                    // -2: indefinite, -1: short
                    .setDuration(if (showRetryBtn) -2 else -1)
                    .error()
                    .show()
            }
            reOver.element = true
        } else {
            // reOver stays false on this path, so this callback's onAfter skips afterAction and
            // the dialog cleanup; task.element must hold a Runnable or the cast throws.
            WebRequest.postStandby(
                json
                , fUrl
                , WebRequest.loadingDialog
                , task.element as Runnable
                , errMsgView
                , showRetryBtn
                , retryAction
                , successAction
                , errorAction
                , netErrorAction
                , afterAction
            )
        }
    }

    override fun onAfter(t: String?, e: Exception?) {
        super.onAfter(t, e)
        // True only after onSuccess or a final onError, never after a hand-off to postStandby.
        if (reOver.element) {
            afterAction()
            if (loadingFm != null) {
                // A visible shared dialog is dismissed; otherwise the Runnable held in task is
                // cancelled through CommonUtil, and this whole step needs a non-null loadingFm.
                if (WebRequest.loadingDialog.isShow()) {
                    WebRequest.loadingDialog.dismiss()
                } else {
                    CommonUtil.cancel(task.element as Runnable)
                }
            }
        }
    }
}
