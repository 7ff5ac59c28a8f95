/*
 * Shows a contract confirmation letter inside the activity. initData reads the contract number and
 * account from the intent and posts them as a JSON body to a download endpoint. The returned bytes
 * are saved as a PDF under the app's file disk directory, and showData then opens that file in an
 * embedded TbsReaderView. The isDownloadSuccess flag set after a good save decides whether the
 * title-bar download button shows a success dialog or an error snackbar. initViews runs before
 * initData, so the reader already exists when the download starts.
 */
package com.zalvoto.zqfaeandroid.ui.activity.web

import android.os.Bundle
import android.view.View
import android.widget.FrameLayout

import com.zalvoto.zqfaeandroid.R
import com.zalvoto.zqfaeandroid.application.AppApplication
import com.zalvoto.zqfaeandroid.http.WebRequest
import com.zalvoto.zqfaeandroid.ui.base.BaseActivity
import com.zalvoto.zqfaeandroid.util.extension.toast
import com.tencent.smtt.sdk.TbsReaderView

import de.mateware.snacky.Snacky

import kotlinx.android.synthetic.main.ax_confirm_letter_activity.*

import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

class AxConfirmLetterActivity : BaseActivity() {
    /**
     * 合同号，用作副标题／文件名
     */
    internal var contractNo = ""
    /**
     * 账号名
     */
    private var account = ""

    private var titleStr = ""

    /**
     * Set to true only after saveFile succeeds; it stays false if the save fails or the download
     * never delivers bytes.
     */
    internal var isDownloadSuccess = false

    /**
     * Nullable because it is created in initViews; onDestroy stops it when the activity is torn
     * down.
     */
    private var reader: TbsReaderView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.ax_confirm_letter_activity)
        initTitle()
        initViews()
        initData()
    }

    override fun onDestroy() {
        super.onDestroy()
        reader?.onStop()
    }

    private fun initTitle() {
        try {
            // If reading the extra throws, the title falls back to an empty string instead of
            // ending the activity.
            titleStr = intent.getStringExtra("titleStr") ?: ""
        } catch (ex: Exception) {
            titleStr = ""
        }
        //  设置标题
        tvTitle.text = titleStr
        tvSubTitle.visibility = View.VISIBLE
        //  下载按钮
        tvRight.text = getString(R.string.download)
        tvRight.visibility = View.VISIBLE
        itvLeft.setOnClickListener { finish() }
        // The button starts no download itself; it only reports the result of the download that
        // initData started.
        tvRight.setOnClickListener {
            if (isDownloadSuccess) {
                AppApplication.instance.generateCiDialog(
                    String.format(getString(R.string.confirmLetterDownloadSuccess), contractNo),
                    getString(R.string.confirmLetterDownloadSuccessTip),
                    getString(R.string.iKnow)
                ).show(supportFragmentManager)
            } else {
                Snacky.builder()
                    .setView(flMain)
                    .setText(R.string.confirmLetterDownloadFailed)
                    .error()
                    .show()
            }
        }
    }

    private fun initViews() {
        reader = TbsReaderView(this) { _, _, _ ->}
        reader?.layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        )
        flMain.addView(reader)
    }

    internal fun initData() {
        contractNo = intent.getStringExtra("contractNo") ?: ""
        account = intent.getStringExtra("account") ?: ""

        // Both extras are required; if either is empty, the activity finishes before any request
        // is sent.
        if (account.isEmpty() || contractNo.isEmpty()) {
            R.string.pageInitArgumentsError.toast(this)
            finish()
            return
        }

        tvSubTitle.text = contractNo

        // The body is a JSON object holding the account and contract number, built by string
        // interpolation.
        val body = """
            {
                "account" : "$account",
                "contractNo" : "$contractNo"
            }
        """.trimIndent()
        WebRequest.download(body
            , "ax/downloadContract"
            , supportFragmentManager
            , flMain
            , false, {}, {}, {
                // The last callback receives the downloaded bytes. They are written to
                // fileDiskDir/download/contractNo.pdf, which is the same path that showData
                // rebuilds; for example, contract "A1" is saved as download/A1.pdf.
                if (saveFile(it, "${AppApplication.instance.fileDiskDir}${File.separator}download", "$contractNo.pdf")) {
                    isDownloadSuccess = true
                    showData()
            } else {
                Snacky.builder()
                    .setView(flMain)
                    .setText(R.string.saveConfirmLetterFailedPleaseCheckThePermission)
                    .setActionText(R.string.retry)
                    .setActionClickListener(View.OnClickListener {
                        // Retry reruns all of initData, which rereads the intent and sends the
                        // request again.
                        initData()
                    })
                    .error()
                    .show()
            }
        })
    }

    internal fun showData() {
        // This path must match the directory and file name that saveFile received in initData.
        val filePath = "${AppApplication.instance.fileDiskDir}${File.separator}download${File.separator}$contractNo.pdf"
        if (!File(filePath).exists()) {
            Snacky.builder()
                .setView(flMain)
                .setText(R.string.confirmLetterNotFound)
                .error()
                .show()
            return
        }
        // A false result and a null reader (which makes the call return null) are both treated as
        // failure.
        if (true != reader?.preOpen("pdf", false)) {
            AppApplication.instance.generateCiDialog(
                getString(R.string.showConfirmLetterFailed),
                getString(R.string.showConfirmLetterFailedTip),
                getString(R.string.iKnow)
            ).show(supportFragmentManager)
            return
        }

        val bundle = Bundle().apply {
            putString("filePath", filePath)
            // The reader gets a separate temp directory under the same disk directory.
            putString("tempPath", "${AppApplication.instance.fileDiskDir}${File.separator}temp")
        }
        reader?.openFile(bundle)
    }

    /**
     * Returns true only if creating the directory, opening the file and writing all raise no
     * exception; an existing file is overwritten. A null array makes write throw, and that is
     * caught and returns false. The mkdirs result is not checked, so a missing directory surfaces
     * as the FileOutputStream exception.
     */
    internal fun saveFile(bfile: ByteArray?, filePath: String, fileName: String): Boolean {
        var ret = true
        var bos: BufferedOutputStream? = null
        var fos: FileOutputStream? = null
        try {
            val dir = File(filePath)
            if (!dir.exists()) {
                //  目录不存在
                dir.mkdirs()//  创建目录
            }
            val file = File("$filePath${File.separator}$fileName")
            fos = FileOutputStream(file)
            bos = BufferedOutputStream(fos)
            bos.write(bfile)
        } catch (e: Exception) {
            e.printStackTrace()
            ret = false
        } finally {
            // The buffered stream is closed first so its buffer is flushed into fos; each close
            // has its own try, and a close error is only printed.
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
        return ret
    }
}
