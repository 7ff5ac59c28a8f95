/*
 * Shows a centered privacy-policy consent dialog that stores the user's choice in the application
 * preference and reports it through an OnKeyListener. onCreateDialog builds the window and calls
 * initViews. initViews turns the first and last 《…》 runs of the content text into ClickUrlSpan
 * links and wires the agree and not-agree actions. The spans capture onKeyListener at creation, so
 * setOnKeyListener must be called before the dialog is created for link clicks to reach the
 * caller. Back presses are reported but never close the dialog.
 */
package com.zalvoto.zqfaeandroid.component.dialog

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import com.zalvoto.zqfaeandroid.R
import com.zalvoto.zqfaeandroid.application.AppApplication
import com.zalvoto.zqfaeandroid.component.span.ClickUrlSpan
import com.zalvoto.zqfaeandroid.component.view.Button

class PrivacyPolicyDialog : BaseDialog(), DialogInterface.OnKeyListener {
    /**
     * Evaluated on first use and falls back to the application context when the fragment's context
     * is null at that moment.
     */
    private val commonContext: Context by lazy { this.context ?: AppApplication.getInstance().applicationContext }

    private var onKeyListener: OnKeyListener? = null
    /**
     * Always false, so the back key never dismisses; with outside touches disabled, only the two
     * buttons close the dialog.
     */
    private val canBackClose = false

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = Dialog(activity!!, R.style.CenterDialog)
        val contentView = dialog.layoutInflater.inflate(R.layout.privacy_policy_dialog, null, false)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(contentView)
        dialog.setCanceledOnTouchOutside(false)

        dialog.window?.run {
            val layoutParams = attributes
            layoutParams.gravity = Gravity.CENTER
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
            layoutParams.dimAmount = 0.6f
            attributes = layoutParams
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }

        dialog.setOnKeyListener(this)

        initViews(contentView)
        return dialog
    }

    override fun onKey(dialog: DialogInterface, keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Ignore the down event so onBackKey fires once per press, on release.
            if (event.action != KeyEvent.ACTION_UP) return true
            onKeyListener?.onBackKey()
            if (canBackClose) {
                dismissAllowingStateLoss()
            }
            return true
        }
        return false
    }

    private fun initViews(root: View) {
        val tvContent = root.findViewById<TextView>(R.id.tvContent)
        val btnAgree = root.findViewById<Button>(R.id.btnAgree)
        val tvNotAgree = root.findViewById<TextView>(R.id.tvNotAgree)

        setContentTextView(tvContent)
        // LinkMovementMethod is needed for the ClickUrlSpan ranges to receive taps, and the
        // transparent highlight hides the pressed-link background.
        tvContent.movementMethod = LinkMovementMethod.getInstance()
        tvContent.highlightColor = Color.TRANSPARENT

        btnAgree.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // The choice is stored before the dialog dismisses and before the callback runs,
                // so the listener can already read the updated preference.
                AppApplication.getInstance().preference.userAgreePrivacyPolicy = true
                dismissAllowingStateLoss()
                onKeyListener?.onAgreeClickHandler()
            }
        })

        tvNotAgree.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                AppApplication.getInstance().preference.userAgreePrivacyPolicy = false
                dismissAllowingStateLoss()
                onKeyListener?.onNotAgreeClickHandler()
            }
        })

    }

    // The first 《…》 pair links to the registration agreement, the last pair to the privacy policy
    private fun setContentTextView(tvContent: TextView) {
        // Indexes come from the trimmed text, which replaces the view's text only at the end; if
        // either bracket of the first pair is missing, the view keeps its original text and no
        // links are added.
        val contentText = tvContent.text.trim().toString()
        val registProtocolStart = contentText.indexOf("《", ignoreCase = false)
        if (registProtocolStart == -1) return
        val registProtocolEnd = contentText.indexOf("》", ignoreCase = false)
        if (registProtocolEnd == -1) return

        val msp = SpannableString(contentText)

        // Example: for "Read 《Terms》 and 《Privacy》" the first 《 is at 5 and the first 》 at 11, so
        // this span covers 5 until 12, brackets included.
        val registProtocolSpan = ClickUrlSpan(commonContext, onKeyListener, "https://docs.example/pages/RegistrationAgreement.html")
        msp.setSpan(registProtocolSpan, registProtocolStart, registProtocolEnd + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        // Searching from the end picks the last pair, 17 until 26 in the example; when the text
        // holds only one pair, both spans cover the same range.
        val privacyProtocolStart = contentText.lastIndexOf("《", ignoreCase = false)
        if (privacyProtocolStart == -1) return
        val privacyProtocolEnd = contentText.lastIndexOf("》", ignoreCase = false)
        if (privacyProtocolEnd == -1) return

        val privacyProtocolSpan = ClickUrlSpan(commonContext, onKeyListener, "https://docs.example/pages/PrivacyPolicy.html")
        msp.setSpan(privacyProtocolSpan, privacyProtocolStart, privacyProtocolEnd + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        tvContent.text = msp
    }

    fun show(fm: FragmentManager) {
        // Looks through the fragments already added to this manager and skips showing when a
        // PrivacyPolicyDialog is among them, so repeated calls do not stack copies.
        val fragments = fm.fragments
        val targetFragments = fragments.filter { it is PrivacyPolicyDialog }
        if (targetFragments.isEmpty()) {
            show(fm, "PRIVACY_POLICY_DIALOG")
        }
    }

    fun setOnKeyListener(listener: OnKeyListener?) {
        onKeyListener = listener
    }

    interface OnKeyListener {

        fun onBackKey()

        fun onNotAgreeClickHandler()

        fun onAgreeClickHandler()

        fun onRegistProtocolClickHandler(url: String)

        fun onPrivacyProtocolClickHandler(url: String)
    }

    /**
     * The back and button callbacks default to no-ops, and both link callbacks are left for the
     * subclass to implement.
     */
    abstract class SimpleKeyListener : OnKeyListener {

        override fun onBackKey() {}

        override fun onNotAgreeClickHandler() {}

        override fun onAgreeClickHandler() {}

    }

}
