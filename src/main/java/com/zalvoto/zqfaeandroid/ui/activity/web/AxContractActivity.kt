/*
 * Downloads a contract PDF for the account and contract number passed in the intent, saves it
 * under the app's file directory and shows it in an embedded TbsReaderView; when opened with
 * needSign it also runs a signing flow. onCreate calls initTitle, initViews and initData in that
 * order: initTitle reads needSign, which initViews uses to show or hide the sign bar, and
 * initViews creates the reader that showData later opens the file in. The download's success
 * callback writes the bytes with saveFile, sets isDownloadSuccess and calls showData. Signing
 * chains three requests (send code, verify the code typed into a dialog, sign), and every failure
 * branch resets the sign button's loading state.
 */
package com.zalvoto.zqfaeandroid.ui.activity.web

import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.zalvoto.zqfaeandroid.R
import com.zalvoto.zqfaeandroid.application.AppApplication
import com.zalvoto.zqfaeandroid.component.dialog.CenterInfoDialog
import com.zalvoto.zqfaeandroid.component.dialog.InputAuthCodeDialog
import com.zalvoto.zqfaeandroid.component.view.IconTextView
import com.zalvoto.zqfaeandroid.http.WebRequest
import com.zalvoto.zqfaeandroid.ui.base.BaseActivity
import com.zalvoto.zqfaeandroid.util.CommonUtil
import com.zalvoto.zqfaeandroid.util.extension.jsonObjectValue
import com.zalvoto.zqfaeandroid.util.extension.stringValue
import com.zalvoto.zqfaeandroid.util.extension.toast
import com.tencent.smtt.sdk.TbsReaderView
import de.mateware.snacky.Snacky
import kotlinx.android.synthetic.main.ax_contract_activity.*
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

class AxContractActivity : BaseActivity() {

    /**
     * Created in initViews and stopped in onDestroy; showData reaches it only after the download
     * completes.
     */
    private var reader: TbsReaderView? = null
    private var needSign = false
    private var titleStr = ""

    /**
     * Set only after the PDF is written to disk. The right title button reads it to choose between
     * the success dialog and the failure snackbar.
     */
    var isDownloadSuccess = false

