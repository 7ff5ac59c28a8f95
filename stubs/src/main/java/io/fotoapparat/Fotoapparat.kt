// Plain stand-in for Fotoapparat, not available here: the camera is a device, so "taking a picture"
// hands back a plain grey image the size of the camera view, and the code after it runs as usual.
package io.fotoapparat

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import io.fotoapparat.configuration.CameraConfiguration
import io.fotoapparat.log.Logger
import io.fotoapparat.parameter.ScaleType
import io.fotoapparat.result.PhotoResult
import io.fotoapparat.selector.Selector
import io.fotoapparat.view.CameraView

class Fotoapparat(
        private val context: Context,
        private val view: CameraView,
        private val scaleType: ScaleType = ScaleType.CenterCrop,
        private var lensPosition: Selector = Selector("back"),
        private val logger: Logger = Logger(),
        private val cameraErrorCallback: (Exception) -> Unit = {},
        private var cameraConfiguration: CameraConfiguration = CameraConfiguration()
) {
    private var started = false

    fun start() {
        started = true
    }

    fun stop() {
        started = false
    }

    fun takePicture(): PhotoResult {
        val width = if (view.width > 0) view.width else 480
        val height = if (view.height > 0) view.height else 640
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(if (lensPosition.name == "front") Color.DKGRAY else Color.GRAY)
        return PhotoResult(bitmap)
    }

    fun switchTo(lensPosition: Selector, cameraConfiguration: CameraConfiguration) {
        this.lensPosition = lensPosition
        this.cameraConfiguration = cameraConfiguration
    }
}
