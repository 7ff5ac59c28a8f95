/*
 * Holds one download's identity, its request and its mutable progress, which DownloadManager reads
 * and writes directly through package-private fields. The volatile fields are written on a
 * download thread and read on the main thread and by removeAllTask.
 */
package com.zalvoto.zqfaeandroid.http.ok.okserver.download;

import com.zalvoto.zqfaeandroid.http.ok.okgo.request.BaseRequest;
import com.zalvoto.zqfaeandroid.http.ok.okserver.listener.DownloadListener;

import java.util.concurrent.Future;

import okhttp3.Call;

/**
 * 一个下载任务，以 url 区分
 */
public class DownloadInfo {

    /**
     * Lifecycle: NONE before starting and after a removed task stops, WAITING once queued,
     * DOWNLOADING while running, then FINISH or ERROR; startAllTask restarts NONE and ERROR.
     */
    static final int NONE = 0;
    static final int WAITING = 1;
    static final int DOWNLOADING = 2;
    static final int FINISH = 3;
    static final int ERROR = 4;

    final String url;
    final String fileName;
    final BaseRequest<?, ?> request;
    volatile DownloadListener listener;

    volatile int state = NONE;
    volatile float progress;
    volatile boolean removed;
    volatile Future<?> future;
    volatile Call call;

    DownloadInfo(String url, String fileName, BaseRequest<?, ?> request, DownloadListener listener) {
        this.url = url;
        this.fileName = fileName;
        this.request = request;
        this.listener = listener;
    }

    public String getUrl() {
        return url;
    }

    public String getFileName() {
        return fileName;
    }

    /** 0..1，总长度未知时下载完成前为 0 */
    public float getProgress() {
        return progress;
    }

    public DownloadListener getListener() {
        return listener;
    }

    public void setListener(DownloadListener listener) {
        this.listener = listener;
    }
}
