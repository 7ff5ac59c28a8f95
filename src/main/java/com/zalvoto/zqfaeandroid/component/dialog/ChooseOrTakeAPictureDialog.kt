/*
 * Bottom-anchored dialog that offers taking a picture, choosing from the album, or cancelling.
 * Each tap reports to onKeyListener and then dismisses the dialog. Unlike the centred dialogs, it
 * closes on a touch outside. canBackClose starts as true, but initViews overwrites it from the
 * arguments whenever a bundle is present, with a default of false. So the back key closes the
 * dialog only when there are no arguments or when canBackClose is passed as true.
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
import android.view.WindowManager
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentManager
import com.zalvoto.zqfaeandroid.R
import com.zalvoto.zqfaeandroid.util.CommonUtil

class ChooseOrTakeAPictureDialog : BaseDialog(), DialogInterface.OnKeyListener {
    /**
     * This is a public var, so callers may assign it directly; no setter exists.
     */
    var onKeyListener: OnKeyListener? = null
    private var canBackClose = true

    /**
     * 创建Dialog
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = Dialog(activity!!, R.style.BottomDialog)
        val view = dialog.layoutInflater.inflate(R.layout.choose_or_take_a_picture_dialog, null, false)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(view)
        // Closing by an outside touch calls no listener method.
        dialog.setCanceledOnTouchOutside(true)

        val window = dialog.window
        if (window != null) {
            val lp = window.attributes
            lp.gravity = Gravity.BOTTOM
            lp.width = WindowManager.LayoutParams.MATCH_PARENT
            lp.dimAmount = 0.6f
            window.attributes = lp
            // The transparent background is set only while the fragment has a context to resolve
            // the colour resource; otherwise the default background stays.
            if (context != null) {
                window.setBackgroundDrawable(ColorDrawable(ContextCompat.getColor(context!!, R.color.transparent)))
            }
        }
        // 监听返回按键
        dialog.setOnKeyListener(this)

        initViews(view)
        return dialog
    }

    /**
     * 返回键监听
     */
    override fun onKey(dialog: DialogInterface?, keyCode: Int, event: KeyEvent?): Boolean {
        when (keyCode) {
            KeyEvent.KEYCODE_BACK -> {
                // A null event also fails this check, so it is consumed without calling onBackKey.
                if (event?.action != KeyEvent.ACTION_UP) return true
                onKeyListener?.onBackKey()
                if (canBackClose)
                    dismissAllowingStateLoss()
                return true
            }
        }
        return false
    }

    fun show(fm: FragmentManager) {
        show(fm, "CHOOSE_PICTURE_OPERATION_DIALOG")
    }

    /**
     * 初始化界面视图
     */
    private fun initViews(root: View) {
        val tvTakePicture = root.findViewById<TextView>(R.id.tvTakePicture)
        val tvPhotoAlbum = root.findViewById<TextView>(R.id.tvPhotoAlbum)
        val tvCancel = root.findViewById<TextView>(R.id.tvCancel)


        if (arguments != null) {
            // For example, a bundle holding only other keys makes this false, so back stops
            // closing the dialog even though the field started as true.
            canBackClose = arguments!!.getBoolean("canBackClose", false)
        }

        tvTakePicture.setOnClickListener {
            if (CommonUtil.isFastDoubleClick()) {
                return@setOnClickListener
            }
            // The callback runs before the dismiss request, while the dialog is still attached.
            onKeyListener?.onTakePictureButton()
            dismissAllowingStateLoss()
        }

        tvPhotoAlbum.setOnClickListener {
            if (CommonUtil.isFastDoubleClick()) {
                return@setOnClickListener
            }
            onKeyListener?.onPhotoAlbumButton()
            dismissAllowingStateLoss()
        }

        // Cancel follows the same pattern as the two choices: callback first, then dismiss.
        tvCancel.setOnClickListener {
            if (CommonUtil.isFastDoubleClick()) {
                return@setOnClickListener
            }
            onKeyListener?.onCancelButton()
            dismissAllowingStateLoss()
        }
    }

    interface OnKeyListener {
        // 点击拍照按钮
        fun onTakePictureButton()

        //点击相册按钮
        fun onPhotoAlbumButton()

        // 点击取消按钮回调
        fun onCancelButton()

        // 按返回键回调
        fun onBackKey()
    }

    /**
     * Adapter with empty cancel and back handlers, so callers implement only the two picture
     * choices.
     */
    abstract class SimpleKeyListener : OnKeyListener {
        override fun onCancelButton() {}

        override fun onBackKey() {}

        abstract override fun onTakePictureButton()

        abstract override fun onPhotoAlbumButton()
    }
}
