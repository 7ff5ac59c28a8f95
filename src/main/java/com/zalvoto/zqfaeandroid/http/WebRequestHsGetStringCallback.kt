/*
 * Parses a string response as a JSON object and checks its code field. A code of "00000000" or
 * "0000" goes to onSuccessCallback, and any other code goes to onErrorCallback with the result
 * field as the message. Errors may be shown in a snackbar on errMsgView, with retry when
 * showRetryBtn is set. onAfter always runs the after callback, then dismisses the loading dialog
 * or cancels the pending task.
 */
package com.zalvoto.zqfaeandroid.http

import android.view.View
import androidx.fragment.app.FragmentManager
import com.google.gson.JsonObject
import com.zalvoto.zqfaeandroid.R
import com.zalvoto.zqfaeandroid.application.AppApplication
import com.zalvoto.zqfaeandroid.http.ok.okgo.callback.StringCallback
import com.zalvoto.zqfaeandroid.util.CommonUtil
import com.zalvoto.zqfaeandroid.util.extension.string
import com.zalvoto.zqfaeandroid.util.extension.stringValue
import com.zalvoto.zqfaeandroid.util.extension.toJsonObject
import de.mateware.snacky.Snacky
import kotlin.jvm.internal.Ref
import okhttp3.Call
import okhttp3.Response

class WebRequestHsGetStringCallback(private val onSuccessCallback: (JsonObject) -> Unit,
                 private val onErrorCallback: (String, String) -> Unit,
                 private val errMsgView: View?,
                 private val showRetryBtn: Boolean,
                 private val retryAction: () -> Unit,
                 private val onNetErrorCallback: (Exception?) -> Unit,
                 private val onAfterCallback: () -> Unit,
                 private val loadingFm: FragmentManager?,
                 private val task: Ref.ObjectRef<*>) : StringCallback() {

  override fun onSuccess(t: String?, call: Call, response: Response) {

    // A null body is treated as empty text before parsing.
    val s = t ?: ""
    // Strip a wrapping "null(...)" / "NULL(...)" around the JSON body
    val result = (if ((s.startsWith("null") || s.startsWith("NULL")) && s.length > 5) s.substring(5, s.length - 1) else s).toJsonObject()
    // When string yields null for code, "-999" is used, which is not a success code and so takes
    // the error branch.
    val errcode = result.string("code") ?: "-999" // 错误代码
    val errmsg = result.stringValue("result")
    // Only these two exact strings count as success.
    if (errcode.compareTo("00000000") != 0 && errcode.compareTo("0000") != 0) { // 错误

      this.onErrorCallback(errcode, errmsg)
      if (this.errMsgView != null) {

        // With retry, the snackbar stays until dismissed; without it, the snackbar is short and
        // its action does nothing.
        Snacky.builder()
            .setView(this.errMsgView)
            .setText(errmsg)
            .setActionText(if (showRetryBtn) R.string.retry else R.string.emptyStr)
            .setActionClickListener(View.OnClickListener {

              if (showRetryBtn) {

                this.retryAction()
              }
            })
            .setDuration(if (showRetryBtn) Snacky.LENGTH_INDEFINITE else Snacky.LENGTH_SHORT)
            .error()
            .show()
      }

    } else {

      this.onSuccessCallback(result)
    }
  }

  override fun onError(call: Call, response: Response?, e: Exception) {

    super.onError(call, response, e)

    this.onNetErrorCallback(e)

    if (this.errMsgView != null) {

      val appCtx = AppApplication.instance.applicationContext
      // Network state 0 picks the pleaseCheckNetwork texts, and any other value picks the
      // pleaseWaitServer texts.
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
  }

  override fun onAfter(t: String?, e: Exception?) {

    super.onAfter(t, e)

    // There is no completion flag here, unlike in the download callback, so this runs after every
    // request.
    this.onAfterCallback()

    if (this.loadingFm != null) {

      if (WebRequest.loadingDialog.isShow()) {

        WebRequest.loadingDialog.dismiss()

      } else {

        // CommonUtil.cancel gets null when task holds no Runnable.
        CommonUtil.cancel(task.element as? Runnable)
      }
    }
  }
}
