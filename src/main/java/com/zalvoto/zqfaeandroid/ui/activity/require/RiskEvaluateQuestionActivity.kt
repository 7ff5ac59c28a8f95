/*
 * Runs a paged risk-tolerance questionnaire: questions and three promise flags arrive as intent
 * extras, one question is drawn at a time into the rgRisk group, and answers are posted to the
 * server, which returns a score. Each question stores its picked answer index; the activity only
 * tracks which question is shown. Tapping an answer records it and, after a delay, moves to the
 * next question unless the user has navigated in between. On the last question it reveals the
 * submit button and asks for confirmation. After the score comes back, it is turned into a
 * risk-type label, saved on AppApplication, and the result screen is opened.
 */
package com.zalvoto.zqfaeandroid.ui.activity.require

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout

import androidx.appcompat.widget.AppCompatRadioButton
import androidx.core.content.ContextCompat

import com.google.gson.JsonArray
import com.zalvoto.zqfaeandroid.R
import com.zalvoto.zqfaeandroid.application.AppApplication
import com.zalvoto.zqfaeandroid.component.dialog.CenterInfoDialog
import com.zalvoto.zqfaeandroid.http.WebRequest
import com.zalvoto.zqfaeandroid.model.RiskAssessmentInfo
import com.zalvoto.zqfaeandroid.model.RiskEvaluateQuestionInfo
import com.zalvoto.zqfaeandroid.model.UserInfo
import com.zalvoto.zqfaeandroid.ui.base.BaseActivity
import com.zalvoto.zqfaeandroid.util.CommonUtil
import com.zalvoto.zqfaeandroid.util.extension.intValue
import com.zalvoto.zqfaeandroid.util.extension.jsonArrayValue
import com.zalvoto.zqfaeandroid.util.extension.jsonObjectValue
import com.zalvoto.zqfaeandroid.util.extension.stringValue
import com.zalvoto.zqfaeandroid.util.extension.toast
import com.zalvoto.zqfaeandroid.util.extension.toJsonArray
import kotlinx.android.synthetic.main.risk_evaluate_question_activity.*

class RiskEvaluateQuestionActivity : BaseActivity() {

    // Index into questions of the question on screen; setCurrentQuestion reads it, so it must stay
    // within 0 until questions.size.
    private var currentQuestionIndex: Int = 0

    // Parsed in initData; each entry also holds the user's chosen answer index, with -1 meaning
    // unanswered.
    private var questions: ArrayList<RiskEvaluateQuestionInfo> = arrayListOf()

    // Three 0/1 flags from the previous step; slots 0, 1 and 2 decide whether answers 147, 159 and
    // 163 can be picked on questions 36, 39 and 40.
    private var promiseMultiChoose: IntArray = intArrayOf(0,0,0)

    // Bumped on every answer tap and question change; a delayed advance runs only if it still
    // matches.
    private var answerAdvanceToken: Int = 0

