/*
 * Base dialog whose show and dismiss use state-loss-tolerant commits, so calling them after the
 * host has saved its state does not throw.
 */
package com.zalvoto.zqfaeandroid.component.dialog

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager

open class BaseDialog : DialogFragment() {

    override fun show(manager: FragmentManager, tag: String?) {
        val tx = manager.beginTransaction()
        tx.add(this, tag)
        tx.commitAllowingStateLoss()
    }

    override fun dismiss() {
        dismissAllowingStateLoss()
    }
}
