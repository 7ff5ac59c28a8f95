/*
 * Handles the reply to a POST request sent through the standby path, with the same code, msg and
 * data handling as the regular POST callback but with no retry of its own. In onSuccess, code 0
 * sends the data array to successAction, and any other code goes to errorAction and an optional
 * error snackbar. In onError, network failures go to netErrorAction and to a snackbar chosen by
 * the network state. onAfter runs afterAction unconditionally, then dismisses the given loading
 * dialog or cancels loadingTask.
 */
package com.zalvoto.zqfaeandroid.http

import android.view.View

import com.google.gson.JsonArray
import com.zalvoto.zqfaeandroid.R
import com.zalvoto.zqfaeandroid.application.AppApplication
import com.zalvoto.zqfaeandroid.component.dialog.MaterialLoadingDialog
import com.zalvoto.zqfaeandroid.http.ok.okgo.callback.StringCallback
import com.zalvoto.zqfaeandroid.util.CommonUtil
import com.zalvoto.zqfaeandroid.util.extension.int_
import com.zalvoto.zqfaeandroid.util.extension.jsonArrayValue
import com.zalvoto.zqfaeandroid.util.extension.stringValue
import com.zalvoto.zqfaeandroid.util.extension.toJsonObject

import de.mateware.snacky.Snacky

import okhttp3.Call
import okhttp3.Response

class WebRequestPostStandbyCallback(
    private val successAction: (JsonArray) -> Unit
    , private val errorAction: (Int, String) -> Unit
    , private val errMsgView: View?
    , private val showRetryBtn: Boolean
    , private val retryAction: () -> Unit
    , private val netErrorAction: (Exception) -> Unit
    , private val afterAction: () -> Unit
    , private val loadingDialog: MaterialLoadingDialog?
    , private val loadingTask: Runnable
) : StringCallback() {
    /**
     * A reply without a code reads as -999 and so takes the error branch.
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
            // Shows the server msg; with showRetryBtn the snackbar carries a retry action that
            // calls retryAction.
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
    }

    override fun onError(call: Call?, response: Response?, e: Exception) {
        super.onError(call, response, e)
        // Every failure is final here, since this callback has no standby fallback.
        netErrorAction(e)
        if (errMsgView != null) {
            // A state of 0 picks the check-network message, and any other value picks the
            // wait-for-server one.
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
    }

    override fun onAfter(t: String?, e: Exception?) {
        super.onAfter(t, e)
        afterAction()
        // When the dialog is null or not showing, loadingTask is cancelled through CommonUtil
        // instead.
        if (loadingDialog != null && loadingDialog.isShow()) {
            loadingDialog.dismiss()
        } else {
            CommonUtil.cancel(loadingTask)
        }
    }
}
