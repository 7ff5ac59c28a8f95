/*
 * Explains the tags shown on a transfer listing in a centered dialog, with one row per tag that
 * applies, and reports user actions to a listener. onCreateDialog builds and styles the window,
 * registers itself as key listener, then initViews reads flags and a deal date from the arguments
 * and adds rows built by createTagAndExplain. A row's explanation may hold a "{@link ...}"
 * segment, which is cut from the text and becomes a "see detail" button. Clicking that button
 * dismisses the dialog, then passes a Bundle of url, title and share flag to the listener after a
 * delay. Back presses are always reported, but they close the dialog only when canBackClose is
 * true.
 */
package com.zalvoto.zqfaeandroid.component.dialog

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import com.zalvoto.zqfaeandroid.R
import com.zalvoto.zqfaeandroid.application.AppApplication
import com.zalvoto.zqfaeandroid.util.CommonUtil
import com.zalvoto.zqfaeandroid.util.ScreenUtil
import com.zalvoto.zqfaeandroid.util.extension.dayInterval
import com.zalvoto.zqfaeandroid.util.extension.toDateObj
import com.zalvoto.zqfaeandroid.util.extension.toDateStr
import java.util.Date

class ExplainTransferTagsDialog : BaseDialog(), DialogInterface.OnKeyListener {

    /**
     * Gates back-key dismissal in onKey, and onBackKey is called whether or not it is set.
     */
    private var canBackClose = false

    /**
     * Falls back to the application context when the fragment has no context, and because it is
     * lazy the first access fixes the value.
     */
    private val commonContext: Context by lazy {
        context ?: AppApplication.instance.applicationContext
    }

    /**
     * Every call on it is null-safe, so with no listener set the button, back and detail events
     * are simply dropped.
     */
    private var onKeyListener: OnKeyListener? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Throws if the fragment is not attached to an activity when the dialog is created.
        val dialog = Dialog(this.activity!!, R.style.CenterDialog)
        val view = dialog.layoutInflater.inflate(R.layout.explain_transfer_tags_dialog, null, false)
        // Must run before setContentView, since Android rejects window features requested after
        // content is set.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(view)
        // Outside touches never close the dialog, so only the confirm button, a detail click or an
        // allowed back press does.
        dialog.setCanceledOnTouchOutside(false)
        dialog.window?.also { dialogWin ->
            val lp: WindowManager.LayoutParams = dialogWin.attributes
            lp.gravity = Gravity.CENTER
            lp.width = WindowManager.LayoutParams.MATCH_PARENT
            lp.dimAmount = 0.6f
            dialogWin.attributes = lp
            dialogWin.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }
        // Sends key events to onKey below.
        dialog.setOnKeyListener(this)

        initViews(view)

