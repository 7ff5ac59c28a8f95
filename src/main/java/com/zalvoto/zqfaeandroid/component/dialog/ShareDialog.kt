/*
 * Shows a full-width share sheet docked to the bottom of the screen. It has three share rows and a
 * cancel row. onCreateDialog builds and styles the window and then calls initViews to wire the
 * clicks. Every row first drops taps that CommonUtil.isFastDoubleClick flags. A share row then
 * calls the matching ShareListener method, if one was set through setShareListener, and dismisses
 * the dialog. Cancel only dismisses.
 */
package com.zalvoto.zqfaeandroid.component.dialog

import android.app.Dialog
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import com.zalvoto.zqfaeandroid.R
import com.zalvoto.zqfaeandroid.util.CommonUtil

class ShareDialog : BaseDialog() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // activity!! throws if the fragment is not attached when the dialog is created.
        val dialog = Dialog(activity!!, R.style.BottomDialog)
        val inflater = dialog.layoutInflater
        val view = inflater.inflate(R.layout.share_dialog, null, false)
        // This must run before setContentView, because the platform rejects feature requests once
        // content has been added.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(view)
        dialog.setCanceledOnTouchOutside(true)
        // Assigning attributes back to the window is what applies the bottom gravity, full width
        // and 0.6 dim.
        val window = dialog.window
        if (window != null) {
            val lp = window.attributes
            lp.gravity = Gravity.BOTTOM
            lp.width = WindowManager.LayoutParams.MATCH_PARENT
            lp.dimAmount = 0.6f
            window.attributes = lp
        }
        initViews(view)
        return dialog
    }

    /**
     * The fixed tag lets FragmentManager look up this dialog by name.
     */
    fun show(fm: FragmentManager) {
        super.show(fm, "SHARE_DIALOG")
    }

    private fun initViews(root: View) {
        val llShareWeChatFriends = root.findViewById<LinearLayout>(R.id.llShareWeChatFriends)
        val llShareWeChatCircle = root.findViewById<LinearLayout>(R.id.llShareWeChatCircle)
        val llShareWeChatCollect = root.findViewById<LinearLayout>(R.id.llShareWeChatCollect)
        val tvShareCancel = root.findViewById<TextView>(R.id.tvShareCancel)
        // dismissAllowingStateLoss still closes the dialog if the host has already saved its
        // state, where plain dismiss would throw.
        llShareWeChatFriends.setOnClickListener {
            if (CommonUtil.isFastDoubleClick()) {
                return@setOnClickListener
            }
            shareListener?.share2WeChatFriends()
            dismissAllowingStateLoss()
        }
        llShareWeChatCircle.setOnClickListener {
            if (CommonUtil.isFastDoubleClick()) {
                return@setOnClickListener
            }
            shareListener?.share2WeChatCircle()
            dismissAllowingStateLoss()
        }
        llShareWeChatCollect.setOnClickListener {
            if (CommonUtil.isFastDoubleClick()) {
                return@setOnClickListener
            }
            shareListener?.share2WeChatCollect()
            dismissAllowingStateLoss()
        }
        // Cancel only closes the sheet and never calls the listener.
        tvShareCancel.setOnClickListener {
            if (CommonUtil.isFastDoubleClick()) {
                return@setOnClickListener
            }
            dismissAllowingStateLoss()
        }
    }

    /**
     * While this is null, the share rows only dismiss the dialog.
     */
    private var shareListener: ShareListener? = null

    fun setShareListener(shareListener: ShareListener?) {
        this.shareListener = shareListener
    }

    interface ShareListener {
        fun share2WeChatFriends()

        fun share2WeChatCircle()

        fun share2WeChatCollect()
    }

}
