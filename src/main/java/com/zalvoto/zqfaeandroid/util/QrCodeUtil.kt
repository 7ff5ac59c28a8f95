/*
 * Renders text as a QR code bitmap, optionally with a logo drawn in its centre. createQrImage
 * encodes with ZXing and copies the module matrix into ARGB pixels. It lets addLogo draw the logo
 * over a copy, then writes a JPEG to the given path and decodes that file back, deleting it on
 * request.
 */
package com.zalvoto.zqfaeandroid.util

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.WriterException
import com.google.zxing.common.BitMatrix
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream

class QrCodeUtil {
    companion object {
        fun createQrImage(
            content: String, widthPix: Int, heightPix: Int,
            logo: Bitmap?, qrCodeFilePath: String,
            deleteCodeFile: Boolean
        ): Bitmap? {
            if (content.isEmpty()) {
                return null
            }
            val hints = HashMap<EncodeHintType, Any>()
            hints[EncodeHintType.CHARACTER_SET] = "utf-8"
            // H is the highest QR error-correction level, keeping the most redundancy for modules
            // hidden under a logo.
            hints[EncodeHintType.ERROR_CORRECTION] = ErrorCorrectionLevel.H
            hints[EncodeHintType.MARGIN] = 2
            try {
                val bitMatrix: BitMatrix = QRCodeWriter().encode(
                    content, BarcodeFormat.QR_CODE,
                    widthPix, heightPix, hints
                )
                // Pixels go row by row at y * widthPix + x: opaque black for set modules, opaque
                // white otherwise.
                val pixels = IntArray(widthPix * heightPix)
                for (y in 0 until heightPix) {
                    for (x in 0 until widthPix) {
                        if (bitMatrix.get(x, y)) {
                            pixels[y * widthPix + x] = -0x1000000
                        } else {
                            pixels[y * widthPix + x] = -0x1
                        }
                    }
                }
                val bitmap = Bitmap.createBitmap(
                    widthPix, heightPix,
                    Bitmap.Config.ARGB_8888
                )
                bitmap.setPixels(pixels, 0, widthPix, 0, 0, widthPix, heightPix)
                val mBitmap = if (null != logo) addLogo(bitmap, logo) else bitmap
                // The bitmap returned is the decoded JPEG at quality 30, not the drawn one. Null
                // comes back when compress fails or on a WriterException or FileNotFoundException;
                // other exceptions propagate.
                if (FileOutputStream(qrCodeFilePath).use { mBitmap!!.compress(Bitmap.CompressFormat.JPEG, 30, it) }) {
                    val newBitmap = BitmapFactory.decodeFile(qrCodeFilePath)
                    if (deleteCodeFile) {
                        File(qrCodeFilePath).delete()
                    }
                    return newBitmap
                }
            } catch (e: WriterException) {
                e.printStackTrace()
            } catch (e: FileNotFoundException) {
                e.printStackTrace()
            }
            return null
        }

        @SuppressLint("UseKtx")
        private fun addLogo(src: Bitmap, logo: Bitmap): Bitmap? {
            val srcWidth = src.width
            val srcHeight = src.height
            val logoWidth = logo.width
            val logoHeight = logo.height
            // A zero-size source gives null; a zero-size logo gives the source unchanged.
            if (srcWidth == 0 || srcHeight == 0) {
                return null
            }
            if (logoWidth == 0 || logoHeight == 0) {
                return src
            }
            // Shrinks the logo to one fifth of the code width and keeps its aspect ratio: a
            // 500-pixel code and a 200-pixel logo give 0.5.
            val scaleFactor = srcWidth * 1.0f / 5 / logoWidth
            var bitmap: Bitmap? = Bitmap.createBitmap(srcWidth, srcHeight, Bitmap.Config.ARGB_8888)
            try {
                // Scaling about the centre keeps the logo centred: with those numbers it is drawn
                // at 150..350 and lands at 200..300.
                val canvas = Canvas(bitmap!!)
                // 源图片填充画布
                canvas.drawBitmap(src, 0f, 0f, null)
                // 缩放画布
                canvas.scale(scaleFactor, scaleFactor, (srcWidth / 2).toFloat(), (srcHeight / 2).toFloat())
                // 添加logo
                canvas.drawBitmap(
                    logo, ((srcWidth - logoWidth) / 2).toFloat(),
                    ((srcHeight - logoHeight) / 2).toFloat(), null
                )
                canvas.save()
                canvas.restore()
            } catch (e: Exception) {
                bitmap = null
                e.stackTrace
            }
            return bitmap
        }
    }
}
