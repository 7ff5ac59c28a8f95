/*
 * Lets the user crop an image file into a profile picture and hands the saved file name back to
 * the caller. The source file is given by the "dirPath" and "headOriFileName" extras, and the JPEG
 * quality by "quality". initData reads these and loads the image into the crop view. A load
 * failure opens a dialog offering a retry, which calls initialLoadHead again, or a cancel, which
 * closes the page. "Done" crops the image, saves it as a new file in the same directory and
 * returns result code 1000 with that file name.
 */
package com.zalvoto.zqfaeandroid.ui.activity.camera

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.zalvoto.zqfaeandroid.R
import com.zalvoto.zqfaeandroid.application.AppApplication
import com.zalvoto.zqfaeandroid.component.dialog.CenterInfoDialog
import com.zalvoto.zqfaeandroid.component.view.IconTextView
import com.zalvoto.zqfaeandroid.ui.base.BaseActivity
import com.zalvoto.zqfaeandroid.util.CommonUtil
import com.zalvoto.zqfaeandroid.util.extension.saveBitmap
import com.zalvoto.zqfaeandroid.util.extension.toast
import com.isseiaoki.simplecropview.CropImageView
import com.isseiaoki.simplecropview.callback.CropCallback
import com.isseiaoki.simplecropview.callback.LoadCallback
import java.io.File

class CropPictureForHeadActivity : BaseActivity() {

	private var headUri: Uri? = null
	private var dirPath = ""
	private var headOriFileName = ""
	/**
	 * Defaults to 90 and is overwritten by the "quality" extra when it is present.
	 */
	private var quality = 90

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.crop_picture_for_head_activity)
		initTitle()
		initData()
	}

	private fun initTitle() {
		findViewById<TextView>(R.id.tvTitle).text = getString(R.string.cropHead)
		findViewById<TextView>(R.id.tvRight).text = getString(R.string.done)
		findViewById<TextView>(R.id.tvRight).visibility = View.VISIBLE
		findViewById<IconTextView>(R.id.itvLeft).setOnClickListener {
			finish()
		}
		findViewById<TextView>(R.id.tvRight).setOnClickListener {
			if (CommonUtil.isFastDoubleClick()) return@setOnClickListener
			onDoneClickHandler()
		}
	}

	private fun initData() {
		try {
			// The !! throws when an extra is missing, and the catch below turns that into an error
			// toast and closes the page.
			dirPath = intent.getStringExtra("dirPath")!!
			headOriFileName = intent.getStringExtra("headOriFileName")!!
			quality = intent.getIntExtra("quality", 90)
			// Plain concatenation, so dirPath must already end with a path separator; "dir/" plus
			// "a.jpg" gives "dir/a.jpg".
			headUri = Uri.fromFile(File(dirPath + headOriFileName))
		} catch (e: Exception) {
			R.string.pageArgumentsError.toast(this)
			finish()
			return
		}
		findViewById<CropImageView>(R.id.civMain).setCompressFormat(Bitmap.CompressFormat.JPEG)
		initialLoadHead()
	}

	fun initialLoadHead() {
		if (headUri == null) {
			R.string.pageArgumentsError.toast(this)
			finish()
			return
		}
		// The view loads a thumbnail with the crop frame covering 0.75 of the image.
		findViewById<CropImageView>(R.id.civMain).load(headUri).useThumbnail(true).initialFrameScale(0.75f).execute(object : LoadCallback {
			override fun onSuccess() {
			}

			override fun onError(e: Throwable) {
				// Retry calls this method again, so a user can retry as many times as loads keep
				// failing.
				AppApplication.instance.generateCiDialog(getString(R.string.headInitLoadFailed), confirm = getString(R.string.retry), cancel = getString(R.string.cancel), listener = object : CenterInfoDialog.SimpleKeyListener() {
					override fun onConfirmButton() {
						initialLoadHead()
					}

					override fun onCancelButton() {
						super.onCancelButton()
						// Closing is deferred through CommonUtil.delay after the dialog's own
						// cancel handling.
						CommonUtil.delay(0.16f, {
							finish()
						})
					}
				}).show(supportFragmentManager)
			}
		})
	}

	private fun onDoneClickHandler() {
		findViewById<CropImageView>(R.id.civMain).crop(headUri).execute(object : CropCallback {
			override fun onSuccess(cropped: Bitmap?) {
				// The original name gets a prefix, so "a.jpg" becomes "CROP-a.jpg" in the same
				// dirPath and the source file stays in place.
				val headNewFileName = "CROP-$headOriFileName"
				cropped?.saveBitmap(this@CropPictureForHeadActivity, dirPath, headNewFileName, quality)
				val intent = Intent()
				intent.putExtra("headNewFileName", headNewFileName)
				// The caller reads the new name from the "headNewFileName" extra under result code
				// 1000.
				setResult(1000, intent)
				finish()
			}

			override fun onError(e: Throwable?) {
				// The page stays open after a crop failure so the user can try "Done" again.
				R.string.cropPictureFailed.toast(this@CropPictureForHeadActivity)
			}
		})
	}
}
