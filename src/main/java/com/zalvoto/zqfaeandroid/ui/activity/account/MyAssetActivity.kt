/*
 * Shows the signed-in user's asset breakdown as formatted amounts and a pie chart. onCreate sets
 * the layout, configures the title, chart and click handlers, then fills the screen from the asset
 * info cached on AppApplication, closing the screen if the user check does not return true. A
 * pull-down refresh runs getData, which posts to "uc/getUserAssetData", hands the reply to
 * AppApplication.updateAssetInfo and redraws the same texts and chart from it. setPieChartData is
 * the one place the chart gets data, used by both the cached path and the network path.
 */
package com.zalvoto.zqfaeandroid.ui.activity.account

import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.view.View

import androidx.core.content.ContextCompat

import com.github.mikephil.charting.animation.Easing
import com.github.mikephil.charting.data.PieData
import com.github.mikephil.charting.data.PieDataSet
import com.github.mikephil.charting.data.PieEntry
import com.github.mikephil.charting.formatter.PercentFormatter
import com.zalvoto.zqfaeandroid.R
import com.zalvoto.zqfaeandroid.application.AppApplication
import com.zalvoto.zqfaeandroid.component.view.SlideDataLayout
import com.zalvoto.zqfaeandroid.http.WebRequest
import com.zalvoto.zqfaeandroid.ui.activity.mine.HoldOnlineProductActivity
import com.zalvoto.zqfaeandroid.ui.base.BaseActivity
import com.zalvoto.zqfaeandroid.util.CommonUtil
import com.zalvoto.zqfaeandroid.util.NumberUtil
import com.zalvoto.zqfaeandroid.util.extension.floatValue
import com.zalvoto.zqfaeandroid.util.extension.jsonObjectValue
import com.zalvoto.zqfaeandroid.util.extension.stringValue
import com.zalvoto.zqfaeandroid.util.extension.toast

import kotlinx.android.synthetic.main.my_asset_activity.*

import java.math.BigDecimal

class MyAssetActivity : BaseActivity() {
    /**
     * Lazy because ContextCompat.getColor needs the activity's resources, which are first read
     * here from setPieChartData after onCreate. Slices index into this array by fixed position, so
     * each category keeps one color whichever others are absent.
     */
    private val pieColors: IntArray by lazy {
        intArrayOf(
            ContextCompat.getColor(this, R.color.pieColor0),
            ContextCompat.getColor(this, R.color.pieColor1),
            ContextCompat.getColor(this, R.color.pieColor2),
            ContextCompat.getColor(this, R.color.pieColor3),
            ContextCompat.getColor(this, R.color.pieColor4)
        )
    }

    //region Activity生命周期相关
    override fun onCreate(savedInstanceState: Bundle?) {
        // setContentView must come first because the synthetic view properties used below look up
        // views in this layout; initViews runs before initData so the chart is fully configured
        // before data is assigned.
        super.onCreate(savedInstanceState)
        setContentView(R.layout.my_asset_activity)

        initTitle()
        initViews()
        initData()
    }
    //endregion

    //region 初始化数据
    private fun initTitle() {
        tvTitle.text = getString(R.string.myAsset)
        itvLeft.setOnClickListener {
            finish()
        }
    }

