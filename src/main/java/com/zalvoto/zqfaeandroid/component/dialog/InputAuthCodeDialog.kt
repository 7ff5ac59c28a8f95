/*
 * Shows a centered dialog where the user enters an auth code in a MaterialCodeInputView, and
 * passes the result to an optional OnKeyListener. onCreateDialog builds and styles the window,
 * then initViews wires the code view and the cancel button. Completion and cancel each notify the
 * listener and then dismiss. The back key only notifies, unless canBackClose is true.
 */
package com.zalvoto.zqfaeandroid.component.dialog

import android.app.Dialog
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.Window
import android.view.WindowManager
import androidx.fragment.app.FragmentManager
import com.zalvoto.zqfaeandroid.R
import com.zalvoto.zqfaeandroid.component.view.Button
import com.zalvoto.zqfaeandroid.component.view.edittext.MaterialCodeInputView
import com.zalvoto.zqfaeandroid.util.CommonUtil

class InputAuthCodeDialog : BaseDialog(), DialogInterface.OnKeyListener {

    private var onKeyListener : OnKeyListener? = null
    private var canBackClose = false

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Requires an attached activity. The window setup is full width, centered, dimmed at 0.6,
        // with a transparent background and no cancel on outside touch.
        val dialog = Dialog(activity!!, R.style.CenterDialog)

        val view = dialog.layoutInflater.inflate(R.layout.input_auth_code_dialog, null, false)

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(view)
        dialog.setCanceledOnTouchOutside(false)

        val window: Window? = dialog.window
        if (window != null) {
            val params: WindowManager.LayoutParams = window.attributes
            params.gravity = Gravity.CENTER
            params.width = WindowManager.LayoutParams.MATCH_PARENT
            params.dimAmount = 0.6f
            window.attributes = params
            window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }

        dialog.setOnKeyListener(this)

        initViews(view)

        return dialog
    }

    private fun initViews(root: View) {
        val civCode = root.findViewById<MaterialCodeInputView>(R.id.civCode)
        val btnCancel = root.findViewById<Button>(R.id.btnCancel)

        // 显示模式
        civCode.setShowMode(1)

        // When the view reports the code complete, the listener call and the dismissal both run
        // inside the block passed to CommonUtil.delay, not at once.
        civCode.setOnCompleteListener(object : MaterialCodeInputView.OnInputCompleteListener {
            override fun onInputComplete(code: String) {
                // 完全输入完成后回调
                CommonUtil.delay(0.26f) {
                    onKeyListener?.onFinishInput(code)
                    dismissAllowingStateLoss()
                }
            }
        })

        // Notifies the listener first, then dismisses.
        btnCancel.setOnClickListener {
            onKeyListener?.onCancelButton()
            dismissAllowingStateLoss()
        }
    }

    override fun onKey(dialog: DialogInterface, keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Down events are swallowed, so the back callback runs once per press, on release.
            // Returning true stops the system from cancelling the dialog.
            if (event.action != KeyEvent.ACTION_UP) return true
            onKeyListener?.onBackKey()
            if (canBackClose) {
                dismissAllowingStateLoss()
            }
            return true
        }
        return false
    }

    fun show(fm: FragmentManager) {
        show(fm, "INPUT_AUTH_CODE_DIALOG")
    }

    fun setOnKeyListener(onKeyListener: OnKeyListener?) {
        this.onKeyListener = onKeyListener
    }

    interface OnKeyListener {
        fun onBackKey()
        fun onCancelButton()
        /**
         * The default empty body makes onFinishInput optional for direct implementers.
         * SimpleKeyListener redeclares it abstract, so its subclasses must handle the code but may
         * skip the other two callbacks.
         */
        fun onFinishInput(authCode: String) {}
    }

    abstract class SimpleKeyListener : OnKeyListener {
        override fun onBackKey() {}
        override fun onCancelButton() {}
        abstract override fun onFinishInput(authCode: String)
    }
}
