/*
 * Supplies the download manager, first starting DownloadService if it is not running. It then sets
 * three core pool threads and the app's file disk directory as the target folder, and reapplies
 * both settings on every call.
 */
package com.zalvoto.zqfaeandroid.http

import android.content.Intent
import com.zalvoto.zqfaeandroid.application.AppApplication
import com.zalvoto.zqfaeandroid.http.ok.okgo.OkGo
import com.zalvoto.zqfaeandroid.http.ok.okserver.download.DownloadManager
import com.zalvoto.zqfaeandroid.http.ok.okserver.download.DownloadService

internal object WebRequestDownloadManagerProvider : () -> DownloadManager {

    override fun invoke(): DownloadManager {

        val context = OkGo.getContext()

        if (!DownloadService.isServiceRunning(context)) {

            context.startService(Intent(context, DownloadService::class.java))
        }

        val downloadManager = DownloadService.getDownloadManager()
        downloadManager.threadPool.corePoolSize = 3
        downloadManager.targetFolder = AppApplication.instance.fileDiskDir

        return downloadManager
    }
}
