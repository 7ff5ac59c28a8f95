/*
 * Shows a loading dialog with a transparent background and keeps a flag, isShow, that tells
 * whether it is showing. The back key does nothing and outside touches do not close it. The show
 * overrides set the flag after handing the fragment to the manager. Both dismiss paths go through
 * dismissAllowingStateLoss and then clear the flag.
 */
package com.zalvoto.zqfaeandroid.component.dialog

import android.app.Dialog
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import androidx.fragment.app.FragmentManager
import com.zalvoto.zqfaeandroid.R

class MaterialLoadingDialog : BaseDialog(), DialogInterface.OnKeyListener {

    /**
     * The getter is renamed on the JVM so it does not clash with the isShow() function declared
     * below.
     */
    @get:JvmName("isShowValue")
    var isShow = false

    fun isShow() = isShow

    /**
     * Configures the Dialog already returned by onCreateDialog; the no-title feature is requested
     * here, before the fragment sets the inflated view as the dialog's content.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        dialog?.apply {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
        }
        dialog?.window?.apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }
        dialog?.setCanceledOnTouchOutside(false)
        val contentView = inflater.inflate(R.layout.material_loading_dialog, container, false)

        dialog?.setOnKeyListener(this)

        return contentView
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return Dialog(activity!!, R.style.CenterDialog)
    }

    fun show(fm: FragmentManager) {
        show(fm, "MATERIAL_LOADING_DIALOG")
        // show(fm, tag) above already sets the flag through the override, so this assignment
        // repeats it.
        isShow = true
    }

    override fun show(manager: FragmentManager, tag: String?) {
        super.show(manager, tag)
        isShow = true
    }

    /**
     * A plain dismiss is also routed to the state-loss variant, so it does not throw when called
     * after the host has saved its state.
     */
    override fun dismiss() {
        super.dismissAllowingStateLoss()
        isShow = false
    }

    override fun dismissAllowingStateLoss() {
        super.dismissAllowingStateLoss()
        isShow = false
    }

    override fun onKey(dialog: DialogInterface?, keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Both down and up back-key events are consumed, so only a dismiss call closes the
            // dialog.
            return true
        }
        return false
    }

}