    var contractCode = ""
    var contractNo = ""
    private var account = ""



    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.ax_contract_activity)

        initTitle()
        initViews()
        initData()

    }

    override fun onDestroy() {
        super.onDestroy()
        reader?.onStop()
    }

    private fun initTitle() {
        // Any exception while reading the extras falls back to false or an empty title.
        needSign = try { intent.getBooleanExtra("needSign", false) } catch (e: Exception) { false }
        titleStr = try { intent.getStringExtra("titleStr") ?: "" } catch (e: Exception) { "" }
        findViewById<TextView>(R.id.tvTitle).text = titleStr
        findViewById<TextView>(R.id.tvSubTitle).visibility = View.VISIBLE
        findViewById<TextView>(R.id.tvRight).text = if (needSign) "" else getString(R.string.download)
        // INVISIBLE rather than GONE keeps the title bar's layout the same in sign mode, where the
        // button text is also blank.
        findViewById<TextView>(R.id.tvRight).visibility = if (!needSign) View.VISIBLE else View.INVISIBLE
        findViewById<IconTextView>(R.id.itvLeft).setOnClickListener { finish() }
        // The click only reports the result of the download started in initData; it does not
        // download again.
        findViewById<TextView>(R.id.tvRight).setOnClickListener {
            if (isDownloadSuccess) {
                AppApplication.instance.generateCiDialog(String.format(getString(R.string.contractDownloadSuccess), contractNo), getString(R.string.contractDownloadSuccessTip), getString(R.string.iKnow))
                        .show(supportFragmentManager)
            } else {
                Snacky.builder().setView(flMain).setText(R.string.contractDownloadFailed).error().show()
            }
        }
    }

    //region init views

    private fun initViews() {
        reader = TbsReaderView(this) { _, _, _ -> }

        val layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
        reader?.layoutParams = layoutParams

        // flMain holds the reader and also anchors the snackbars and the WebRequest calls.
        flMain.addView(reader)

        lbSign.setOnClickListener { onSignClickHandler() }

        if (needSign) {
            llSign.visibility = View.VISIBLE
        } else {
            llSign.visibility = View.GONE
        }
    }

    //endregion

    //region data

    internal fun initData() {
        contractCode = intent.getStringExtra("contractCode") ?: ""
        contractNo = intent.getStringExtra("contractNo") ?: ""
        account = intent.getStringExtra("account") ?: ""

        // All three extras are required; if any is missing, the screen shows a toast and closes
        // before a request is made.
        if (account.isEmpty() || contractCode.isEmpty() || contractNo.isEmpty()) {
            R.string.pageInitArgumentsError.toast(this)
            finish()
            return
        }
        findViewById<TextView>(R.id.tvSubTitle).text = contractNo

        val param = """
            {
                "account" : "$account",
                "contractNo" : "$contractNo"
            }
        """.trimIndent()

        // On success the bytes go to fileDiskDir/download/<contractNo>.pdf, so contractNo "C01"
        // gives .../download/C01.pdf. showData rebuilds this same path, so the two must change
        // together.
        WebRequest.download(param, "ax/downloadContract", supportFragmentManager, flMain, onSuccess = {
                if (saveFile(it, AppApplication.instance.fileDiskDir + File.separator + "download", "$contractNo.pdf")) {
                    isDownloadSuccess = true
                    showData()
                } else {
                    // Retry calls initData again, which re-reads the extras and repeats the whole
                    // download.
                    Snacky.builder().setView(flMain).setText(R.string.saveContractFailedPleaseCheckThePermission).setActionText(R.string.retry).setActionClickListener { initData() }.error().show()
                }
            })
    }

    internal fun showData() {
        val filePath = AppApplication.instance.fileDiskDir + File.separator + "download" + File.separator + "$contractNo.pdf"
        // The file is looked up by path rather than passed in, so showData shows whatever PDF is
        // already stored under this contract number.
        if (!File(filePath).exists()) {
            Snacky.builder().setView(flMain).setText(R.string.contractNotFound).error().show()
        } else {
            // preOpen must return true for the pdf type before openFile is called; otherwise the
            // screen shows an info dialog and opens nothing.
            if (reader?.preOpen("pdf", false) != true) {
                AppApplication.instance.generateCiDialog(getString(R.string.showContractFailed), getString(R.string.showContractFailedTip), getString(R.string.iKnow))
                        .show(supportFragmentManager)
                return
            }

            val bundle = Bundle()
            bundle.putString("filePath", filePath)
            // The reader is given a sibling temp directory next to the download directory for its
            // working files.
            bundle.putString("tempPath", AppApplication.instance.fileDiskDir + File.separator + "temp")
            reader?.openFile(bundle)
        }
    }

    /**
     * Creates the directory if needed, overwrites any existing file of that name, and returns
     * false if any step throws. Each stream is closed in its own try so that a failed close does
     * not skip the other, and close errors leave the result unchanged.
     */
    internal fun saveFile(bfile: ByteArray, filePath: String, fileName: String): Boolean {
        var bos: BufferedOutputStream? = null
        var fos: FileOutputStream? = null
        var file: File? = null
        var success = true
        try {
            val dir = File(filePath)
            if (!dir.exists()) {
                // The mkdirs result is not checked; if the directory still cannot be used, the
                // FileOutputStream constructor throws and saveFile returns false.
                dir.mkdirs()
            }
            file = File(filePath + File.separator + fileName)
            fos = FileOutputStream(file)
            bos = BufferedOutputStream(fos)
            bos.write(bfile)
        } catch (e: Exception) {
            e.printStackTrace()
            success = false
        } finally {
            if (bos != null) {
                try {
                    bos.close()
                } catch (e1: IOException) {
                    e1.printStackTrace()
                }

            }
            if (fos != null) {
                try {
                    fos.close()
                } catch (e1: IOException) {
                    e1.printStackTrace()
                }

            }
        }
        return success
    }

    //endregion

    //region 签署

    private fun onSignClickHandler() {
        // Ignores repeated taps so that the auth code is not requested twice.
        if (CommonUtil.isFastDoubleClick()) {
            return
        }

        // Signing uses the logged-in user's account, not the account extra used for the download.
        val userInfo = AppApplication.instance.userInfo
        if (userInfo == null) {
            R.string.pleaseLoginFirst.toast(this)
            return
        }
        // The request runs inside startLoading. Each error, network-error and dialog-dismiss path
        // calls stopLoading(false), so the button is never left spinning.
        lbSign.startLoading {
            val params = """
                {
                    "account" : "${userInfo.account}"
                }
            """.trimIndent()
            // projectCode is taken from the first element of the response and carried through to
            // both the verify and sign requests.
            WebRequest.post(params, "ax/sendAuthCode", null, flMain, onSuccess = { arr ->
                val projectCode = arr[0].jsonObjectValue().stringValue("projectCode")
                val authCodeDialog = InputAuthCodeDialog()
                authCodeDialog.setOnKeyListener(
                    object : InputAuthCodeDialog.SimpleKeyListener() {

                        // Entering the code leaves the button loading until
                        // onFinishInputAuthCode's requests succeed or fail.
                        override fun onFinishInput(authCode: String) {
                            onFinishInputAuthCode(userInfo.account, authCode, projectCode)
                        }

                        override fun onBackKey() {
                            super.onBackKey()
                            lbSign.stopLoading(false)
                        }

                        override fun onCancelButton() {
                            super.onCancelButton()
                            lbSign.stopLoading(false)
                        }
                    }
                )
                authCodeDialog.show(supportFragmentManager)
            }, onError = { _, _ ->
                lbSign.stopLoading(false)
            }, onNetError = {
                lbSign.stopLoading(false)
            })
        }
    }

    /**
     * The contract is signed only after verifyAuthCode succeeds, because the second post is nested
     * in the first one's success callback. Inside that callback, params is reassigned to the
     * signing body with the contract code and number.
     */
    internal fun onFinishInputAuthCode(account: String, authCode: String, projectCode: String) {
        var params = """
            {
                "account" : "$account",
                "authCode" : "$authCode",
                "projectCode" : "$projectCode"
            }
        """.trimIndent()

        WebRequest.post(params, "ax/verifyAuthCode", null, flMain, onSuccess = {
            params = """
                {
                    "account" : "$account",
                    "contractCode" : "$contractCode",
                    "contractNo" : "$contractNo",
                    "projectCode" : "$projectCode"
                }
            """.trimIndent()

            WebRequest.post(params, "ax/signOfflineTransferContract", null, flMain, onSuccess = {
                lbSign.stopLoading(true)
                AppApplication.instance.generateCiDialog(getString(R.string.signSuccess), getString(R.string.signSuccessTip), getString(R.string.iKnow),
                    listener = object : CenterInfoDialog.SimpleKeyListener() {
                        override fun onConfirmButton() {
                            // Result code 1000 is set only after the user confirms the success
                            // dialog, then the screen closes.
                            setResult(1000)
                            finish()
                        }
                    }
                ).show(supportFragmentManager)
            }, onError = { _, _ ->
                lbSign.stopLoading(false)
            }, onNetError = {
                lbSign.stopLoading(false)
            })
        }, onError = { _, _ ->
            lbSign.stopLoading(false)
        }, onNetError = {
            lbSign.stopLoading(false)
        })
    }

    //endregion

}
