/*
 * An Android Service that keeps no download state of its own: onCreate and onDestroy set and clear
 * a static running flag, onBind returns null so clients cannot bind, and getDownloadManager hands
 * back the shared DownloadManager.
 */
package com.zalvoto.zqfaeandroid.http.ok.okserver.download;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

/**
 * 下载服务：只标记运行状态，下载由 DownloadManager 的线程池完成
 */
public class DownloadService extends Service {

    private static volatile boolean running;

    public static boolean isServiceRunning(Context context) {
        return running;
    }

    public static DownloadManager getDownloadManager() {
        return DownloadManager.getInstance();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        running = true;
    }

    @Override
    public void onDestroy() {
        running = false;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