    private fun initViews() {
        // This text appears whenever the chart has no data, which is the case after
        // setPieChartData calls clear() because all three amounts are zero or negative.
        pcMain.setNoDataText(getString(R.string.noTotalAssetData))
        pcMain.setNoDataTextColor(ContextCompat.getColor(this, R.color.textColorNormal))
        pcMain.setNoDataTextTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL))

        pcMain.isRotationEnabled = false
        // Slice values become shares of the total; with the PercentFormatter set in
        // setPieChartData, amounts 300, 100 and 600 are drawn as 30%, 10% and 60%.
        pcMain.setUsePercentValues(true)
        pcMain.isDrawHoleEnabled = true
        // Hole radius and the transparent ring (56) are percentages of the chart radius, giving a
        // thin ring just outside the hole around the center text.
        pcMain.holeRadius = 50f
        pcMain.transparentCircleRadius = 56f
        pcMain.setDrawCenterText(true)
        pcMain.centerText = getString(R.string.totalAsset)
        pcMain.setCenterTextSize(15f)
        pcMain.setCenterTextColor(ContextCompat.getColor(this, R.color.textColorNormal))
        pcMain.setDrawEntryLabels(true)
        pcMain.isHighlightPerTapEnabled = false
        pcMain.legend.isEnabled = false
        pcMain.description.isEnabled = false
        pcMain.setEntryLabelColor(ContextCompat.getColor(this, R.color.textColorDark))
        pcMain.setEntryLabelTextSize(11f)
        // Extra left, top, right and bottom padding leaves room for the labels and value lines
        // drawn outside the slices.
        pcMain.setExtraOffsets(36f, 24f, 36f, 24f)

        // The safe call means no refresh listener is attached if srlMain is absent from the
        // layout.
        srlMain?.setRefreshListener(object : SlideDataLayout.SimpleRefreshListener() {
            override fun refreshing(head: View, content: View) {
                refresh()
            }
        })

        tvPayBackCalandar.setOnClickListener {
            // Drops a tap that CommonUtil reports as following too quickly on the previous one.
            if (CommonUtil.isFastDoubleClick()) {
                return@setOnClickListener
            }

            // A null result opens the login flow, false stops here, and only true opens the
            // calendar. FLAG_ACTIVITY_CLEAR_TOP brings an existing instance of the target to the
            // front and removes activities above it instead of stacking a second copy.
            val checkStatus =
                AppApplication.getInstance().checkUserUndoneSteps(this, intArrayOf(1, 0, 0, 0, 0), true)
            if (checkStatus == null) {
                AppApplication.getInstance().openLoginFlow(this)
                return@setOnClickListener
            }

            if (!checkStatus) {
                return@setOnClickListener
            }

            val intent = Intent(this, PayBackCalendarActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            startActivity(intent)
        }

        llYesterdayProfit.setOnClickListener {
            if (CommonUtil.isFastDoubleClick()) {
                return@setOnClickListener
            }

            // Shows an explanation dialog for yesterday's profit with a single acknowledgement
            // button; no user check is needed because it opens no other screen.
            val dialog = AppApplication.getInstance().generateCiDialog(
                getString(R.string.yesterdayProfitExplain),
                getString(R.string.yesterdayProfitExplainTip),
                getString(R.string.iKnow)
            )

            dialog.show(supportFragmentManager)
        }

        llHoldAmount.setOnClickListener {
            if (CommonUtil.isFastDoubleClick()) {
                return@setOnClickListener
            }

            // Same gate as the calendar button: null goes to login, false does nothing, true opens
            // the held-products screen.
            val checkStatus =
                AppApplication.getInstance().checkUserUndoneSteps(this, intArrayOf(1, 0, 0, 0, 0), true)
            if (checkStatus == null) {
                AppApplication.getInstance().openLoginFlow(this)
                return@setOnClickListener
            }

            if (!checkStatus) {
                return@setOnClickListener
            }

            val intent = Intent(this, HoldOnlineProductActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            startActivity(intent)
        }

        btnMoneyRecord.setOnClickListener {
            if (CommonUtil.isFastDoubleClick()) {
                return@setOnClickListener
            }

            // Same gate again before opening the money record screen.
            val checkStatus =
                AppApplication.getInstance().checkUserUndoneSteps(this, intArrayOf(1, 0, 0, 0, 0), true)
            if (checkStatus == null) {
                AppApplication.getInstance().openLoginFlow(this)
                return@setOnClickListener
            }

            if (!checkStatus) {
                return@setOnClickListener
            }

            val intent = Intent(this, MoneyRecordActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            startActivity(intent)
        }
    }

    private fun initData() {
        // Same step array as the buttons but with false as the last argument; both null and false
        // close the screen, so only true reaches the data below.
        val checkStatus = AppApplication.getInstance().checkUserUndoneSteps(this, intArrayOf(1, 0, 0, 0, 0), false)
        if (checkStatus == null) {
            finish()
            return
        }

        if (!checkStatus) {
            finish()
            return
        }

        val userInfo = AppApplication.getInstance().userInfo
        // Every amount below falls back to "0" when userHsInfo, assetInfo or the field itself is
        // null, so a missing record shows formatted zeros and an empty chart.
        val assetInfo = userInfo!!.userHsInfo?.assetInfo

        // The five balance amounts are wrapped in moneyFormatStr, while expected income and the
        // two profit fields at 189 to 191 show the bare formatted number.
        tvHoldAmount.text = String.format(getString(R.string.moneyFormatStr), NumberUtil.format(assetInfo?.productValue ?: "0"))
        tvCanUseAmount.text = String.format(getString(R.string.moneyFormatStr), NumberUtil.format(assetInfo?.availableAmount ?: "0"))
        tvFreezeAmount.text = String.format(getString(R.string.moneyFormatStr), NumberUtil.format(assetInfo?.moneyFreeze ?: "0"))
        tvCanGetAmount.text = String.format(getString(R.string.moneyFormatStr), NumberUtil.format(assetInfo?.canGetBalance ?: "0"))
        tvTotalAmount.text = String.format(getString(R.string.moneyFormatStr), NumberUtil.format(assetInfo?.totalAssets ?: "0"))
        tvExpectIncome.text = NumberUtil.format(assetInfo?.expectHoldIncome ?: "0")
        tvTotalProfit.text = NumberUtil.format(assetInfo?.totalProfit ?: "0")
        tvYesterdayProfit.text = NumberUtil.format(assetInfo?.yesterdayHoldProfit ?: "0")

        //设置饼图数据
        val productValue = BigDecimal(assetInfo?.productValue ?: "0").toFloat()
        // BigDecimal parses the decimal string before narrowing to the Float the chart entries
        // take.
        val moneyFreeze = BigDecimal(assetInfo?.moneyFreeze ?: "0").toFloat()
        val availableAmount = BigDecimal(assetInfo?.availableAmount ?: "0").toFloat()
        // Argument order must match the parameters: held value, frozen, available.
        setPieChartData(productValue, moneyFreeze, availableAmount)
    }

    /**
     * Builds three parallel lists in which each positive amount adds one value, one title and one
     * color. Slices run available, frozen, held. For available 0, frozen 50 and held 150, two
     * slices result: frozen 25% in pieColors[1] and held 75% in pieColors[2].
     */
    private fun setPieChartData(productValue: Float, moneyFreeze: Float, availableAmount: Float) {
        val xVals = ArrayList<Float>()
        val xTitles = ArrayList<String>()
        val xColors = ArrayList<Int>()

        if (availableAmount > 0) {
            xVals.add(availableAmount)
            xTitles.add(getString(R.string.canUseAmount))
            xColors.add(pieColors[0])
        }

        if (moneyFreeze > 0) {
            xVals.add(moneyFreeze)
            xTitles.add(getString(R.string.freezeAmount))
            xColors.add(pieColors[1])
        }

        if (productValue > 0) {
            xVals.add(productValue)
            xTitles.add(getString(R.string.holdAmount))
            xColors.add(pieColors[2])
        }

        val yVals = ArrayList<PieEntry>()

        // The three lists always have the same length because each branch above adds to all of
        // them.
        for (i in xVals.indices) {
            yVals.add(PieEntry(xVals[i], xTitles[i]))
        }

        // With no positive amounts the old data is cleared, so a refresh that drops everything to
        // zero shows the no-data text instead of a stale chart.
        if (yVals.size > 0) {
            // The label string is not visible because the legend is disabled in initViews.
            val dataSet = PieDataSet(yVals, "Asset Pie Data Set")

            dataSet.colors = xColors
            dataSet.valueTextSize = 15f
            dataSet.valueTextColor = ContextCompat.getColor(this, R.color.textColorDark)

            dataSet.setDrawIcons(false)
            dataSet.setDrawValues(true)

            // Labels and values sit outside the slices, joined by a two-part line that starts at
            // 80% of the slice radius.
            dataSet.xValuePosition = PieDataSet.ValuePosition.OUTSIDE_SLICE
            dataSet.yValuePosition = PieDataSet.ValuePosition.OUTSIDE_SLICE
            dataSet.valueLinePart1OffsetPercentage = 80f
            dataSet.valueLinePart1Length = 0.55f
            dataSet.valueLinePart2Length = 0.2f
            dataSet.valueLineColor = ContextCompat.getColor(this, R.color.textColorNormal)

            dataSet.selectionShift = 6f
            dataSet.sliceSpace = 3f

            val pieData = PieData(dataSet)
            // The formatter takes the chart so percentages follow setUsePercentValues.
            pieData.setValueFormatter(PercentFormatter(pcMain))
            pcMain.data = pieData

            // The 1200 ms bounce animation replays on every data assignment, including each
            // refresh.
            pcMain.animateY(1200, Easing.EaseOutBounce)
            pcMain.invalidate()
        } else {
            pcMain.clear()
        }
    }
    //endregion

    //region 获取数据
    private fun refresh() {
        // Refresh only delegates to getData.
        getData()
    }

    private fun getData() {
        val userInfo = AppApplication.getInstance().userInfo
        // Without a user there is no account to query, so the screen shows a toast and closes.
        if (userInfo == null) {
            R.string.pleaseLoginFirst.toast(this)
            finish()
            return
        }

        val requestJson =
            "{'account' : '${userInfo.account}', 'memberAccount' : '${userInfo.hsMemberAccount}'}"

        // On success the first element of the reply is the asset object: it goes to
        // updateAssetInfo, then drives the chart and texts, with the three income and profit
        // fields read from its nested moreUserAssetData object. endRefresh gets true on success
        // and false on a server or network error, so the refresh indicator stops in every outcome.
        WebRequest.post(requestJson, "uc/getUserAssetData", onSuccess = { r ->
            val body = r.get(0).jsonObjectValue()

            //更新资产信息
            AppApplication.getInstance().updateAssetInfo(body)

            setPieChartData(
                body.floatValue("productValue"),
                body.floatValue("moneyFreeze"),
                body.floatValue("availableAmount")
            )

            val moreData = body.jsonObjectValue("moreUserAssetData")
            tvExpectIncome.text = NumberUtil.format(moreData.stringValue("expectHoldIncome"))
            tvTotalProfit.text = NumberUtil.format(moreData.stringValue("totalProfit"))
            tvYesterdayProfit.text = NumberUtil.format(moreData.stringValue("yesterdayHoldProfit"))
            tvHoldAmount.text = String.format(getString(R.string.moneyFormatStr), NumberUtil.format(body.stringValue("productValue")))
            tvCanUseAmount.text = String.format(getString(R.string.moneyFormatStr), NumberUtil.format(body.stringValue("availableAmount")))
            tvFreezeAmount.text = String.format(getString(R.string.moneyFormatStr), NumberUtil.format(body.stringValue("moneyFreeze")))
            tvCanGetAmount.text = String.format(getString(R.string.moneyFormatStr), NumberUtil.format(body.stringValue("canGetBalance")))
            tvTotalAmount.text = String.format(getString(R.string.moneyFormatStr), NumberUtil.format(body.stringValue("totalAssets")))

            srlMain?.endRefresh(true)
        }, onError = { _, _ ->
            srlMain?.endRefresh(false)
        }, onNetError = {
            srlMain?.endRefresh(false)
        })
    }
    //endregion
}
