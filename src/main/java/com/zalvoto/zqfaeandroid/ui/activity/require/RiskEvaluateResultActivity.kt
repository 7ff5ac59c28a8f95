/*
 * Shows the user's risk-evaluation result and offers the next step. onCreate inflates the layout,
 * wires the click handlers, then fills the content. initData either closes the screen when the
 * undone-steps check fails, shows a never-evaluated state, or renders the type, score, tip and an
 * image picked by score band. The button label that initData sets is read back by the button's
 * click handler, so that label decides the action.
 */
package com.zalvoto.zqfaeandroid.ui.activity.require

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.zalvoto.zqfaeandroid.R
import com.zalvoto.zqfaeandroid.application.AppApplication
import com.zalvoto.zqfaeandroid.component.view.Button
import com.zalvoto.zqfaeandroid.component.view.IconTextView
import com.zalvoto.zqfaeandroid.ui.base.BaseActivity
import com.zalvoto.zqfaeandroid.util.CommonUtil

class RiskEvaluateResultActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.risk_evaluate_result_activity)

        initTitle()
        initViews()
        initData()
    }

    private fun initTitle() {
        val tvTitle = findViewById(R.id.tvTitle) as TextView
        tvTitle.text = getString(R.string.riskEvaluate)

        val itvLeft = findViewById(R.id.itvLeft) as IconTextView
        itvLeft.setOnClickListener { finish() }
    }

    private fun initViews() {
        val btnOperate = findViewById(R.id.btnOperate) as Button
        // The action follows the label now shown. It is doRiskEvaluateRightNow when the score is
        // below boundaryValue or there is no evaluation; otherwise the finance page opens.
        btnOperate.setOnClickListener {
            // Taps inside CommonUtil's fast-click window are ignored, so the target screen is not
            // started twice.
            if (CommonUtil.isFastDoubleClick()) {
                return@setOnClickListener
            }
            if ((findViewById(R.id.btnOperate) as Button).getText().compareTo(getString(R.string.doRiskEvaluateRightNow)) == 0) {
                openRiskEvaluatePromiseActivity()
            } else {
                AppApplication.instance.openFinancePage(this)
            }

        }
        val tvRedoRiskEvaluation = findViewById(R.id.tvRedoRiskEvaluation) as TextView
        tvRedoRiskEvaluation.setOnClickListener {
            if (CommonUtil.isFastDoubleClick()) {
                return@setOnClickListener
            }
            openRiskEvaluatePromiseActivity()
        }
    }

    private fun initData() {
        // A null result and false are both treated as failure and close this activity before any
        // view is filled.
        val checkUserUndoneResult = AppApplication.instance.checkUserUndoneSteps(this, intArrayOf(1, 0, 0, 0, 0), false)

        if (checkUserUndoneResult == null) {
            finish()
            return
        }

        if (!checkUserUndoneResult) {
            finish()
            return
        }

        // The !! throws if userInfo is null. A null userHsInfo falls through to the
        // never-evaluated state.
        val userHsInfo = AppApplication.instance.userInfo!!.userHsInfo

        val riskAssessmentInfo = userHsInfo?.riskAssessmentInfo
        if (riskAssessmentInfo == null) {
            changeViewsForUserNeverDoRiskEvaluate()
            return
        }

        if (riskAssessmentInfo.neverDoRiskEvaluateBefore()) {
            changeViewsForUserNeverDoRiskEvaluate()
            return
        }

        var userPoint = riskAssessmentInfo.point
        val riskTypeString = riskAssessmentInfo.riskType
        var displayRiskType = riskTypeString
        val boundaryValue = riskAssessmentInfo.boundaryValue
        // When both checks hold, the displayed score is forced just under boundaryValue and the
        // type text is replaced. For example, a boundary of 40 gives a point of 39, which picks
        // risk_steady and the evaluate-now button.
        if (riskAssessmentInfo.canBuyProducts() && AppApplication.instance.is478AllA(riskAssessmentInfo.assessAnswer)) {
            userPoint = boundaryValue - 1
            displayRiskType = getString(R.string.riskTypeSteady)
        }

        val tvRiskTypeInfo = findViewById(R.id.tvRiskTypeInfo) as TextView
        tvRiskTypeInfo.text = getString(R.string.yourRiskResultIs)

        val tvRiskType = findViewById(R.id.tvRiskType) as TextView
        tvRiskType.text = String.format(getString(R.string.yourRiskEvaluationType), displayRiskType, userPoint)

        val tvRiskTypeTip = findViewById(R.id.tvRiskTypeTip) as TextView
        // The tip follows canBuyProducts from the stored result, not the possibly adjusted
        // userPoint.
        tvRiskTypeTip.text = getString(if (riskAssessmentInfo.canBuyProducts()) R.string.chooseTheProperProducts else R.string.riskDidNotPassTip)

        val ivRiskType = findViewById(R.id.ivRiskType) as ImageView
        // Bands are checked from the top down. A score of 55 fails 80 and 60 and lands on
        // risk_balance, and anything under 20 uses risk_keep.
        ivRiskType.setImageResource(when {
            userPoint >= 80 -> R.mipmap.risk_aggressive
            userPoint >= 60 -> R.mipmap.risk_growth
            userPoint >= 40 -> R.mipmap.risk_balance
            userPoint >= 20 -> R.mipmap.risk_steady
            else -> R.mipmap.risk_keep
        })

        // Below the boundary, the redo link is hidden (INVISIBLE keeps its layout space) and the
        // button invites a fresh evaluation. At or above it, the redo link appears and the button
        // leads to investing.
        if (userPoint < boundaryValue) {
            val tvRedoRiskEvaluation = findViewById(R.id.tvRedoRiskEvaluation) as TextView
            tvRedoRiskEvaluation.visibility = View.INVISIBLE

            val btnOperate = findViewById(R.id.btnOperate) as Button
            btnOperate.visibility = View.VISIBLE
            btnOperate.setText(getString(R.string.doRiskEvaluateRightNow))
        } else {
            val tvRedoRiskEvaluation = findViewById(R.id.tvRedoRiskEvaluation) as TextView
            tvRedoRiskEvaluation.visibility = View.VISIBLE

            val btnOperate = findViewById(R.id.btnOperate) as Button
            btnOperate.visibility = View.VISIBLE
            btnOperate.setText(getString(R.string.doInvestmentRightNow))
        }

    }

    /**
     * Sets every result view to its not-evaluated text and image, and gives the button the
     * evaluate-now label, which the click handler maps to the promise screen.
     */
    private fun changeViewsForUserNeverDoRiskEvaluate() {
        val tvRiskTypeInfo = findViewById(R.id.tvRiskTypeInfo) as TextView
        tvRiskTypeInfo.text = getString(R.string.neverDoRiskEvaluateBefore)

        val tvRiskType = findViewById(R.id.tvRiskType) as TextView
        tvRiskType.text = getString(R.string.undoneRiskEvaluate)

        val tvRiskTypeTip = findViewById(R.id.tvRiskTypeTip) as TextView
        tvRiskTypeTip.text = getString(R.string.neverDoRiskEvaluateBeforeTip)

        val ivRiskType = findViewById(R.id.ivRiskType) as ImageView
        ivRiskType.setImageResource(R.mipmap.risk_none)

        val btnOperate = findViewById(R.id.btnOperate) as Button
        btnOperate.visibility = View.VISIBLE
        btnOperate.setText(getString(R.string.doRiskEvaluateRightNow))

        val tvRedoRiskEvaluation = findViewById(R.id.tvRedoRiskEvaluation) as TextView
        tvRedoRiskEvaluation.visibility = View.INVISIBLE
    }

    private fun openRiskEvaluatePromiseActivity() {
        // This screen is not finished, so pressing back returns here, but the data is not
        // refreshed because initData runs only in onCreate.
        startActivity(Intent(this, RiskEvaluatePromiseActivity::class.java))
    }
}
