/*
 * Shows a confirm/cancel dialog for quitting the current user, anchored to the bottom of the
 * screen, and forwards the choice to a QuitCurrentUserDialogListener. onCreateDialog builds a
 * full-width dimmed window, and initViews wires both buttons. Each accepted click notifies the
 * listener first and then dismisses. Tapping outside cancels the dialog without calling either
 * listener method.
 */
package com.zalvoto.zqfaeandroid.component.dialog

import android.app.Dialog
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import com.zalvoto.zqfaeandroid.R
import com.zalvoto.zqfaeandroid.component.view.Button
import com.zalvoto.zqfaeandroid.util.CommonUtil

class QuitCurrentUserDialog : BaseDialog() {

    private var listener: QuitCurrentUserDialogListener? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = Dialog(activity!!, R.style.BottomDialog)
        val layoutInflater = dialog.layoutInflater
        val contentView = layoutInflater.inflate(R.layout.quit_current_user_dialog, null, false)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(contentView)
        dialog.setCanceledOnTouchOutside(true)

        dialog.window?.run {
            val layoutParams = attributes
            layoutParams.gravity = Gravity.BOTTOM
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
            layoutParams.dimAmount = 0.6f
            attributes = layoutParams
        }

        initViews(contentView)
        return dialog
    }

    private fun initViews(root: View) {
        val confirmButton = root.findViewById<Button>(R.id.confirm_button)
        val cancelText = root.findViewById<TextView>(R.id.cancel_button)

        confirmButton.setOnClickListener {
            // A click flagged by CommonUtil.isFastDoubleClick() is dropped before the listener or
            // the dismissal runs; the cancel handler below applies the same check.
            if (CommonUtil.isFastDoubleClick()) {
                return@setOnClickListener
            }
            listener?.clickConfirm()
            dismissAllowingStateLoss()
        }

        cancelText.setOnClickListener {
            if (CommonUtil.isFastDoubleClick()) {
                return@setOnClickListener
            }
            listener?.clickCancel()
            dismissAllowingStateLoss()
        }

    }

    /**
     * Passing null clears the listener, after which both buttons only dismiss.
     */
    fun setListener(listener: QuitCurrentUserDialogListener?) {
        this.listener = listener
    }

    fun show(fm: FragmentManager) {
        show(fm, "QUIT_CURRENT_USER_DIALOG")
    }

    interface QuitCurrentUserDialogListener {

        fun clickCancel()

        fun clickConfirm()

    }

}
