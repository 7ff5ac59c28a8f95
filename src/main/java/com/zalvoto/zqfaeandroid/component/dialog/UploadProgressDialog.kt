/*
 * Shows a centered upload progress dialog that the user cannot cancel. Its text comes from a
 * format string in the arguments. onCreateDialog reads the "uploadMessage" and "max" arguments
 * through initViews and shows 0 percent. Each setProgress call rewrites the text with progress/max
 * as a percentage and closes the dialog when progress reaches max. The back key and outside taps
 * are both blocked.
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
import kotlin.math.abs

class UploadProgressDialog : BaseDialog(), DialogInterface.OnKeyListener {

    /**
     * Set in findViews during onCreateDialog, so calling setProgress before the dialog is created
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var tvUploadMessage: TextView

    /**
     * This format string receives one float argument: the percentage.
     */
    private var uploadMessage: String = ""
    private var max = 100
    private var progress = 0

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = Dialog(activity!!, R.style.CenterDialog)
        val inflater = dialog.layoutInflater
        val view = inflater.inflate(R.layout.upload_progress_dialog, null, false)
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
        dialog.setOnKeyListener(this)
        findViews(view)
        initViews()
        return dialog
    }

    fun setProgress(progress: Int) {
        // Float division gives the percentage, e.g. max 200 and progress 50 give 0.25 × 100 =
        // 25.0. A max of 0 gives Infinity or NaN rather than throwing.
        val format = String.format(uploadMessage, (progress.toFloat() / max) * 100)
        tvUploadMessage.text = format
        // Both sides are Ints and Float.MIN_VALUE is a tiny positive number, so in effect this
        // holds only when progress equals max. A value past max does not close the dialog.
        if (abs(progress - max) <= Float.MIN_VALUE) {
            dismissAllowingStateLoss()
        }
    }

    fun show(fm: FragmentManager) {
        super.show(fm, "UPLOAD_PROGRESS_DIALOG")
    }

    private fun findViews(root: View) {
        tvUploadMessage = root.findViewById(R.id.tvUploadMessage)
    }

    private fun initViews() {
        // Without arguments, the fields keep their defaults and the text is left as the layout set
        // it.
        arguments?.run {
            uploadMessage = getString("uploadMessage", "")
            max = getInt("max", 100)
            progress = 0
            val format = String.format(uploadMessage, 0f)
            tvUploadMessage.text = format
        }
    }

    /**
     * Consuming the back key means the dialog closes only through setProgress reaching max or a
     * dismiss from code.
     */
    override fun onKey(dialog: DialogInterface, keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true
        }
        return false
    }

}
