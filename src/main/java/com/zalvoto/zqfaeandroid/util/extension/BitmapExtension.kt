/*
 * Bitmap transforms that build a Matrix and pass it to Bitmap.createBitmap with filtering off,
 * plus a helper that writes a bitmap to a JPEG file. Each transform recycles its receiver whenever
 * createBitmap returns a different object, so callers must use only the returned bitmap from then
 * on. The two mirror functions chain into rotateBitmap, which also recycles their intermediate
 * bitmap. saveBitmap creates any missing folders, reports success as a Boolean, and can ask the
 * media scanner to index the file.
 */
package com.zalvoto.zqfaeandroid.util.extension

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Matrix
import android.net.Uri

import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

/**
 * Desc：bitmap扩展类
 *
 */

/**
 * 改变位图的宽高
 *
 * @param newWidth  新宽度
 * @param newHeight 新高度
 * @return 缩放后的位图
 */
fun Bitmap.scaleBitmap(newWidth: Int, newHeight: Int): Bitmap {
    // 获取位图的宽高
    val width = this.width
    val height = this.height
    // 创建操作图片的用的matrix
    val matrix = Matrix()
    // 定义缩放位图的大小
    val scaleWidth = newWidth.toFloat() / width
    val scaleHeight = newHeight.toFloat() / height
    // 缩放位图
    matrix.postScale(scaleWidth, scaleHeight)
    // 创建新的位图
    val scaleBitmap = Bitmap.createBitmap(this, 0, 0, width, height, matrix, false)
    // createBitmap can hand back the receiver itself when the matrix is the identity, so recycling
    // it then would destroy the returned bitmap.
    if (scaleBitmap != this && !isRecycled) {
        recycle()
    }
    return scaleBitmap
}

/**
 * 放大缩小图片
 *
 * @param ratio  缩放百分比
 * @return 缩放后的位图
 */
fun Bitmap.scaleBitmap(ratio: Float): Bitmap {
    val width = this.width
    val height = this.height
    val matrix = Matrix()
    // Equal factors keep the aspect ratio; a ratio of 0.5 turns a 200x100 bitmap into 100x50.
    matrix.preScale(ratio, ratio)
    val bitmap = Bitmap.createBitmap(this, 0, 0, width, height, matrix, false)
    if (bitmap == this) {
        return bitmap
    } else {
        recycle()
    }
    return bitmap
}

/**
 * Bitmap对象实现上下颠倒的vMirrorBitmap
 *
 * @return vMirrorBitmap后的Bitmap对象
 */
fun Bitmap.vMirrorBitmap(): Bitmap {
    val width = this.width
    val height = this.height
    val matrix = Matrix()
    // A left-right flip turned by 180° is the upside-down image.
    matrix.preScale(-1f, 1f)
    val bitmap = Bitmap.createBitmap(this, 0, 0, width, height, matrix, false)
    // rotateBitmap recycles the mirrored intermediate when it makes a new bitmap, so only the
    // final result stays alive.
    val flipBitmap = bitmap.rotateBitmap(180f)
    if (flipBitmap == this) {
        return flipBitmap
    } else {
        recycle()
    }
    return flipBitmap
}

/**
 * Bitmap对象实现左右颠倒的方法
 *
 * @return hMirrorBitmap后的Bitmap对象
 */
fun Bitmap.hMirrorBitmap(): Bitmap {
    val width = this.width
    val height = this.height
    val matrix = Matrix()
    // An upside-down flip turned by 180° is the left-right image.
    matrix.preScale(1f, -1f)
    val bitmap = Bitmap.createBitmap(this, 0, 0, width, height, matrix, false)
    // As in vMirrorBitmap, the intermediate is recycled inside rotateBitmap.
    val flipBitmap = bitmap.rotateBitmap(180f)
    if (flipBitmap == this) {
        return flipBitmap
    } else {
        recycle()
    }
    return flipBitmap
}

/**
 * Bitmap对象实现旋转功能
 *
 * @param angle  旋转角度
 * @return 旋转后的Bitmap对象
 */
fun Bitmap.rotateBitmap(angle: Float): Bitmap {
    val width = this.width
    val height = this.height
    val matrix = Matrix()
    // createBitmap sizes the output to the rotated bounds, so turning a 200x100 bitmap by 90
    // degrees yields a 100x200 bitmap.
    matrix.setRotate(angle)
    val bitmap = Bitmap.createBitmap(this, 0, 0, width, height, matrix, false)
    if (bitmap == this) {
        return bitmap
    } else {
        recycle()
    }
    return bitmap// 旋转后的Bitmap对象
}

/**
 * 保存图片
 *
 * @param dirPath       保存的路径
 * @param fileName      图片名称
 * @param quality       图片质量
 * @param sendBroadcast 是否通知媒体库扫描
 */
fun Bitmap.saveBitmap(context: Context, dirPath: String, fileName: String, quality: Int = 90, sendBroadcast: Boolean = false): Boolean {
    val folder = File(dirPath)
    if (!folder.exists()) {
        folder.mkdirs()//创建文件夹
    }
    val file = File(folder, fileName)
    try {
        if (!file.exists()) {
            file.createNewFile()//创建文件
        }
       val bos = BufferedOutputStream(FileOutputStream(file))
        // The format is always JPEG, whatever the file name says, so any transparency is lost;
        // quality is the 0–100 value given to compress.
        compress(Bitmap.CompressFormat.JPEG, quality, bos)
        bos.flush()
        bos.close()
        // The scan request goes out only after the stream is closed, so the scanner sees the
        // complete file.
        if (sendBroadcast) {
            val uri = Uri.fromFile(file)
            context.sendBroadcast(Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri))
        }
        return true
    } catch (e: IOException) {
        e.printStackTrace()
    }
    return false
}
