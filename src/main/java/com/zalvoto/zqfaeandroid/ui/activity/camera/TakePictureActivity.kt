/*
 * Runs a full-screen camera screen built on Fotoapparat that takes one photo, shows it for review,
 * saves it as a JPEG in a directory supplied by the caller, and returns the file name. onCreate
 * makes the window full screen and calls initViews and then initData: initViews checks the camera
 * permission, builds the camera and wires the buttons, and initData reads the intent extras.
 * onStart and onStop start and stop the camera. The shoot button runs takeAPicture, which swaps
 * the preview for the captured image. The use-picture button hands fileName back to the caller.
 * isFrontCamera, fileName, dirPath and quality are shared between the click handlers and the
 * capture callback.
 */
package com.zalvoto.zqfaeandroid.ui.activity.camera

import android.Manifest
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.WindowManager

import com.zalvoto.zqfaeandroid.R
import com.zalvoto.zqfaeandroid.component.permission.AndPermission
import com.zalvoto.zqfaeandroid.ui.base.BaseActivity
import com.zalvoto.zqfaeandroid.util.CommonUtil
import com.zalvoto.zqfaeandroid.util.extension.hMirrorBitmap
import com.zalvoto.zqfaeandroid.util.extension.rotateBitmap
import com.zalvoto.zqfaeandroid.util.extension.saveBitmap
import com.zalvoto.zqfaeandroid.util.extension.scaleBitmap
import com.zalvoto.zqfaeandroid.util.extension.toBitmap
import com.zalvoto.zqfaeandroid.util.extension.toDateStr
import com.zalvoto.zqfaeandroid.util.extension.toast
import com.zalvoto.zqfaeandroid.util.extension.vMirrorBitmap

import io.fotoapparat.Fotoapparat
import io.fotoapparat.configuration.CameraConfiguration
import io.fotoapparat.log.fileLogger
import io.fotoapparat.log.logcat
import io.fotoapparat.log.loggers
import io.fotoapparat.parameter.ScaleType
import io.fotoapparat.selector.auto
import io.fotoapparat.selector.autoFocus
import io.fotoapparat.selector.back
import io.fotoapparat.selector.continuousFocusPicture
import io.fotoapparat.selector.firstAvailable
import io.fotoapparat.selector.fixed
import io.fotoapparat.selector.front
import io.fotoapparat.selector.highestFps
import io.fotoapparat.selector.highestResolution
import io.fotoapparat.selector.hz50
import io.fotoapparat.selector.hz60
import io.fotoapparat.selector.lowestSensorSensitivity
import io.fotoapparat.selector.manualJpegQuality
import io.fotoapparat.selector.none
import io.fotoapparat.selector.off

import kotlinx.android.synthetic.main.take_picture_activity.*

import java.util.Date

class TakePictureActivity : BaseActivity() {


    /**
     * Assigned only in initViews after the permission check, then used by onStart, onStop,
     * takeAPicture and switchCamera.
     */
    private lateinit var fotoapparat: Fotoapparat
    /**
     * Starts false to match the back() lens chosen in initViews, and only switchCamera flips it.
     * takeAPicture reads it to choose how to transform the captured bitmap.
     */
    private var isFrontCamera = false
    /**
     * Lazy, so one configuration object serves both the first construction and every switchTo
     * call. Focus uses the first supported mode among continuous, auto and fixed. The capture JPEG
     * quality of 90 is separate from the quality used when saving.
     */
    private val cameraConfiguration by lazy {
        CameraConfiguration(flashMode = off(), focusMode = firstAvailable(
                continuousFocusPicture(),
                autoFocus(),
                fixed()
            ),
            jpegQuality = manualJpegQuality(90),
            antiBandingMode = firstAvailable(auto(), hz50(), hz60(), none()),
            sensorSensitivity = lowestSensorSensitivity(),
            frameProcessor = {},
            previewFpsRange = highestFps(),
            previewResolution = highestResolution(),
            pictureResolution = highestResolution()
        )
    }

