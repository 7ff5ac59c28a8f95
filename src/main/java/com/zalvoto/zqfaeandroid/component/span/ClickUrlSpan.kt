/*
 * Draws a span of text in the app's blue text color without an underline, and on click hands its
 * url to a listener that may be null.
 */
package com.zalvoto.zqfaeandroid.component.span

import android.content.Context
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View

import androidx.core.content.ContextCompat

import com.zalvoto.zqfaeandroid.R
import com.zalvoto.zqfaeandroid.component.dialog.PrivacyPolicyDialog

class ClickUrlSpan(
    val context: Context,
    val listener: PrivacyPolicyDialog.OnKeyListener?,
    val url: String
) : ClickableSpan() {
    override fun updateDrawState(ds: TextPaint) {
        super.updateDrawState(ds)

        ds.color = ContextCompat.getColor(context, R.color.textColorBlue)
        ds.isUnderlineText = false
    }

    override fun onClick(widget: View) {
        // Urls naming the registration agreement page go to the registration callback; every other
        // url goes to the privacy callback.
        if (url.contains("RegistrationAgreement.html"))
            listener?.onRegistProtocolClickHandler(url)
        else
            listener?.onPrivacyProtocolClickHandler(url)
    }
}
