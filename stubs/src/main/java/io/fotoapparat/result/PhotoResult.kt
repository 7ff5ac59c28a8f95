// Plain stand-in for Fotoapparat's photo results, not available here: the photo is a plain image.
package io.fotoapparat.result

import android.graphics.Bitmap

class BitmapPhoto(val bitmap: Bitmap, val rotationDegrees: Float)

class PendingResult<T>(private val value: T) {
    fun whenAvailable(callback: (T?) -> Unit) = callback(value)
}

class PhotoResult(private val bitmap: Bitmap) {
    fun toBitmap(): PendingResult<BitmapPhoto> = PendingResult(BitmapPhoto(bitmap, 0f))
}
