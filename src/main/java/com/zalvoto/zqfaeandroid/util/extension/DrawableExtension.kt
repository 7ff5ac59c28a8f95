/*
 * Turns a Drawable into a Bitmap. A BitmapDrawable returns its own backing bitmap, shared and not
 * copied. Any other drawable is drawn onto a new ARGB_4444 bitmap. A null receiver or any
 * exception gives null.
 */
package com.zalvoto.zqfaeandroid.util.extension

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable

/**
 * Desc：使用Extension将Drawable转换为Bitmap
 *
 */
fun Drawable?.toBitmap(): Bitmap? {
    try {
        if(this==null){
            return null
        }
        if (this is BitmapDrawable) {
            return this.bitmap
        }
        //其他的Drawable或得到宽，高
        val width=if (this.intrinsicWidth <= 0) 50 else this.intrinsicWidth
        val height=if (this.intrinsicHeight <= 0) 50 else this.intrinsicHeight
        //获取到图片的宽跟高
        val bitmap=Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444)
        val canvas=Canvas(bitmap)
        this.setBounds(0, 0, canvas.width, canvas.height)
        this.draw(canvas)
        return bitmap
    } catch (e: Exception) {
        return null
    }
}
