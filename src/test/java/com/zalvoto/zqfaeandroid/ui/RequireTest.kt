/*
 * Robolectric tests for the requirement flows reached from the account page and the mine tab. They
 * cover risk evaluation, qualifying as an investor by filling money, by assets or by uploading
 * files, and signing a contract with a texted auth code. Each test drives the pages with taps and
 * checkbox sets, and waits with until for a page or dialog to reach a text. It ends by checking
 * the stub server's state for the user. The signing test types a deliberately wrong code first,
 * and it counts the server's codes so that it only ever types one that was freshly sent.
 */
package com.zalvoto.zqfaeandroid.ui

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import com.zalvoto.zqfaeandroid.AppServer
import com.zalvoto.zqfaeandroid.R
import com.zalvoto.zqfaeandroid.component.view.edittext.MaterialCodeInputView
import com.zalvoto.zqfaeandroid.ui.activity.account.AccountInfoActivity
import com.zalvoto.zqfaeandroid.ui.activity.honor.OfflineContractDetailActivity
import com.zalvoto.zqfaeandroid.ui.activity.mine.MyHonorProductActivity
import com.zalvoto.zqfaeandroid.ui.activity.money.FillMoneyActivity
import com.zalvoto.zqfaeandroid.ui.activity.require.QualifyUserResultActivity
import com.zalvoto.zqfaeandroid.ui.activity.require.QualifyUserWaysActivity
import com.zalvoto.zqfaeandroid.ui.activity.require.RiskEvaluatePromiseActivity
import com.zalvoto.zqfaeandroid.ui.activity.require.RiskEvaluateQuestionActivity
import com.zalvoto.zqfaeandroid.ui.activity.require.RiskEvaluateResultActivity
import com.zalvoto.zqfaeandroid.ui.activity.require.UploadQualifyFilesActivity
import com.zalvoto.zqfaeandroid.ui.activity.web.AxConfirmLetterActivity
import com.zalvoto.zqfaeandroid.ui.activity.web.AxContractActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.io.FileOutputStream
import java.math.BigDecimal
import java.time.LocalDate

@RunWith(RobolectricTestRunner::class)
class RequireTest {
    @get:Rule
    val app = AppServer()

    /**
     * Reads the text as a String, so equality checks compare content rather than CharSequence
     * objects.
     */
    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Sets each box's checked state directly instead of clicking it.
     */
    private fun Activity.check(vararg ids: Int) = ids.forEach { findViewById<CheckBox>(it).isChecked = true }

    /**
     * Taps the confirm button of the dialog that is currently shown.
     */
    private fun confirmDialog() = dialogView(R.id.tvConfirm).tap()

    @Test
    fun riskEvaluationGoesFromThePromiseThroughTheQuestionsToTheResult() {
        openAccountInfo("13800000001", "Abc12345").tap(R.id.llRiskEvaluate)
        val promise = next<RiskEvaluatePromiseActivity>()
        promise.tap(R.id.lbRiskEvaluate)   // nothing promised yet
        until { "请先勾选必选项" in promise.texts() }
        // The refused tap started no activity.
        assertNull(shadowOf(application).peekNextStartedActivity())
        // Checks the required box, the first multiple-choice option and the promise.
        promise.check(R.id.cbMustChoose, R.id.cbMultiChoose0, R.id.cbPromise)
        promise.snap("require-risk-promise")
        promise.tap(R.id.lbRiskEvaluate)

        val questions = next<RiskEvaluateQuestionActivity>()
        val answers = questions.findViewById<ViewGroup>(R.id.rgRisk)
        fun answer(index: Int) = answers.getChildAt(index * 2)   // answers alternate with dividers
        // The evaluation opens at the first of ten questions.
        assertEquals("1/10", questions.text(R.id.tvCurrentProgress))
        questions.snap("require-risk-question")
        // Nothing has been answered ahead yet, so the forward control is hidden.
        assertEquals(View.INVISIBLE, questions.findViewById<View>(R.id.tvForwardQuestion).visibility)
        answer(2).tap()
        answer(2).performClick()   // a double tap advances one question
        until { questions.text(R.id.tvCurrentProgress) == "2/10" }
        // Waits 600 ms past the step, so a late second advance would show; the progress must still
        // read 2/10.
        idle(600)
        assertEquals("2/10", questions.text(R.id.tvCurrentProgress))
        // Going back to the first question makes forward visible, and forward returns to the
        // second.
        questions.tap(R.id.tvBackwardQuestion)
        assertEquals(View.VISIBLE, questions.findViewById<View>(R.id.tvForwardQuestion).visibility)
        questions.tap(R.id.tvForwardQuestion)
        // Answers questions 2 to 10, waiting each time for the number before answering.
        for (n in 2..10) {
            until { questions.text(R.id.tvCurrentProgress) == "$n/10" }
            when (n) {
                3 -> assertFalse(answer(0).isEnabled)    // the age question takes the user's age (36) only
                10 -> assertFalse(answer(0).isEnabled)   // ruled out by the promise
            }
            // Question 3 takes index 1 because its first answer is disabled; every other question
            // takes index 2, and these choices produce the 67 points checked below.
            answer(if (n == 3) 1 else 2).tap()
        }
        // After the last answer, a dialog asks to confirm submitting.
        idle(600)
        confirmDialog()

        val result = next<RiskEvaluateResultActivity>()
        assertEquals("成长型（67分）", result.text(R.id.tvRiskType))
        result.snap("require-risk-result")
        val user = app.server.state().user("13800000001")
        assertEquals(67, user.riskPoint)
        assertEquals("成长型", user.riskType)
    }

