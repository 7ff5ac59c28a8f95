/*
 * Shows a centered dialog that lists float-rate investment segments built from string arguments.
 * onCreateDialog inflates the layout and styles the window, then hands the view to initViews.
 * initViews parses the Bundle, derives the segment list and pushes it, with totalAmount and
 * addingRate, into the shared adapter. The back key and the confirm view both report to whatever
 * OnKeyListener is set through setOnKeyListener at the moment the event happens.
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
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.gson.JsonObject
import com.zalvoto.zqfaeandroid.R
import com.zalvoto.zqfaeandroid.application.AppApplication
import com.zalvoto.zqfaeandroid.component.adapter.FloatRateItemAdapter
import com.zalvoto.zqfaeandroid.component.view.SharpRecyclerView
import com.zalvoto.zqfaeandroid.util.extension.jsonObjectValue
import com.zalvoto.zqfaeandroid.util.extension.stringValue
import com.zalvoto.zqfaeandroid.util.extension.toJsonArray
import com.zalvoto.zqfaeandroid.util.extension.toJsonObject
import java.math.BigDecimal

class FloatRateDialog : BaseDialog(), DialogInterface.OnKeyListener {
    private var onKeyListener : OnKeyListener? = null
    private var canBackClose = false

    /**
     * Resolved lazily, once: the fragment's context if attached, otherwise the application
     * context, so the adapter and layout manager always get a non-null context.
     */
    private val commonContext by lazy { context ?: AppApplication.instance.applicationContext }

    /**
     * Created with an empty list; initViews later sets its data and totals and refreshes it.
     */
    private val dataAdapter: FloatRateItemAdapter by lazy { FloatRateItemAdapter(commonContext, ArrayList()) }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Requires an attached activity; the !! throws otherwise.
        val dialog = Dialog(activity!!, R.style.CenterDialog)

        val view = dialog.layoutInflater.inflate(R.layout.float_rate_dialog, null, false)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(view)
        dialog.setCanceledOnTouchOutside(false)

        val window = dialog.window
        if (window != null) {
            val params = window.attributes
            params.gravity = Gravity.CENTER
            params.width = WindowManager.LayoutParams.MATCH_PARENT
            // The window is full width and centered, with the content behind it dimmed at 0.6; the
            // transparent background lets the layout draw its own shape.
            params.dimAmount = 0.6f
            window.attributes = params
            window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }

        dialog.setOnKeyListener(this)

        initViews(view)

        return dialog
    }

    override fun onKey(dialog: DialogInterface, keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Consumes ACTION_DOWN without acting, so the callback fires once per press, on
            // release.
            if (event.action != KeyEvent.ACTION_UP) return true
            onKeyListener?.onBackKey()
            // Back dismisses only when canBackClose is true; in either case returning true keeps
            // the system from cancelling the dialog.
            if (canBackClose) {
                dismissAllowingStateLoss()
            }
            return true
        } else {
            return false
        }
    }

    private fun initViews(root: View) {
        val tvTitle: TextView = root.findViewById(R.id.tvTitle)
        val tvInvestmentAmountInfo: TextView = root.findViewById(R.id.tvInvestmentAmountInfo)
        val tvExpectRateInfo: TextView = root.findViewById(R.id.tvExpectRateInfo)
        val rvMain: SharpRecyclerView = root.findViewById(R.id.srvMain)
        val tvIKnow: TextView = root.findViewById(R.id.tvIKnow)

        rvMain.layoutManager = LinearLayoutManager(commonContext)
        rvMain.adapter = dataAdapter
        // Dismisses before notifying, so the listener runs after dismissal has been requested.
        tvIKnow.setOnClickListener {
            dismissAllowingStateLoss()
            onKeyListener?.onConfirmButton()
        }

        arguments?.also { args ->
            val baseRate = try {
                BigDecimal(args.getString("productRate", "0"))
            } catch (e: Exception) {
                BigDecimal(0)
            }
            val maxProgressAmount = try {
                BigDecimal(args.getString("startAmount", "0"))
            } catch (e: Exception) {
                BigDecimal(0)
            }
            val totalAmount = try {
                BigDecimal(args.getString("issuanceAmount", "0"))
            } catch (e: Exception) {
                BigDecimal(0)
            }
            val addingRate = try {
                BigDecimal(args.getString("addingRate", "0"))
            } catch (e: Exception) {
                BigDecimal(0)
            }
            // gradientRate holds a JSON array of segment objects, and attrName holds a JSON object
            // whose values fill the title and info views.
            val gradientRateArr = args.getString("gradientRate").toJsonArray()
            val attrJson = args.getString("attrName").toJsonObject()

            tvTitle.text = attrJson.stringValue("floatRate")
            tvInvestmentAmountInfo.text = String.format(
                getString(R.string.tenThousandMoneyUnitFormatStrWithBr),
                attrJson.stringValue("investmentAmount")
            )
            tvExpectRateInfo.text = attrJson.stringValue("expectRate")

            // Segments are ordered by ascending min, so the first element holds the lowest
            // threshold.
            val gradientRateSegmentList = gradientRateArr.asSequence().map { rateItem ->
                rateItem.jsonObjectValue()
            }.sortedBy { rateItem ->
                BigDecimal(rateItem.stringValue("min"))
            }.toList()

            val finalGradientRateSegmentList = ArrayList<JsonObject>()

            // The base-rate band ends where the lowest gradient segment starts, or at
            // issuanceAmount when there are no segments.
            val firstSegMaxAmount = if (gradientRateSegmentList.isEmpty()) totalAmount else BigDecimal(
                gradientRateSegmentList[0].stringValue("min")
            )

            // Example: startAmount 10, lowest min 50 and productRate 6 give a prepended band {min
            // 10, max 50, gradientRate 6}. If the lowest min is 10 or less, no band is added and
            // only the gradient segments are listed.
            if (firstSegMaxAmount > maxProgressAmount) {
                finalGradientRateSegmentList.add(JsonObject().apply {
                    addProperty("min", maxProgressAmount.toPlainString())
                    addProperty("max", firstSegMaxAmount.toPlainString())
                    addProperty("gradientRate", baseRate.toPlainString())
                })
            }

            finalGradientRateSegmentList.addAll(gradientRateSegmentList)

            // All adapter fields are set before notifyDataSetChanged, so the redraw sees them
            // together.
            dataAdapter.totalAmount = totalAmount
            dataAdapter.addingRate = addingRate
            dataAdapter.data = finalGradientRateSegmentList
            dataAdapter.notifyDataSetChanged()
        }
    }

    /**
     * Uses a fixed fragment tag, which lets callers look this dialog up in the FragmentManager.
     */
    fun show(fm: FragmentManager) {
        show(fm, "FLOAT_RATE_DIALOG")
    }

    fun setOnKeyListener(onKeyListener: OnKeyListener?) {
        this.onKeyListener = onKeyListener
    }

    /**
     * Reports back presses and the confirm view. SimpleKeyListener supplies no-op bodies, so
     * callers override only what they need.
     */
    interface OnKeyListener {
        fun onBackKey()
        fun onConfirmButton()
    }

    abstract class SimpleKeyListener : OnKeyListener {
        override fun onBackKey() {}
        override fun onConfirmButton() {}
    }
}
