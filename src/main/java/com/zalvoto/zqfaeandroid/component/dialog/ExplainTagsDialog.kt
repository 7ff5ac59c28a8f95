/*
 * Shows a centered dialog that lists tags with their explanations, one row per tag, built from the
 * fragment arguments. initViews adds the rows in a fixed order: the fresh tag, the transfer tag,
 * the purchase limit, and then the comma-separated product tags. createTagAndExplain builds each
 * row. An explanation may contain link markup; this is cut from the shown text and turned into a
 * see-detail button, whose parsed URL and flags go to the OnKeyListener. Confirm, back-key and
 * see-detail events all go to that one listener.
 */
package com.zalvoto.zqfaeandroid.component.dialog

import android.app.Dialog
import android.content.DialogInterface
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import com.zalvoto.zqfaeandroid.R
import com.zalvoto.zqfaeandroid.application.AppApplication
import com.zalvoto.zqfaeandroid.util.CommonUtil
import com.zalvoto.zqfaeandroid.util.NumberUtil
import com.zalvoto.zqfaeandroid.util.ScreenUtil
import com.zalvoto.zqfaeandroid.util.extension.div
import java.math.BigDecimal

class ExplainTagsDialog : BaseDialog(), DialogInterface.OnKeyListener {

    private var canBackClose = false //点击返回键时是否关闭弹窗

    /**
     * Falls back to the application context when the fragment has no context. Because it is lazy,
     * the value is fixed at first use.
     */
    private val commonContext by lazy { context ?: AppApplication.instance.applicationContext }