    // initData must run after initViews, because it may call setCurrentQuestion, which uses the
    // views and listeners set up there.
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.risk_evaluate_question_activity)

        initTitle()
        initViews()
        initData()
    }

    // Back never closes the screen directly; leaving always goes through the quit dialog.
    override fun onBackPressed() {
        confirmQuit()
    }

    private fun initTitle() {
        tvTitle.text = getString(R.string.financialKnowledgeAndRiskEvaluate)

        tvRight.text = getString(R.string.submit)
        // Submit stays hidden until gotoNextQuestion passes the last question.
        tvRight.visibility = View.INVISIBLE
    }

    private fun initViews() {
        itvLeft.setOnClickListener { confirmQuit() }
        tvRight.setOnClickListener { submitDialog() }

        pbMain.progress = 0

        tvBackwardQuestion.setOnClickListener {
            // Back also runs setCurrentQuestion, which bumps answerAdvanceToken, so a pending
            // auto-advance from a recent answer tap is dropped.
            if (CommonUtil.isFastDoubleClick()) return@setOnClickListener

            if (currentQuestionIndex > 0) {
                currentQuestionIndex--
                setCurrentQuestion()
            }
        }

        tvForwardQuestion.setOnClickListener {
            if (CommonUtil.isFastDoubleClick()) return@setOnClickListener

            gotoNextQuestion()
        }
    }

    private fun initData() {
        try {
            // getIntArrayExtra returns null when the extra is absent, and the cast then throws;
            // the catch below reports bad arguments and closes the screen.
            promiseMultiChoose = intent.getIntArrayExtra("promiseMultiChoose") as IntArray
            val questionsJson: JsonArray = intent.getStringExtra("questions").toJsonArray()

            // 问题和答案
            questions = arrayListOf()
            questionsJson.map { questionJson ->
                val questionJsonObject = questionJson.jsonObjectValue()
                val answers: ArrayList<String> = arrayListOf()
                val answersId: ArrayList<Int> = arrayListOf()
                val answersWe: ArrayList<String> = arrayListOf()
                val answersPt: ArrayList<Int> = arrayListOf()
                // The four answer lists are filled in step, so the same index picks an answer's
                // text, id, weight and point.
                questionJsonObject.jsonArrayValue("assessmentA").map { answerJson ->
                    val answerJsonObject = answerJson.jsonObjectValue()
                    answers.add(answerJsonObject.stringValue("answer"))
                    answersId.add(answerJsonObject.intValue("aid"))
                    answersWe.add(answerJsonObject.stringValue("weight"))
                    answersPt.add(answerJsonObject.intValue("point"))
                }
                questions.add(
                    RiskEvaluateQuestionInfo(
                        questionJsonObject.intValue("qid"),
                        questionJsonObject.stringValue("question"),
                        answers,
                        answersId,
                        answersWe,
                        answersPt,
                        // 当前还未选择答案，所以为-1，选中第一个答案为0
                        choosedAnswerIndex = -1
                    )
                )
            }
        }
        catch (e: Exception) {
            R.string.pageInitArgumentsError.toast(this)
            finish()
            return
        }

        // Both extras must be usable: at least one question, and at least one promise flag equal
        // to 1. Otherwise the page closes with a previous-step error.
        if (questions.size > 0 && promiseMultiChoose.any { it -> it == 1 }) {
            if (currentQuestionIndex < 0) currentQuestionIndex = 0
            if (currentQuestionIndex >= questions.size) currentQuestionIndex = questions.size - 1
            // The bar's max is the question count, and progress is set to the 1-based question
            // number, so question 3 of 10 fills 3/10.
            pbMain.max = questions.size
            setCurrentQuestion()
        }
        else {
            R.string.preStepArgumentsError.toast(this)
            finish()
            return
        }
    }

    private fun confirmQuit() {
        // The positive button keeps the user on the page and does nothing. The negative "quit"
        // button closes the activity after a short CommonUtil.delay.
        AppApplication.instance.generateCiDialog(
            getString(R.string.riskEvaluateNotDoneYet),
            null,
            getString(R.string.goOnRiskEvaluate),
            getString(R.string.quit),
            false,
            object: CenterInfoDialog.SimpleKeyListener() {
                override fun onCancelButton() {
                    super.onCancelButton()

                    CommonUtil.delay(0.16f) {
                        finish()
                    }
                }

                override fun onConfirmButton() {}
            }
        ).show(supportFragmentManager)
    }

    private fun submitDialog() {
        // Only the confirm button is overridden; confirming sends the answers after a short delay.
        AppApplication.instance.generateCiDialog(
            "确认提交风险测评结果？",
            getString(R.string.youHaveToPromise),
            getString(R.string.submit),
            getString(R.string.cancel),
            false,
            object: CenterInfoDialog.SimpleKeyListener() {
                override fun onConfirmButton() {
                    CommonUtil.delay(0.16f) {
                        submitRiskResult()
                    }
                }
            }
        ).show(supportFragmentManager)
    }

    @SuppressLint("InflateParams", "SetTextI18n")
    private fun setCurrentQuestion() {
        val currentQuestion = questions[currentQuestionIndex]
        // Invalidates any delayed advance scheduled from the previous question, so it cannot skip
        // the freshly drawn one.
        answerAdvanceToken++

        // 更新进度
        tvCurrentProgress.text = String.format(getString(R.string.riskEvaluateCurProgressFormatStr), currentQuestionIndex + 1, questions.size)
        pbMain.progress = currentQuestionIndex + 1

        // 问题题目
        tvQuestion.text = currentQuestion.question

        // 答案
        val selectedLp: LinearLayout.LayoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        selectedLp.topMargin = resources.getDimensionPixelOffset(R.dimen.edgeSmall)
        val dividorLp: LinearLayout.LayoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        dividorLp.topMargin = resources.getDimensionPixelOffset(R.dimen.edgeSmall)
        dividorLp.marginStart = resources.getDimensionPixelOffset(R.dimen.edgeTiny)
        dividorLp.marginEnd = resources.getDimensionPixelOffset(R.dimen.edgeTiny)

        // With no logged-in user the age counts as 0, which falls in the under-18 case for
        // question 33 and disables every answer.
        val userAge: Int = AppApplication.instance.userInfo?.getUserAge() ?: 0

        val textColorLighter: Int = ContextCompat.getColor(this, R.color.textColorLighter)
        val textColorNormal: Int = ContextCompat.getColor(this, R.color.textColorNormal)
        // The group is rebuilt from scratch for every question, each answer followed by a divider
        // view.
        rgRisk.removeAllViews()
        for ((idx, answer) in currentQuestion.answers.withIndex()) {
            val selected: AppCompatRadioButton = LayoutInflater
                .from(this)
                .inflate(R.layout.risk_evaluate_answer_item, null, false) as AppCompatRadioButton
            selected.layoutParams = selectedLp
            selected.id = (currentQuestionIndex.toString() + idx.toString()).toIntOrNull() ?: -1
            selected.text = answer
            // This is only a default; every branch below sets the final enabled state again.
            setAnswerItemEnable(selected, false, textColorLighter, textColorNormal)

            // Restores an earlier choice when the user returns to a question; -1 matches no index,
            // so nothing is checked.
            selected.isChecked = idx == currentQuestion.choosedAnswerIndex

            // For question 33 only the answer matching the user's age band is enabled. For
            // example, age 25 enables just id 135, and age 70 enables just id 138. A negative age
            // also falls to the final else branch.
            if (currentQuestion.questionId == 33) {  // 风险测评问题33
                if (userAge >= 0 && userAge < 18) {
                    setAnswerItemEnable(selected, false, textColorLighter, textColorNormal)
                }
                else if (18 <= userAge && userAge <= 30) {
                    setAnswerItemEnable(selected, currentQuestion.answersId[idx] == 135, textColorLighter, textColorNormal)
                }
                else if (31 <= userAge && userAge <= 50) {
                    setAnswerItemEnable(selected, currentQuestion.answersId[idx] == 136, textColorLighter, textColorNormal)
                }
                else if (51 <= userAge && userAge <= 65) {
                    setAnswerItemEnable(selected, currentQuestion.answersId[idx] == 137, textColorLighter, textColorNormal)
                }
                else {
                    setAnswerItemEnable(selected, currentQuestion.answersId[idx] == 138, textColorLighter, textColorNormal)
                }
            }
            else if (currentQuestion.questionId == 36 || currentQuestion.questionId == 39 || currentQuestion.questionId == 40) {  // 风险测评问题36、39、40
                val answerId: Int? = currentQuestion.answersId[idx]
                // An answer is disabled when its matching promise flag is 1. For example, with
                // promiseMultiChoose [1,0,0], answer 147 is greyed out and 159 and 163 stay
                // selectable.
                if (answerId != null && answerId == 147) {  // 答案ID为147
                    setAnswerItemEnable(selected, promiseMultiChoose[0] != 1, textColorLighter, textColorNormal)
                }
                else if (answerId != null && answerId == 159) {  // 答案ID为159
                    setAnswerItemEnable(selected, promiseMultiChoose[1] != 1, textColorLighter, textColorNormal)
                }
                else if (answerId != null && answerId == 163) {  // 答案ID为163
                    setAnswerItemEnable(selected, promiseMultiChoose[2] != 1, textColorLighter, textColorNormal)
                }
                else {
                    setAnswerItemEnable(selected, true, textColorLighter, textColorNormal)
                }
            }
            else {
                setAnswerItemEnable(selected, true, textColorLighter, textColorNormal)
            }

            // The listener captures the loop index, so the handler gets this answer's position in
            // the list.
            selected.setOnClickListener { onAnswerItemClickHandler(idx) }

            rgRisk.addView(selected)

            // 添加分割线
            val dividor: View = LayoutInflater
                .from(this)
                .inflate(R.layout.risk_evaluate_answer_dividor, null, false)
            dividor.layoutParams = dividorLp

            rgRisk.addView(dividor)
        }

        // 是否显示“上一题”按钮
        tvBackwardQuestion.visibility = if (currentQuestionIndex > 0) View.VISIBLE else View.INVISIBLE
        // 是否显示“下一题”按钮
        val hasNext: Boolean = when {
            currentQuestionIndex >= questions.size - 1 -> false
            questions[currentQuestionIndex].choosedAnswerIndex >= 0 -> true
            else -> false
        }
        tvForwardQuestion.visibility = if (hasNext) View.VISIBLE else View.INVISIBLE
    }

    // Disabled items also switch to the lighter text colour, so the two always change together.
    private fun setAnswerItemEnable(item: AppCompatRadioButton, isEnable: Boolean, textColorLighter: Int, textColorNormal: Int) {
        item.isEnabled = isEnable
        item.setTextColor(if (isEnable) textColorNormal else textColorLighter)
    }

    fun onAnswerItemClickHandler(itemIndex: Int) {
        // 只有答案选择变化时才更新选择答案
        val currentQuestion = questions[currentQuestionIndex]
        if (currentQuestion.choosedAnswerIndex != itemIndex) {
            currentQuestion.choosedAnswerIndex = itemIndex
        }

        // Pre-increment gives this tap its own token. A second tap, or any redraw, within the
        // delay bumps the counter, and the earlier callback then finds a mismatch and does
        // nothing.
        val token = ++answerAdvanceToken
        CommonUtil.delay(0.46f) {
            if (token == answerAdvanceToken) gotoNextQuestion()
        }
    }

    // Shared by the forward button and the auto-advance. On the last question it reveals the
    // title-bar submit button, so the dialog can be reopened after being cancelled.
    private fun gotoNextQuestion() {
        if (currentQuestionIndex < questions.size - 1) {
            currentQuestionIndex++
            setCurrentQuestion()
        }
        else {  // 如果已经是最后一题，还选答案时，则提交题目
            tvRight.visibility = View.VISIBLE
            submitDialog()
        }
    }

    fun submitRiskResult() {
        // answerId collects "qid:qid:aid" entries, for example "33:33:135". answerInfo collects
        // "position-weight-point" entries with a 1-based position. Both are comma separated.
        var answerId = ""
        var answerInfo = ""
        for (i in 0 until questions.size) {
            val itemIndex: Int = questions[i].choosedAnswerIndex

            // An unanswered question adds no entry, but the separator is still appended, which
            // leaves an empty slot such as "a,,c".
            if (itemIndex >= 0) {
                answerId += (questions[i].questionId.toString() + ":" + questions[i].questionId.toString() + ":" + questions[i].answersId[itemIndex].toString())
                answerInfo += ((i + 1).toString() + "-" + questions[i].answersWe[itemIndex] + "-" + questions[i].answersPt[itemIndex])
            }

            if (i != questions.size - 1) {  // 最后一个请求时，不需要末尾添加“,”
                answerId += ","
                answerInfo += ","
            }
        }

        // 4 7 8题全选A时，不提交测评结果
        if (AppApplication.instance.is478AllA(answerInfo)) {
            AppApplication.instance.generateCiDialog(
                getString(R.string.riskCanNotMatch478Rule),
                getString(R.string.riskCanNotMatch478RuleTip),
                getString(R.string.iKnow)
            ).show(supportFragmentManager)

            return
        }

        val userInfo: UserInfo? = AppApplication.instance.userInfo
        // The request needs the user's phone number, so without a logged-in user nothing is sent.
        if (userInfo == null) {
            R.string.pleaseLoginFirst.toast(this)
            return
        }

        val jsonstr: String = """
            {
                "answer" : "$answerId",
                "loginAccount" : "${userInfo.phone}",
                "channel" : "DoQuestionnaireRequest",
                "assessmentType" : "RISK_TOLERANCE"
            }
        """.trimIndent()
        WebRequest.hsGet(
            jsonstr,
            supportFragmentManager,
            tvQuestion,
            false,
            {},
            {},
            { shared ->
                // 处理结果
                val point: Int = shared.intValue("point")  // 风险测评分数

                // Bands are checked from the top, so each score lands in the first band it
                // reaches. For example, 65 gives Growth, 20 gives Steady and 19 gives Keep.
                val riskType: String = when {  // 风险偏好类型描述
                    point >= 80 -> getString(R.string.riskTypeAggressive)
                    point >= 60 -> getString(R.string.riskTypeGrowth)
                    point >= 40 -> getString(R.string.riskTypeBalance)
                    point >= 20 -> getString(R.string.riskTypeSteady)
                    else -> getString(R.string.riskTypeKeep)
                }

                val riskAssessmentInfo: RiskAssessmentInfo = RiskAssessmentInfo(point, riskType, answerInfo)

                // 更新风险测评信息
                AppApplication.instance.updateRiskAssessmentInfo(riskAssessmentInfo)

                // 显示结果
                val intent: Intent = Intent(this, RiskEvaluateResultActivity::class.java)
                // CLEAR_TOP reuses any instance of the result activity already in the task and
                // clears the activities above it.
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                startActivity(intent)
            },
            { _, _ -> },
            {},
            {}
        )
    }
}