    /**
     * Stays empty until a capture is saved, and the use-picture handler refuses to return a result
     * while it is empty.
     */
    private var fileName = ""
    private var dirPath = ""
    /**
     * JPEG quality passed to saveBitmap; it defaults to 60 and is replaced by the "quality" extra
     * in initData.
     */
    private var quality = 60

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        //全屏显示
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        setContentView(R.layout.take_picture_activity)
        // initViews may call finish and return before the camera exists; because finish runs
        // inside onCreate, the activity does not go on to onStart.
        initViews()
        initData()
    }

    override fun onStart() {
        super.onStart()
        fotoapparat.start()
    }

    override fun onStop() {
        super.onStop()
        fotoapparat.stop()
    }

    /**
     * Overridden so every exit path, whether cancel, use picture or a failed check, plays the
     * bottom slide animation.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(
            R.anim.activity_bottom_slient,
            R.anim.activity_bottom_out
        )
    }

    private fun initViews() {
        if (!AndPermission.hasPermission(this, Manifest.permission.CAMERA)) {
            R.string.cannotTakePicturePleaseGrantCameraAuthority.toast(this)
            finish()
            return
        }
        // Opens the back lens with center-crop scaling into cvCameraView and logs to both logcat
        // and a file.
        fotoapparat = Fotoapparat(
            context = this,
            view = cvCameraView,
            scaleType = ScaleType.CenterCrop,
            lensPosition = back(),
            logger = loggers(
                logcat(),
                fileLogger(this)
            ),
            cameraErrorCallback = { }, cameraConfiguration = cameraConfiguration
        )
        tvCancel.setOnClickListener {
            finish()
        }
        itvShoot.setOnClickListener {
            // Each action button ignores rapid repeat taps through CommonUtil.isFastDoubleClick.
            if (CommonUtil.isFastDoubleClick()) {
                return@setOnClickListener
            }
            takeAPicture()
        }
        itvSwitch.setOnClickListener {
            if (CommonUtil.isFastDoubleClick()) {
                return@setOnClickListener
            }
            switchCamera()
        }
        // Re-shoot only restores the preview layout. fileName keeps the last saved name, so
        // use-picture still returns the earlier file until a new capture replaces it.
        tvReShoot.setOnClickListener {
            if (CommonUtil.isFastDoubleClick()) {
                return@setOnClickListener
            }
            tvTip.setText(getString(R.string.takePicture))
            ivPicture.visibility = View.INVISIBLE
            cvCameraView.visibility = View.VISIBLE
            flUsePicture.visibility = View.INVISIBLE
            flShoot.visibility = View.VISIBLE
        }
        tvUsePicture.setOnClickListener {
            if (CommonUtil.isFastDoubleClick()) {
                return@setOnClickListener
            }
            if (fileName.isEmpty()) {
                R.string.pleaseTakeAPictureFirst.toast(this)
                return@setOnClickListener
            }
            val intent = Intent()
            intent.putExtra("fileName", fileName)
            // Only the bare file name is returned under result code 1000; the caller already knows
            // dirPath.
            setResult(1000, intent)
            finish()
        }
    }

    private fun initData() {
        // A missing "dirPath" extra becomes an empty string, which the check below treats as an
        // init error and closes the screen.
        dirPath = intent.getStringExtra("dirPath") ?: ""
        quality = intent.getIntExtra("quality", 60)
        if (dirPath.isEmpty()) {
            R.string.pageInitArgumentsError.toast(this)
            finish()
        }
    }

    private fun takeAPicture() {
        R.string.keepPhoneStable.toast(this)
        // The capture completes asynchronously; the whenAvailable callback does nothing when the
        // bitmap result is null.
        val photoResult = fotoapparat.takePicture()
        photoResult.toBitmap().whenAvailable { it ->
            it?.let {
                val degree = it.rotationDegrees
                // isFrontCamera must stay in step with the active lens. Rotations 0 and 180 get a
                // 90° turn plus a vertical mirror, and 90 and 270 get a -90° turn plus a
                // horizontal mirror.
                if (isFrontCamera) {
                    when (degree) {
                        0f -> ivPicture.setImageBitmap(
                            it.bitmap.rotateBitmap(90f).vMirrorBitmap()
                        )
                        90f -> ivPicture.setImageBitmap(
                            it.bitmap.rotateBitmap(-90f).hMirrorBitmap()
                        )
                        180f -> ivPicture.setImageBitmap(
                            it.bitmap.rotateBitmap(90f).vMirrorBitmap()
                        )
                        270f -> ivPicture.setImageBitmap(
                            it.bitmap.rotateBitmap(-90f).hMirrorBitmap()
                        )
                        else -> ivPicture.setImageBitmap(
                            it.bitmap.rotateBitmap(90f).vMirrorBitmap()
                        )
                    }
                } else {
                    // Back-lens captures ignore rotationDegrees: they are always scaled to 0.8 and
                    // turned 90°.
                    ivPicture.setImageBitmap(it.bitmap.scaleBitmap(0.8f).rotateBitmap(90f))
                }
                // The name is a millisecond timestamp of 17 digits plus ".jpg", so two captures in
                // the same millisecond would share a name.
                fileName = Date().toDateStr("yyyyMMddHHmmssSSS") + ".jpg"
                // Saves the bitmap taken back from the ImageView, so the file holds the rotated or
                // mirrored image. The ?. skips saving when no bitmap comes back, but fileName is
                // still set.
                ivPicture.drawable.toBitmap()?.saveBitmap(this, dirPath, fileName, quality)
                tvTip.setText(getString(R.string.photo))
                flUsePicture.visibility = View.VISIBLE
                flShoot.visibility = View.INVISIBLE
                ivPicture.visibility = View.VISIBLE
                cvCameraView.visibility = View.INVISIBLE
            }
        }
    }

    /**
     * Reuses the same lazy configuration for the new lens, then flips isFrontCamera so
     * takeAPicture applies the matching transform.
     */
    private fun switchCamera() {
        if (isFrontCamera) {
            fotoapparat.switchTo(lensPosition = back(), cameraConfiguration = cameraConfiguration)
            isFrontCamera = false
        } else {
            fotoapparat.switchTo(lensPosition = front(), cameraConfiguration = cameraConfiguration)
            isFrontCamera = true
        }
    }

}