    @Test
    fun qualifyingByFillingMoneyAndThenByTheAssets() {
        val account = openAccountInfo("13800000005", "Qaz12345")
        account.tap(R.id.llQualifyUser)
        val result = next<QualifyUserResultActivity>()
        // The tip starting with 已有 marks the result page as loaded.
        until { result.text(R.id.tvQualifyTip).startsWith("已有") }
        // The tip is passed as the failure message, so a mismatch shows what the page said.
        assertTrue(result.text(R.id.tvQualifyTip), result.text(R.id.tvQualifyTip).contains("493,000"))
        result.snap("require-qualify-result")
        result.tap(R.id.lbQualify)
        val ways = next<QualifyUserWaysActivity>()
        assertTrue(ways.text(R.id.tvFillMoneyTip).contains("493,000"))
        ways.snap("require-qualify-ways")
        ways.tap(R.id.llFillMoney)
        // nextStartedActivity takes each started intent off the queue until the fill-money page is
        // found.
        until { shadowOf(application).nextStartedActivity?.component?.className == FillMoneyActivity::class.java.name }
        idle(700)
        assertTrue(ways.isFinishing && result.isFinishing)   // the qualify flow closes

        app.server.state().user("13800000005").balance = BigDecimal("500000")   // the money came in
        account.tap(R.id.llQualifyUser)
        val again = next<QualifyUserResultActivity>()
        // With 500,000, the tip reports the assets as reaching 50万, and tapping qualifies the
        // user.
        until { again.text(R.id.tvQualifyTip) == "您的资产已达50万" }
        again.tap(R.id.lbQualify)
        until { again.text(R.id.tvQualifyTip).startsWith("恭喜您于") }
        assertEquals(View.VISIBLE, again.findViewById<View>(R.id.llHead).visibility)
        // After qualifying by assets, the server holds 2 for the user.
        assertEquals(2, app.server.state().user("13800000005").isQualified)
        again.snap("require-qualified")
    }

