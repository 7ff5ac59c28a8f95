/*
 * Centred message dialog whose message, sub-message and two button labels come from argument
 * strings, and an empty string hides the matching view. onCreateDialog builds a full-width,
 * dimmed, untitled window, registers this class as its key listener and passes the inflated view
 * to initViews, which reads the arguments and wires the buttons. Button taps and the back key
 * report to the OnKeyListener given through setOnKeyListener. A button tap always dismisses
 * afterwards, but the back key dismisses only when the canBackClose argument is true.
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
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import com.zalvoto.zqfaeandroid.R
import com.zalvoto.zqfaeandroid.util.CommonUtil

class CenterInfoDialog : BaseDialog(), DialogInterface.OnKeyListener {
    /**
     * Stays false unless the arguments set it, so by default the back key is consumed and the
     * dialog stays open.
     */
    private var canBackClose = false
    private var onKeyListener: OnKeyListener? = null

    /**
     * 创建Dialog
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = Dialog(activity!!, R.style.CenterDialog)
        val view = dialog.layoutInflater.inflate(R.layout.center_info_dialog, null, false)
        // The no-title feature has to be requested before setContentView, or the platform throws.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(view)
        dialog.setCanceledOnTouchOutside(false)

        val window = dialog.window
        if (window != null) {
            val lp = window.attributes
            lp.gravity = Gravity.CENTER
            lp.width = WindowManager.LayoutParams.MATCH_PARENT
            lp.dimAmount = 0.6f
            window.attributes = lp
            // With a transparent window background, only the layout's own drawables show and the
            // default window frame does not.
            window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }
        // 监听返回按键
        dialog.setOnKeyListener(this)

        initViews(view)
        return dialog
    }

    // 初始化视图
    private fun initViews(root: View) {
        val tvConfirm: TextView = root.findViewById(R.id.tvConfirm)
        val tvCancel: TextView = root.findViewById(R.id.tvCancel)
        val tvInfo: TextView = root.findViewById(R.id.tvInfo)
        val tvSubInfo: TextView = root.findViewById(R.id.tvSubInfo)
        val vDivide: View = root.findViewById(R.id.vDivide)
        val hDivide: View = root.findViewById(R.id.hDivide)

        // With no arguments, every view keeps its layout defaults and neither button gets a click
        // listener, so taps on them do nothing.
        if (arguments != null) {
            // Bundle.getString with a default returns "" for a missing or null key, and the checks
            // below treat "" as "hide this view".
            val info = arguments!!.getString("info", "")
            val subInfo = arguments!!.getString("subInfo", "")
            val confirm = arguments!!.getString("confirm", "")
            val cancel = arguments!!.getString("cancel", "")
            canBackClose = arguments!!.getBoolean("canBackClose", false)

            if (info.isEmpty()) {
                tvInfo.visibility = View.GONE
            } else {
                tvInfo.text = info
            }
            if (subInfo.isEmpty()) {
                tvSubInfo.visibility = View.GONE
            } else {
                tvSubInfo.text = subInfo
            }

            if (confirm.isEmpty()) {
                tvConfirm.visibility = View.GONE
            } else {
                tvConfirm.text = confirm
            }
            if (cancel.isEmpty()) {
                tvCancel.visibility = View.GONE
            } else {
                tvCancel.text = cancel
            }

            // With only one button label, for example confirm "OK" and cancel "", the divider
            // between the buttons is hidden and the remaining button takes the single-button
            // background.
            if (confirm.isEmpty() || cancel.isEmpty()) {
                vDivide.visibility = View.GONE
                tvConfirm.setBackgroundResource(R.drawable.center_info_dialog_bottom_btn_background)
                tvCancel.setBackgroundResource(R.drawable.center_info_dialog_bottom_btn_background)
            }
            // With no labels at all, hDivide is hidden as well, leaving only the text.
            if (confirm.isEmpty() && cancel.isEmpty()) {
                hDivide.visibility = View.GONE
            }

            tvConfirm.setOnClickListener {
                // Taps that CommonUtil.isFastDoubleClick flags are dropped before any callback or
                // dismiss happens.
                if (CommonUtil.isFastDoubleClick()) {
                    return@setOnClickListener
                }
                // The callback runs before the dismiss is requested.
                onKeyListener?.onConfirmButton()
                dismissAllowingStateLoss()
            }

            tvCancel.setOnClickListener {
                if (CommonUtil.isFastDoubleClick()) {
                    return@setOnClickListener
                }
                onKeyListener?.onCancelButton()
                dismissAllowingStateLoss()
            }
        }
    }

    /**
     * 返回键监听
     */
    override fun onKey(dialog: DialogInterface, keyCode: Int, event: KeyEvent): Boolean {
        // Only the back key is handled here, and returning false for any other key leaves it to
        // the dialog's normal processing.
        when (keyCode) {
            KeyEvent.KEYCODE_BACK -> {
                // Only the up event of a press runs the callback; the down event is just consumed.
                if (event.action != KeyEvent.ACTION_UP) return true
                onKeyListener?.onBackKey()
                if (canBackClose)
                    dismissAllowingStateLoss()
                return true
            }
        }
        return false
    }

    fun show(fm: FragmentManager) {
        // The fixed tag goes to BaseDialog.show, which adds this fragment and commits allowing
        // state loss.
        show(fm, "CENTER_INFO_DIALOG")
    }

    fun setOnKeyListener(listener: OnKeyListener?) {
        // The listener is a plain field, not part of the arguments, so a recreated dialog has none
        // and its buttons only dismiss.
        onKeyListener = listener
    }

    interface OnKeyListener {
        // 点击确定按钮回调
        fun onConfirmButton()

        // 点击取消按钮回调
        fun onCancelButton()

        // 按返回键回调
        fun onBackKey()
    }

    /**
     * Adapter with empty cancel and back handlers, so callers implement only onConfirmButton.
     */
    abstract class SimpleKeyListener : OnKeyListener {
        override fun onCancelButton() {}

        override fun onBackKey() {}

        abstract override fun onConfirmButton()
    }
}
