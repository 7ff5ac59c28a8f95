/*
 * Callbacks forwarded by FingerPrintUtil.verify, with CharSequence messages converted to strings
 * and null turned into an empty string.
 */
package com.zalvoto.zqfaeandroid.util

import androidx.core.hardware.fingerprint.FingerprintManagerCompat

interface FingerPrintListener {

    fun onStart()
    fun onError(errMsgId: Int, errString: String)
    fun onFailed()
    fun onHelp(helpMsgId: Int, helpString: String)
    fun onSuccess(result: FingerprintManagerCompat.AuthenticationResult)

}
