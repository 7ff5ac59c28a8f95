/*
 * An upload error handler that accepts any exception, null included, and does nothing.
 */
package com.zalvoto.zqfaeandroid.http

/**
 * Description:<UploadIgnoreError> 忽略上传失败的操作
 */
object UploadIgnoreError : (Exception?) -> Unit {

    override fun invoke(p1: Exception?) {

    }
}
