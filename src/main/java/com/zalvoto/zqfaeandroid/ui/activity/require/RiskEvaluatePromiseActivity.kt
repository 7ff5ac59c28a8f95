/*
 * Shows a consent screen that must be passed before a risk-tolerance questionnaire starts. A
 * button click checks three conditions in order: the mandatory box, then at least one of three
 * multiple-choice boxes, then the promise box. The first failing check shows an error snackbar
 * anchored to the button. When all three pass, the check boxes are locked and the questionnaire is
 * requested. On success, its question array and the choices go to RiskEvaluateQuestionActivity.
 * The boxes are unlocked again after success, error or network failure.
 */
package com.zalvoto.zqfaeandroid.ui.activity.require

import android.content.Intent
import android.os.Bundle
import android.widget.LinearLayout
import com.google.gson.JsonObject
import com.zalvoto.zqfaeandroid.R
import com.zalvoto.zqfaeandroid.http.WebRequest
import com.zalvoto.zqfaeandroid.ui.base.BaseActivity
import com.zalvoto.zqfaeandroid.util.CommonUtil
import com.zalvoto.zqfaeandroid.util.extension.jsonArrayValue
import de.mateware.snacky.Snacky
import kotlinx.android.synthetic.main.risk_evaluate_promise_activity.*

class RiskEvaluatePromiseActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.risk_evaluate_promise_activity)

        initTitle()
        initViews()
    }

    private fun initTitle() {
        tvTitle.text = getString(R.string.financialKnowledgeAndRiskEvaluate)

        itvLeft.setOnClickListener {
            finish()
        }
    }

    private fun initViews() {
        // Keep the banner's aspect ratio once its width is known
        ivRiskBanner.post {
            // Height is width divided by 2.1333, truncated; for example, a width of 1080 gives
            // 506.25, so the height is 506.
            ivRiskBanner.layoutParams = LinearLayout.LayoutParams(ivRiskBanner.width, (ivRiskBanner.width / 2.1333333333333333).toInt())
            ivRiskBanner.requestLayout()
        }

        lbRiskEvaluate.setOnClickListener {
            // Returns early when CommonUtil.isFastDoubleClick reports a rapid repeat tap, so one
            // tap starts at most one request.
            if (CommonUtil.isFastDoubleClick()) {
                return@setOnClickListener
            }

            if (!cbMustChoose.isChecked) {
                Snacky.builder()
                    .setView(lbRiskEvaluate)
                    .setText(R.string.youHaveToChoose)
                    .error()
                    .show()
                return@setOnClickListener
            } else {
                // The order is reversed against the view names: index 0 holds cbMultiChoose2 and
                // index 2 holds cbMultiChoose0. For example, checking only cbMultiChoose0 gives
                // [0, 0, 1], and the receiving activity gets exactly this order.
                val multiChoose = intArrayOf(if (cbMultiChoose2.isChecked) 1 else 0, if (cbMultiChoose1.isChecked) 1 else 0, if (cbMultiChoose0.isChecked) 1 else 0)

                // true when none of the multiple choices is checked
                var multiChooseCheckResult = true
                for (oneMultiChoose in multiChoose) {
                    if (oneMultiChoose == 1) {
                        multiChooseCheckResult = false
                        break
                    }
                }

                if (multiChooseCheckResult) {
                    Snacky.builder()
                        .setView(lbRiskEvaluate)
                        .setText(R.string.youHaveToChooseOne)
                        .error()
                        .show()
                    return@setOnClickListener
                } else {
                    if (!cbPromise.isChecked) {
                        Snacky.builder()
                            .setView(lbRiskEvaluate)
                            .setText(R.string.youHaveToPromise)
                            .error()
                            .show()
                        return@setOnClickListener
                    } else {
                        startRiskEvaluate(multiChoose)
                    }
                }
            }
        }
    }

    private fun startRiskEvaluate(multiChoose: IntArray) {
        // Locks the boxes while the request runs; multiChoose was already captured, so later taps
        // could not change what is sent anyway.
        setPageEditable(false)
        lbRiskEvaluate.startLoading {
            WebRequest.hsGet("{'assessmentType' : 'RISK_TOLERANCE', 'channel' : 'QueryQuestionnaireRequest'}", errMsgView = lbRiskEvaluate, onSuccess = fun(data: JsonObject) {
                lbRiskEvaluate.stopLoading(true) {
                    val intent = Intent(this, RiskEvaluateQuestionActivity::class.java)
                    intent.putExtra("promiseMultiChoose", multiChoose)
                    // The questions travel as a JSON string under the "questions" extra, taken
                    // from the response's "questionnaireBo" array.
                    intent.putExtra("questions", data.jsonArrayValue("questionnaireBo").toString())
                    startActivity(intent)

                    // Unlocking waits for CommonUtil.delay(0.36f), so the boxes stay disabled
                    // while the next activity opens.
                    CommonUtil.delay(0.36f) {
                        setPageEditable(true)
                    }
                }
            }, onError = fun(_: String, _: String) {
                // On a server error the page is unlocked at once so the user can retry; network
                // failures below are handled the same way.
                lbRiskEvaluate.stopLoading(false) {
                    setPageEditable(true)
                }
            }, onNetError = fun(_: Exception) {
                lbRiskEvaluate.stopLoading(false) {
                    setPageEditable(true)
                }
            })
        }
    }

    // Toggles all five check boxes together; the button itself is not disabled here.
    fun setPageEditable(canEdit: Boolean) {
        cbMustChoose.isEnabled = canEdit
        cbMultiChoose0.isEnabled = canEdit
        cbMultiChoose1.isEnabled = canEdit
        cbMultiChoose2.isEnabled = canEdit
        cbPromise.isEnabled = canEdit
    }
}