    /**
     * Receives the confirm, back-key and see-detail events. It may be null, in which case those
     * events are ignored apart from the dismissals.
     */
    private var onKeyListener: OnKeyListener? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = Dialog(activity!!, R.style.CenterDialog)
        val contentView = dialog.layoutInflater.inflate(R.layout.explain_tags_dialog, null, false)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(contentView)
        dialog.setCanceledOnTouchOutside(false)
        dialog.window?.let { window ->
            val layoutParams = window.attributes
            layoutParams.gravity = Gravity.CENTER
            layoutParams.width = FrameLayout.LayoutParams.MATCH_PARENT
            layoutParams.dimAmount = 0.6f
            window.attributes = layoutParams
            window.setBackgroundDrawable(ColorDrawable(0x00000000))
        }
        dialog.setOnKeyListener(this)
        initViews(contentView)
        return dialog
    }

    private fun initViews(root: View) {
        val tvIKnow: TextView = root.findViewById(R.id.tvIKnow)
        val llTagExplainItems: LinearLayout = root.findViewById(R.id.llTagExplainItems)
        // Dismisses first and then tells the listener, so the listener runs with the dialog
        // already closing.
        tvIKnow.setOnClickListener {
            dismissAllowingStateLoss()
            onKeyListener?.onConfirmButton()
        }
        arguments?.let { it ->
            val showFreshTag = it.getBoolean("showFreshTag", false)
            val showTransferTag = it.getBoolean("showTransferTag", false)
            val isSoldOut = it.getBoolean("isSoldOut", false)
            val isLimit = it.getBoolean("isLimit", false)
            // Parsed up front even when isLimit is false, so a non-numeric string throws
            // NumberFormatException here.
            val limitAmount = BigDecimal(it.getString("limitAmount", "0"))
            val productTags = it.getString("productTags", "")
            val tagsType = it.getString("tagsType", "")
            val tagsExplain = it.getString("tagsExplain", "")
            val inflater = LayoutInflater.from(commonContext)
            if (showFreshTag) {
                val tag = getString(R.string.freshTagStr)
                // When the product is sold out, both the fresh and transfer rows get status -1
                // instead of their own status.
                val status = if (isSoldOut) -1 else 0
                val explain = getString(R.string.freshTagExplanation)
                llTagExplainItems.addView(createTagAndExplain(inflater, tag, status, explain))
            }
            if (showTransferTag) {
                val tag = getString(R.string.transferTagStr)
                val status = if (isSoldOut) -1 else 1
                val explain = getString(R.string.transferTagExplanation)
                llTagExplainItems.addView(createTagAndExplain(inflater, tag, status, explain))
            }
            if (isLimit) {
                // Divides into units of ten thousand as the detail pages do for the same tag, so
                // both show the same figure. For example, 50000 gives 5 and 15000 gives 1.5.
                val limitPriceTenThousand = (limitAmount / BigDecimal(10000)).toPlainString()
                val formatLimitPriceTenThousand = NumberUtil.format(limitPriceTenThousand, 0)
                val tag = String.format(getString(R.string.purchaseLimitTagFormatStr), formatLimitPriceTenThousand)
                val explain = String.format(getString(R.string.purchaseLimitTagExplainFormatStr), formatLimitPriceTenThousand)
                llTagExplainItems.addView(createTagAndExplain(inflater, tag, 2, explain))
            }
            // Product tags are skipped entirely for a sold-out product.
            if (!isSoldOut) {
                val hasProductTags = productTags.isNotEmpty()
                if (hasProductTags) {
                    // tagsType is comma-separated while tagsExplain is split on '#'; both are
                    // matched to productTags by index.
                    val tagsTypes = tagsType.split(",")
                    val tagsExplains = tagsExplain.split("#")
                    productTags.split(",").forEachIndexed { index, s ->
                        val tagStatus = if (index in tagsTypes.indices) {
                            try {
                                tagsTypes[index].toInt()
                            } catch (e: Exception) {
                                0
                            }
                        } else 0
                        val tagExplains = if (index in tagsExplains.indices) tagsExplains[index] else s
                        llTagExplainItems.addView(createTagAndExplain(inflater, s, tagStatus, tagExplains))
                    }
                }
            }
        }
    }

    private fun createTagAndExplain(inflater: LayoutInflater, tag: String, status: Int, explain: String): View {
        val root = inflater.inflate(R.layout.explain_tag_item, null, false)
        val layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        // Each row gets a 15dp top margin, which also spaces the first row from the content above
        // it.
        layoutParams.topMargin = ScreenUtil.dp2px(commonContext, 15f).toInt()
        root.layoutParams = layoutParams
        val flTag: FrameLayout = root.findViewById(R.id.flTag)
        val tvExplain: TextView = root.findViewById(R.id.tvExplain)
        val tvSeeDetail: TextView = root.findViewById(R.id.tvSeeDetail)
        flTag.addView(AppApplication.instance.createTag(commonContext, tag, status))
        var linkInfo = ""
        val explainTrim = explain.trim()
        // A blank explanation shows the tag text itself.
        tvExplain.text = if (explainTrim.isEmpty()) tag else {
            // Uses the first "{@link " and the last "}" in the untrimmed text. For example, "Fresh
            // {@link u$Details$0$1} more" shows "Fresh  more" and keeps "u$Details$0$1".
            val start = explain.indexOf("{@link ")
            val end = explain.lastIndexOf("}")
            if (start != -1 && end != -1 && start < end) {
                //含有解释链接，例如:{@link https://www.example.com/detail$详情$0$1}
                linkInfo = explain.substring(start + 7, end)//详情地址$链接内容$是否分享(1分享)$是否拼接用户参数(1拼接)
                "${explain.substring(0, start)}${explain.substring(end + 1)}"
            } else explain
        }
        // The button appears only when a non-blank link was found.
        tvSeeDetail.visibility = if (linkInfo.trim().isEmpty()) View.GONE else View.VISIBLE
        tvSeeDetail.setOnClickListener {
            if (CommonUtil.isFastDoubleClick()) return@setOnClickListener
            dismissAllowingStateLoss()
            // Dismisses before the delayed callback runs, so the listener acts after the dialog
            // has started closing.
            CommonUtil.delay(0.06f) {
                // Fields are URL, text, share flag and parameter flag. Missing trailing fields
                // default to "", "0" and "0".
                val info = linkInfo.split("$")
                val linkUrl = (if (info.isNotEmpty()) info[0].trim() else "")
                val linkMsg = if (info.size > 1) info[1] else ""
                val linkShare = if (info.size > 2) info[2] else "0"
                val linkTransformat = if (info.size > 3) info[3] else "0"
                // When the flag is "1", user parameters are appended with "?" or, if the URL
                // already has a query, with "&". For example, "a?x=1" becomes "a?x=1&" followed by
                // the parameters.
                val urlTransformat = if (linkTransformat == "1") "$linkUrl${if (linkUrl.contains("?")) "&" else "?"}${AppApplication.instance.userInfo?.urlParameters ?: ""}" else linkUrl
                val bundle = Bundle().apply {
                    putString("url", urlTransformat)
                    putString("titleStr", linkMsg)
                    // The link text is used as both the title and the description.
                    putString("desc", linkMsg)
                    putBoolean("share", linkShare == "1")
                }
                onKeyListener?.onSeeDetailClickHandler(bundle)
            }
        }
        return root
    }

    /**
     * Back is consumed on both down and up, but the listener and the optional dismiss run only on
     * ACTION_UP, so they fire once per press. Other keys return false.
     */
    override fun onKey(dialog: DialogInterface, keyCode: Int, event: KeyEvent): Boolean {
        return if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (event.action != KeyEvent.ACTION_UP) return true
            onKeyListener?.onBackKey()
            if (canBackClose) dismissAllowingStateLoss()
            true
        } else false
    }

    fun show(fm: FragmentManager) {
        super.show(fm, "EXPLAIN_TAGS_DIALOG")
    }

    /**
     * Must be set before the user interacts, since events read the field when they fire.
     */
    fun setOnKeyListener(listener: OnKeyListener?) {
        onKeyListener = listener
    }

    interface OnKeyListener {

        fun onBackKey()

        fun onConfirmButton()

        fun onSeeDetailClickHandler(data: Bundle)
    }

    /**
     * Gives empty defaults for back and confirm, so subclasses only need to implement
     * onSeeDetailClickHandler.
     */
    abstract class SimpleKeyListener : OnKeyListener {

        override fun onBackKey() {}

        override fun onConfirmButton() {}
    }
}
