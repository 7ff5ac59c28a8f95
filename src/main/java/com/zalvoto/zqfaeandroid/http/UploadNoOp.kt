/*
 * A parameterless action that does nothing, for uploads needing no extra step.
 */
package com.zalvoto.zqfaeandroid.http

/**
 * Description:<UploadNoOp> 上传后无额外操作
 */
object UploadNoOp : () -> Unit {
    override fun invoke() {

    }
}
