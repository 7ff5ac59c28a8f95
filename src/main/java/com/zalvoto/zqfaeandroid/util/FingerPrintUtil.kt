/*
 * Checks whether fingerprint authentication is usable and runs it through
 * FingerprintManagerCompat. Status is reported as maps built by r2Client with isSuccess, resCode
 * and resMsg keys. Both supportDevice and verify first call initialize, which checks the SDK level
 * and permission and caches the managers in object fields shared by every caller. verify keeps one
 * CancellationSignal in a field until cancel clears it, and forwards each authentication callback
 * to the listener. Codes 1 to 5 mean the device is not ready, and negative codes come from caught
 * exceptions.
 */
package com.zalvoto.zqfaeandroid.util

import android.Manifest
import android.annotation.TargetApi
import android.app.KeyguardManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import androidx.core.content.ContextCompat
import androidx.core.hardware.fingerprint.FingerprintManagerCompat
import androidx.core.os.CancellationSignal
import java.util.HashMap

@TargetApi(23)
object FingerPrintUtil {

    // 指纹管理
    private var fingerprintManager: FingerprintManagerCompat? = null
    /**
     * Created by verify when absent and shared until cancel clears it, so a new signal is made
     * only after cancel.
     */
    private var cancellationSignal: CancellationSignal? = null
    private var keyguardManager: KeyguardManager? = null

    /**
     * 检查设备是否支持指纹功能
     */
    fun supportDevice(context: Context): Map<String, Any> {
        // 初始化指纹模块
        val initializeMap = initialize(context)
        // A failed initialize result is returned unchanged, so callers see its code, such as 2
        // when the permission is missing.
        if (initializeMap["isSuccess"] as Boolean != true) return initializeMap

        // Checks run in order (hardware, enrolled fingerprints, secure lock screen), and the first
        // that fails decides the code, 3, 4 or 5.
        try {
            // 设备是否支持指纹模块
            if (fingerprintManager?.isHardwareDetected != true) {
                return r2Client(false, 3)
            }
            // 是否录入指纹
            if (fingerprintManager?.hasEnrolledFingerprints() != true) {
                return r2Client(false, 4)
            }
            // 设备是否设置锁屏密码
            if (keyguardManager?.isKeyguardSecure() != true) {
                return r2Client(false, 5)
            }
        } catch (e: Exception) {
            return r2Client(false, -998)
        }
        // When all checks pass, the success map from initialize, with code 0, is returned.
        return initializeMap
    }

    /**
     * 验证指纹
     */
    fun verify(context: Context, listener: FingerPrintListener?) {
        // 初始化指纹模块
        val initializeMap = initialize(context)
        // On a failed initialize this returns without calling the listener at all, not even
        // onStart.
        if (initializeMap["isSuccess"] as Boolean != true) return

        try {
            if (cancellationSignal == null) {
                cancellationSignal = CancellationSignal()
            }
            listener?.onStart()
            // No crypto object is passed and flags are 0, so only the fingerprint match is
            // reported.
            fingerprintManager?.authenticate(
                null, 0, cancellationSignal,
                object : FingerprintManagerCompat.AuthenticationCallback() {
                    //多次指纹密码验证错误后，进入此方法；并且，不能短时间内调用指纹验证
                    override fun onAuthenticationError(errMsgId: Int, errString: CharSequence?) {
                        super.onAuthenticationError(errMsgId, errString)
                        listener?.onError(errMsgId, errString?.toString() ?: "")
                    }
                    //指纹验证失败；可再验，可能失败多次会进入 onAuthenticationError 回调
                    override fun onAuthenticationFailed() {
                        super.onAuthenticationFailed()
                        listener?.onFailed()
                    }
                    //返回多次尝试失败的错误信息
                    override fun onAuthenticationHelp(helpMsgId: Int, helpString: CharSequence?) {
                        super.onAuthenticationHelp(helpMsgId, helpString)
                        listener?.onHelp(helpMsgId, helpString?.toString() ?: "")
                    }
                    //返回指纹验证成功信息，验证的结果对象
                    override fun onAuthenticationSucceeded(result: FingerprintManagerCompat.AuthenticationResult) {
                        super.onAuthenticationSucceeded(result)
                        listener?.onSuccess(result)
                    }
                }, null)
        } catch (e: Exception) {
            // 验证指纹时出现未知错误
            Log.d("Gf_FingerprintUtil", r2Client(false, -997).toString())
            // The same failure is reported to the listener as code -997, with its message taken
            // from r2Client.
            listener?.onError(-997, r2Client(false, -997)["resMsg"] as String)
        }
    }

    /**
     * 取消验证指纹
     */
    fun cancel() {
        cancellationSignal?.cancel()
        // Clearing the field makes the next verify create a fresh signal.
        cancellationSignal = null
    }

    /**
     * 初始化指纹模块
     */
    private fun initialize(context: Context): Map<String, Any> {
        // 安卓版本不支持指纹
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // Below API 23 (Android 6.0), code 1 is returned before any manager is created.
            return r2Client(false, 1)
        }
        // 检查请求权限
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.USE_FINGERPRINT)
            != PackageManager.PERMISSION_GRANTED) {
            // The permission check comes before the managers are created, so a denied permission
            // never creates them.
            return r2Client(false, 2)
        }
        // 初始化指纹模块
        try {
            // The managers are created once and cached; later calls with another Context keep the
            // first ones.
            if (fingerprintManager == null) {
                fingerprintManager = FingerprintManagerCompat.from(context)
            }
            if (keyguardManager == null) {
                keyguardManager =
                        context.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
            }
        } catch (e: Exception) {
            Log.d("Gf_FingerprintUtil", "Initialize FingerprintUtil Failed! Exception: ${e.localizedMessage}")
            // Both fields are cleared on failure so that the next call tries to create them again.
            fingerprintManager = null
            keyguardManager = null
            return r2Client(false, -999)
        }
        return r2Client(true, 0)
    }

    /**
     * 通用返回值
     */
    private fun r2Client(isSuccess: Boolean, resCode: Int): Map<String, Any> {
        // A new map is built on each call, and any code outside the listed cases gets the generic
        // message.
        val map = HashMap<String, Any>()
        map["isSuccess"] = isSuccess
        map["resCode"] = resCode
        val resMsg: String
        when(resCode) {
            0 -> resMsg = "成功"
            1 -> resMsg = "仅支持安卓 6.0 及其以上系统"
            2 -> resMsg = "指纹识别需要传感器权限"
            3 -> resMsg = "设备不支持指纹识别"
            4 -> resMsg = "未录入指纹"
            5 -> resMsg = "未设置手机锁屏密码"
            -999 -> resMsg = "初始化指纹模块失败"  // Android版本检查通过，初始化指纹模块异常
            -998 -> resMsg = "判断设备是否支持指纹模块失败"
            -997 -> resMsg = "验证指纹时出现未知错误"  // 验证指纹时出现未知错误
            else -> resMsg = "未知异常"
        }
        map["resMsg"] = resMsg
        return map
    }

}