    @Test
    fun qualifyingByUploadingFilesWaitsForTheirCheck() {
        // Storage and camera permissions are granted so the photo dialog can proceed without
        // prompts.
        shadowOf(application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA)
        openAccountInfo("13800000005", "Qaz12345").tap(R.id.llQualifyUser)
        val result = next<QualifyUserResultActivity>()
        until { result.text(R.id.tvQualifyTip).startsWith("已有") }
        result.tap(R.id.lbQualify)
        next<QualifyUserWaysActivity>().tap(R.id.llUploadFile)
        val upload = next<UploadQualifyFilesActivity>()

        upload.tap(R.id.llSubmit)   // no kind of file chosen
        until { "请选择文件类型" in upload.texts() }
        upload.tap(R.id.clAdd)
        // Chooses the album option of the dialog that opens.
        dialogView(R.id.tvPhotoAlbum).tap()
        var pick: Intent? = null
        // The intent started for a result is assigned inside until, so the loop stops once one
        // exists.
        until { pick = shadowOf(upload).nextStartedActivityForResult?.intent; pick != null }
        assertEquals(Intent.ACTION_PICK, pick!!.action)
        // Answers the pick with the file built by picture(), as if it had been chosen from the
        // album.
        shadowOf(upload).receiveResult(pick, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture())))
        // cbType0 is the first file type, which the server records as "0".
        upload.check(R.id.cbType0, R.id.cbPromise)
        upload.findViewById<View>(R.id.rvGrid).requestRectangleOnScreen(android.graphics.Rect(0, 0, 1, 200), true)   // the added picture in sight
        upload.snap("require-upload-files")
        upload.tap(R.id.llSubmit)
        // The upload's success dialog is confirmed before the result page opens again.
        until { (dialogView(R.id.tvInfo) as TextView).text.toString() == "上传成功" }
        confirmDialog()

        val pending = next<QualifyUserResultActivity>()
        until { pending.text(R.id.tvQualifyTip) == "认证审核中，请耐心等待" }
        val state = app.server.state()
        assertEquals(1, state.uploads.size)
        assertEquals("0", state.uploads[0].fileTypes)
        // While the upload awaits its check, the server holds 1 for the user.
        assertEquals(1, state.user("13800000005").isQualified)
        pending.snap("require-qualify-pending")
    }

    /**
     * Writes a 60×40 ARGB bitmap as a PNG into the cache dir, replacing any earlier file of that
     * name. It returns the file, and use closes the stream even if compress throws.
     */
    private fun picture(): File = File(application.cacheDir, "asset-proof.png").also { file ->
        FileOutputStream(file).use { Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    @Test
    fun signingAContractTakesTheRightAuthCode() {
        // The contract pages keep the documents on the storage.
        shadowOf(application).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // The detail page signs only before the due date by the device's clock.
        app.server.state().holdings.first { it.id == 305L }.dueDate = LocalDate.now().plusMonths(6).toString()
        logInToMain("13800000003", "Zxc12345").openMineEntry(R.id.llMyHonor)
        val honor = next<MyHonorProductActivity>()
        honor.tap(R.id.rbTabContract)
        // The row is searched for on the contract tab's page before its see-detail link is tapped.
        honor.window.decorView.page().row("ZQ-OFF-201-305").tapInRow("ZQ-OFF-201-305", R.id.tvSeeDetail)
        val detail = next<OfflineContractDetailActivity>()
        // The tip shows the contract as still to sign.
        until { detail.text(R.id.tvContractTip) == "待签署" }
        detail.snap("require-contract-to-sign")
        detail.tap(R.id.llContract)
        val contract = next<AxContractActivity>()
        // Signing is tried only after the contract document has downloaded.
        until { contract.isDownloadSuccess }
        contract.snap("require-ax-contract")

        contract.tap(R.id.lbSign)
        // The first attempt types a code with every digit changed, so the server refuses it and
        // signTime stays empty.
        enterAuthCode { wrong(it) }
        until { "验证码错误" in contract.texts() }
        assertEquals("", app.server.state().contracts.first { it.id == 402L }.signTime)

        idle(1500)   // the button stops loading
        contract.tap(R.id.lbSign)
        // The identity function types the code exactly as it was sent.
        enterAuthCode { it }
        until { (dialogView(R.id.tvInfo) as TextView).text.toString() == "签署成功" }
        confirmDialog()
        // Success ends the contract page with result code 1000, which is then handed to the detail
        // page.
        assertEquals(1000, shadowOf(contract).resultCode)
        assertTrue(contract.isFinishing)
        assertTrue(app.server.state().contracts.first { it.id == 402L }.signTime.isNotEmpty())
        // Back on the detail page, the contract shows signed.
        shadowOf(detail).receiveResult(contract.intent, 1000, null)
        until { detail.text(R.id.tvContractTip) == "已签署" }

        // The confirm letter of the same holding downloads too.
        detail.tap(R.id.llConfirmLetter)
        val letter = next<AxConfirmLetterActivity>()
        // The confirm letter is saved under the id 403, and the dialog reached from the right
        // control names that id.
        until { File(application.fileDiskDir, "download/403.pdf").exists() }
        letter.tap(R.id.tvRight)
        until { "403" in (dialogView(R.id.tvInfo) as TextView).text }
        detail.snap("esign-contract-detail"); contract.snap("esign-contract"); letter.snap("esign-confirm-letter")
    }

    /**
     * Shifts each digit up by one, wrapping 9 to 0, so every position differs from the code:
     * 123456 becomes 234567.
     */
    private fun wrong(code: String) = code.map { if (it == '9') '0' else it + 1 }.joinToString("")

    /** Waits for the code to be sent and types it (as changed by [typed]) into the auth code dialog. */
    private fun enterAuthCode(typed: (String) -> String): String {
        // Codes are counted before waiting, so a code sent earlier, such as the one for the wrong
        // attempt, is never reused. The method waits for a new entry and then reads the latest
        // code for the phone.
        val before = app.server.state().codes.size
        until { app.server.state().codes.size > before }
        val code = app.server.lastCode("13800000003")
        (dialogView(R.id.civCode) as MaterialCodeInputView).getEditText().setText(typed(code))
        // Gives the typed code time to be handled before the caller goes on.
        idle(500)
        return code
    }
}