        return dialog
    }

    private fun initViews(root: View) {
        val tvIKnow = root.findViewById<TextView>(R.id.tvIKnow)
        val llTagExplainItems = root.findViewById<LinearLayout>(R.id.llTagExplainItems)

        tvIKnow.setOnClickListener {
            // dismissAllowingStateLoss avoids the exception a plain dismiss throws after the
            // host's state is saved, and the listener is notified after dismissal.
            dismissAllowingStateLoss()
            onKeyListener?.onConfirmButton()
        }

        // With no arguments no rows are added and only the confirm button shows.
        arguments?.also { bundle ->
            val showTransferTag = bundle.getBoolean("showTransferTag", false)
            val isSoldOut = bundle.getBoolean("isSoldOut", false)
            val dealDateStr = bundle.getString("dealDate", "")
            // An empty or unparseable date falls back to the current time.
            val dealDate = dealDateStr.toDateObj() ?: Date()
            // The default of 1000000 is above 86400, so a missing value never adds the 24-hour
            // row.
            val dealSeconds = bundle.getInt("dealSeconds", 1000000)
            val isOnline = bundle.getBoolean("isOnline", true)

            val inflater = LayoutInflater.from(commonContext)
            if (isSoldOut) {
                val dateInterval = dealDate.dayInterval(Date())
                // A 0 day interval selects a time-only "today" label, and any other value shows
                // the full date with tag type -1.
                if (dateInterval == 0) {
                    // 今日成交/申请
                    llTagExplainItems.addView(createTagAndExplain(
                        inflater,
                        dealDate.toDateStr(if (isOnline) "今日 HH:mm 成交" else "今日 HH:mm 被申请"),
                        0,
                        dealDate.toDateStr(if (isOnline) "产品于 yyyy-MM-dd HH:mm:ss 转让成交" else "产品于 yyyy-MM-dd HH:mm:ss 成功被用户申请")
                    ))
                } else {
                    // yyyy-MM-dd 成交/申请
                    llTagExplainItems.addView(createTagAndExplain(
                        inflater,
                        dealDate.toDateStr(if (isOnline) "yyyy-MM-dd 成交" else "yyyy-MM-dd 被申请"),
                        -1,
                        dealDate.toDateStr(if (isOnline) "产品于 yyyy-MM-dd HH:mm:ss 转让成交" else "产品于 yyyy-MM-dd HH:mm:ss 成功被用户申请")
                    ))
                }
                // 24*60*60 is 86400 seconds, so for example a dealSeconds of 3600 adds a second
                // row with tag type 1.
                if (dealSeconds < 24 * 60 * 60) {
                    llTagExplainItems.addView(createTagAndExplain(
                        inflater,
                        getString(if (isOnline) R.string.transferSoldOutIn24Hours else R.string.appointSoldOutIn24Hours),
                        1,
                        getString(if (isOnline) R.string.transferSoldOutIn24HoursExplain else R.string.appointSoldOutIn24HoursExplain)
                    ))
                }
            } else if (showTransferTag) {
                // isSoldOut is false in this branch, so the tag type here is always 1.
                llTagExplainItems.addView(createTagAndExplain(
                    inflater,
                    getString(R.string.transferTagStr),
                    if (isSoldOut) -1 else 1,
                    getString(R.string.transferTagExplanation)
                ))
            }
        }
    }

    /**
     * Consumes both the down and up events of back but acts only on ACTION_UP, so one press fires
     * once, while other keys return false and keep default handling.
     */
    override fun onKey(dialog: DialogInterface, keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (event.action != KeyEvent.ACTION_UP) return true
            onKeyListener?.onBackKey()
            if (canBackClose) {
                dismissAllowingStateLoss()
            }
            return true
        }
        return false
    }

    private fun createTagAndExplain(inflater: LayoutInflater, tagName: String, tagType: Int, explainText: String): View {
        val view = inflater.inflate(R.layout.explain_tag_item, null, false)
        view.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ).apply {
            topMargin = ScreenUtil.dp2px(commonContext, 15f).toInt()
        }
        val flTag = view.findViewById<FrameLayout>(R.id.flTag)
        val tvExplain = view.findViewById<TextView>(R.id.tvExplain)
        val tvDetail  = view.findViewById<TextView>(R.id.tvSeeDetail)

        // 添加标签
        flTag.addView(AppApplication.instance.createTag(commonContext, tagName, tagType))

        // 显示说明文字
        var finalExplain = explainText
        var linkInfo = ""

        // A blank explanation shows the tag name as the text and leaves linkInfo empty, which
        // hides the detail button.
        if (explainText.trim().isEmpty()) {
            // Without an explanation the tag text is shown instead
            finalExplain = tagName
        } else {
            val startIndex = explainText.indexOf("{@link ")
            // Uses the last "}" in the text, so any text after it is kept. For example "A {@link
            // u$T} B" gives linkInfo "u$T" and the text "A  B".
            val endIndex = explainText.lastIndexOf("}")
            if (startIndex != -1 && endIndex != -1 && startIndex < endIndex) {
                linkInfo = explainText.substring(startIndex + "{@link ".length, endIndex)
                finalExplain = explainText.substring(0, startIndex) + explainText.substring(endIndex + 1)
            }
        }

        tvExplain.text = finalExplain

        // The detail button appears only when a non-blank link was extracted.
        tvDetail.visibility = if (linkInfo.trim().isNotEmpty()) View.VISIBLE else View.GONE
        tvDetail.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Ignores rapid repeat taps, then dismisses before the delayed callback runs.
                if (CommonUtil.isFastDoubleClick()) return
                dismissAllowingStateLoss()
                CommonUtil.delay(0.06f) {
                    // Link format: url$title$share$appendUserParams
                    val values: List<String> = linkInfo.split("$")
                    var url = if (values.isNotEmpty()) values[0].trim() else ""
                    val title: String = if (values.size > 1) values[1] else ""
                    val canShare: String = if (values.size > 2) values[2] else "0"
                    val hasParams: String = if (values.size > 3) values[3] else "0"
                    // Adds "&" if the url already has a query, else "?". A null userInfo still
                    // appends that separator with nothing after it.
                    if (hasParams == "1") {
                        url += (if (url.contains("?")) "&" else "?") + (AppApplication.instance.userInfo?.urlParameters
                                ?: "")
                    }
                    val bundle = Bundle()
                    bundle.putString("url", url)
                    bundle.putString("titleStr", title)
                    // The title is sent under both keys.
                    bundle.putString("desc", title)
                    bundle.putBoolean("share", canShare == "1")
                    onKeyListener?.onSeeDetailClickHandler(bundle)
                }
            }
        })

        return view
    }

    fun show(fm: FragmentManager) {
        // Uses a fixed fragment tag for every instance.
        show(fm, "EXPLAIN_TRANSFER_TAGS_DIALOG")
    }

    fun setOnKeyListener(listener: OnKeyListener?) {
        onKeyListener = listener
    }

    /**
     * Callbacks for the back key, the confirm button and a detail click with its Bundle.
     */
    interface OnKeyListener {
        fun onBackKey()
        fun onConfirmButton()
        fun onSeeDetailClickHandler(data: Bundle)

    }

    /**
     * Provides empty defaults for back and confirm, so subclasses implement only the detail
     * handler.
     */
    abstract class SimpleKeyListener: OnKeyListener {
        override fun onBackKey() {

        }
        override fun onConfirmButton() {
        }
        abstract override fun onSeeDetailClickHandler(data: Bundle)

    }
}
