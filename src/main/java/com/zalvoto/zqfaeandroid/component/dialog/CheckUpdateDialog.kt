/*
 * Update-prompt dialog filled from a JSON string passed as the itemData argument: it shows the
 * version name and update details, and offers a "next time" option only when releaseType is 0.
 * Each button dismisses the dialog first and calls the listener after a short delay. The back key
 * is reported to the listener but never closes the dialog, because canBackClose is never set to
 * true here and touches outside are ignored. show sets
 * AppApplication.instance.checkUpdateDialogShowing to true, and dismissAllowingStateLoss sets it
 * back to false.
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
import com.zalvoto.zqfaeandroid.application.AppApplication
import com.zalvoto.zqfaeandroid.component.view.Button
import com.zalvoto.zqfaeandroid.util.CommonUtil
import com.zalvoto.zqfaeandroid.util.extension.intValue
import com.zalvoto.zqfaeandroid.util.extension.stringValue
import com.zalvoto.zqfaeandroid.util.extension.toJsonObject

/**
 * 检测更新弹窗
 */
class CheckUpdateDialog : BaseDialog(), DialogInterface.OnKeyListener {
    private var canBackClose = false
    private var onKeyListener: OnKeyListener? = null

    /**
     * 创建Dialog
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = Dialog(activity!!, R.style.CenterDialog)
        val view = dialog.layoutInflater.inflate(R.layout.check_update_dialog, null, false)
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
            window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }
        // 监听返回按键
        dialog.setOnKeyListener(this)

        initViews(view)
        return dialog
    }

    // 初始化视图
    private fun initViews(root: View) {
        val tvVersionInfo: TextView = root.findViewById(R.id.tvVersionInfo)

        // A missing bundle or key gives "", which skips the JSON parsing and leaves the texts and
        // the "next time" visibility as the layout defines them.
        val itemData = arguments?.getString("itemData") ?: ""

        if (itemData.isNotEmpty()) {
            val json = itemData.toJsonObject()
            // For example, a versionName of "2.1.0" is shown as "v2.1.0".
            tvVersionInfo.text = "v${json.stringValue("versionName")}"
            root.findViewById<TextView>(R.id.tvUpdateDetail).text = json.stringValue("updateDetail")
            // Any releaseType other than 0 hides "next time", leaving btnUpdate as the only
            // control that closes the dialog.
            root.findViewById<TextView>(R.id.tvNextTime).visibility =
                    if (json.intValue("releaseType") == 0) View.VISIBLE else View.GONE
        }

        root.findViewById<Button>(R.id.btnUpdate).setOnClickListener {
            if (CommonUtil.isFastDoubleClick())
                return@setOnClickListener
            dismissAllowingStateLoss()
            // The handler is deferred through CommonUtil.delay(0.16f), so it runs after the
            // dismiss request rather than inside the click.
            CommonUtil.delay(0.16f) {
                onKeyListener?.onUpdateClickHandler()
            }
        }
        root.findViewById<TextView>(R.id.tvNextTime).setOnClickListener {
            if (CommonUtil.isFastDoubleClick())
                return@setOnClickListener
            dismissAllowingStateLoss()
            // Same order as the update button: dismiss first, then the delayed callback.
            CommonUtil.delay(0.16f) {
                onKeyListener?.onNextTimeClickHandler()
            }
        }
    }

    /**
     * 返回键监听
     */
    override fun onKey(dialog: DialogInterface, keyCode: Int, event: KeyEvent): Boolean {
        when (keyCode) {
            KeyEvent.KEYCODE_BACK -> {
                // The down event is swallowed, and only the up event of a back press notifies the
                // listener.
                if (event.action != KeyEvent.ACTION_UP) return true
                onKeyListener?.onBackKey()
                if (canBackClose)
                    dismissAllowingStateLoss()
                return true
            }
        }
        return false
    }

    /**
     * Both buttons, the back path and BaseDialog.dismiss all go through this override, so each of
     * them clears the app-wide showing flag.
     */
    override fun dismissAllowingStateLoss() {
        super.dismissAllowingStateLoss()
        AppApplication.instance.checkUpdateDialogShowing = false
    }

    fun show(fm: FragmentManager) {
        show(fm, "CHECK_UPDATE_DIALOG")
        // The flag is set right after the add is committed and stays true until
        // dismissAllowingStateLoss runs.
        AppApplication.instance.checkUpdateDialogShowing = true
    }

    fun setOnKeyListener(listener: OnKeyListener?) {
        onKeyListener = listener
    }

    interface OnKeyListener {
        // 点下次提示按钮回调
        fun onNextTimeClickHandler()

        // 点直接更新按钮回调
        fun onUpdateClickHandler()

        // 按返回键回调
        fun onBackKey()
    }

    /**
     * Adapter with empty "next time" and back handlers, so callers implement only
     * onUpdateClickHandler.
     */
    abstract class SimpleKeyListener : OnKeyListener {
        override fun onNextTimeClickHandler() {}

        override fun onBackKey() {}

        abstract override fun onUpdateClickHandler()
    }
}
