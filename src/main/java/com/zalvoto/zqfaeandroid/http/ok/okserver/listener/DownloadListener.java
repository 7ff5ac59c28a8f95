/*
 * Receives callbacks posted by DownloadManager; onFinish follows the last onProgress, and errorMsg
 * is the exception's message or, without one, its toString.
 */
package com.zalvoto.zqfaeandroid.http.ok.okserver.listener;

import com.zalvoto.zqfaeandroid.http.ok.okserver.download.DownloadInfo;

/**
 * 下载监听，所有方法都在主线程回调
 */
public abstract class DownloadListener {

    /** 下载中约每 100ms 一次，完成时再一次 */
    public abstract void onProgress(DownloadInfo downloadInfo);

    public abstract void onFinish(DownloadInfo downloadInfo);

    public abstract void onError(DownloadInfo downloadInfo, String errorMsg, Exception e);
}
