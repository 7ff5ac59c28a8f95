/*
 * Companion helpers that read this app's version name and code, start the system installer for an
 * apk file, and check whether one fixed package is installed.
 */
package com.zalvoto.zqfaeandroid.util

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.core.content.FileProvider
import java.io.File

class PackageUtil {

    companion object {

        // 本程序的版本名称，读不到时为空串
        fun getVersionName(context: Context): String = try {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
        } catch (e: Exception) {
            ""
        }

        // 本程序的版本号，读不到时为0
        @Suppress("DEPRECATION")
        fun getVersionCode(context: Context): Int = try {
            context.packageManager.getPackageInfo(context.packageName, 0).versionCode
        } catch (e: Exception) {
            0
        }

        // 打开安装界面安装apk，文件不存在时返回false
        fun installApp(context: Context, authority: String, filePath: String): Boolean {
            val file = File(filePath)
            if (!file.exists()) return false
            val intent = Intent(Intent.ACTION_VIEW).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // From Android N on, a file Uri cannot be handed to another app, so FileProvider
            // supplies a content Uri under authority, and the installer gets read access to it.
            // That authority has to match a provider declared in the manifest.
            val uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                FileProvider.getUriForFile(context, authority, file)
            } else {
                Uri.fromFile(file)
            }
            intent.setDataAndType(uri, "application/vnd.android.package-archive")
            context.startActivity(intent)
            return true
        }

        // 是否安装了微信
        fun isWeiXinInstalled(context: Context): Boolean = try {
            // getPackageInfo throws when the package is missing, and the catch turns that into
            // false.
            context.packageManager.getPackageInfo("com.tencent.mm", 0) != null
        } catch (e: Exception) {
            false
        }
    }

}
