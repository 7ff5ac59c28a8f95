/*
 * Shows a centered pay-password dialog whose code input view reports the finished entry to a
 * caller-supplied OnKeyListener. onCreateDialog builds the window, registers the fragment as the
 * dialog's key listener and wires the views through initViews. Completing the input, the cancel
 * button and the back key each notify the listener. Tapping outside never closes it. The callbacks
 * read onKeyListener at the moment they fire, so the listener can be set at any time before the
 * user acts.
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
import android.view.ViewGroup
import android.view.Window
import androidx.fragment.app.FragmentManager
import com.zalvoto.zqfaeandroid.R
import com.zalvoto.zqfaeandroid.component.view.Button
import com.zalvoto.zqfaeandroid.component.view.edittext.MaterialCodeInputView
import com.zalvoto.zqfaeandroid.util.CommonUtil

class InputPayPasswordDialog : BaseDialog(), DialogInterface.OnKeyListener {

    /**
     * Null means nobody is notified; every callback goes through a safe call, and the dialog still
     * dismisses on completion or cancel.
     */
    private var onKeyListener: OnKeyListener? = null

    /**
     * Constant false, so onKey only reports the back key and never dismisses, which leaves
     * completion or the cancel button as the only ways to close the dialog.
     */
    private val canBackClose = false

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = Dialog(activity!!, R.style.CenterDialog)
        val contentView = dialog.layoutInflater.inflate(R.layout.input_pay_password_dialog, null, false)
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

    private fun initViews(root: View) {
        val civPayPassword = root.findViewById<MaterialCodeInputView>(R.id.civPayPassword)
        val btnCancel = root.findViewById<Button>(R.id.btnCancel)

        civPayPassword.setShowMode(1)
        civPayPassword.setOnCompleteListener(object : MaterialCodeInputView.OnInputCompleteListener {
            override fun onInputComplete(code: String) {
                // The listener call and the dismissal both wait for CommonUtil.delay(0.26f)
                // instead of running directly inside the completion callback.
                CommonUtil.delay(0.26f){
                    onKeyListener?.onFinishInput(code)
                    dismissAllowingStateLoss()
                }
            }
        })

        btnCancel.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // The listener is notified before the dismissal is requested, so it runs while the
                // dialog is still attached.
                onKeyListener?.onCancelButton()
                dismissAllowingStateLoss()
            }
        })

    }

    override fun onKey(dialog: DialogInterface, keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The down event is consumed without action so onBackKey fires once per press, on
            // release; returning true for both keeps the dialog from handling back itself.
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
        show(fm, "INPUT_PAY_PASSWORD_DIALOG")
    }

    fun setOnKeyListener(listener: OnKeyListener?) {
        onKeyListener = listener
    }

    interface OnKeyListener {

        fun onBackKey()

        fun onCancelButton()

        fun onFinishInput(payPassword: String) {}

    }

    abstract class SimpleKeyListener : OnKeyListener {

        override fun onBackKey() {}

        override fun onCancelButton() {}

        abstract override fun onFinishInput(payPassword: String)

    }

}
