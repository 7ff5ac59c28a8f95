/*
 * Shows a centered progress dialog that the user cannot cancel; its text is a format string filled
 * with progress as a percentage of max. onCreateDialog sets up the window, binds the text view,
 * and then reads the starting message, max and progress from the fragment arguments. Callers send
 * later updates through setProgress, which closes the dialog once progress reaches max. The back
 * key is consumed, so the dialog closes only when max is reached or when code dismisses it.
 */
package com.zalvoto.zqfaeandroid.component.dialog

import android.app.Dialog
import android.content.DialogInterface
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.Window
import android.widget.FrameLayout
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import com.zalvoto.zqfaeandroid.R
import kotlin.math.abs

class DownloadProgressDialog : BaseDialog(), DialogInterface.OnKeyListener {
    private lateinit var tvDownloadMessage: TextView

    /**
     * This is set only from the arguments. setProgress takes its value as a parameter and does not
     * store it here.
     */
    private var progress: Int = 0
    private var max: Int = 100
    private var downloadMessage = ""

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val context = activity
        val dialog = Dialog(context!!, R.style.CenterDialog)
        val contentView = dialog.layoutInflater.inflate(R.layout.download_progress_dialog, null, false)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(contentView)
        dialog.setCanceledOnTouchOutside(false)
        val window = dialog.window
        if (null != window) {
            val layoutParams = window.attributes
            layoutParams.gravity = Gravity.CENTER
            layoutParams.width = FrameLayout.LayoutParams.MATCH_PARENT
            layoutParams.dimAmount = 0.6f
            window.attributes = layoutParams
            window.setBackgroundDrawable(ColorDrawable(0x00000000))
        }
        dialog.setOnKeyListener(this)
        findViews(contentView)
        initViews()
        return dialog
    }

    /**
     * Needs tvDownloadMessage to be bound, so it can only run after onCreateDialog. For example,
     * progress 30 with max 200 formats 15.0 into the message.
     */
    fun setProgress(progress: Int) {
        tvDownloadMessage.text = String.format(downloadMessage, progress.toFloat() / max * 100)
        // The difference is an Int, so this holds only when progress equals max exactly.
        if (abs(progress - max) <= Float.MIN_VALUE) {
            dismissAllowingStateLoss()
        }
    }

    fun show(fm: FragmentManager) {
        super.show(fm, "DOWNLOAD_PROGRESS_DIALOG")
    }

    /**
     * Returning true for back consumes the key so it never cancels the dialog; other keys go on to
     * the dialog.
     */
    override fun onKey(dialog: DialogInterface?, keyCode: Int, event: KeyEvent?): Boolean {
        return keyCode == KeyEvent.KEYCODE_BACK
    }

    private fun findViews(root: View) {
        tvDownloadMessage = root.findViewById(R.id.tvDownloadMessage)
    }

    private fun initViews() {
        arguments?.let {
            downloadMessage = it.getString("downloadMessage", "")
            max = it.getInt("max", 100)
            progress = it.getInt("progress", 0)
            setProgress(progress)
        }
    }
}
