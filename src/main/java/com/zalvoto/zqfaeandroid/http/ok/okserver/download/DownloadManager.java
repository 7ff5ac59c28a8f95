/*
 * Keeps download tasks keyed by URL and runs them on its own thread pool. addTask only records a
 * task. startAllTask queues those not waiting, running or finished, and each runs download, which
 * fetches synchronously through the request's getCall and streams the body to a file. Progress,
 * finish and error are posted to OkGo's main-thread Handler, and removeAllTask stops work through
 * a removed flag plus cancelling the future and the call.
 */
package com.zalvoto.zqfaeandroid.http.ok.okserver.download;

import android.os.Environment;

import com.zalvoto.zqfaeandroid.http.ok.okgo.OkGo;
import com.zalvoto.zqfaeandroid.http.ok.okgo.request.BaseRequest;
import com.zalvoto.zqfaeandroid.http.ok.okserver.listener.DownloadListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Call;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * 下载管理：单例，任务以 url 区分，在线程池中把响应体写到 targetFolder/fileName
 * 监听都在主线程回调
 */
public class DownloadManager {

    private static final long PROGRESS_INTERVAL_MS = 100;

    private static volatile DownloadManager instance;

    /**
     * Guarded by the synchronized methods; insertion order makes getAllTask list tasks in the
     * order they were added.
     */
    private final Map<String, DownloadInfo> tasks = new LinkedHashMap<>();
    private final ThreadPoolExecutor threadPool;
    private volatile String targetFolder;

    private DownloadManager() {
        // 队列无界，实际线程数由 corePoolSize 决定
        final AtomicInteger count = new AtomicInteger();
        // Example: with five tasks started, three run and two wait in the queue. With core timeout
        // allowed, idle threads end after 60 seconds, and daemon threads do not keep the process
        // alive.
        threadPool = new ThreadPoolExecutor(3, Integer.MAX_VALUE, 60, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(), runnable -> {
                    Thread thread = new Thread(runnable, "okserver-download-" + count.incrementAndGet());
                    thread.setDaemon(true);
                    return thread;
                });
        threadPool.allowCoreThreadTimeOut(true);
    }

    public static DownloadManager getInstance() {
        if (instance == null) {
            synchronized (DownloadManager.class) {
                if (instance == null) instance = new DownloadManager();
            }
        }
        return instance;
    }

    public ThreadPoolExecutor getThreadPool() {
        return threadPool;
    }

    public String getTargetFolder() {
        return targetFolder;
    }

    public void setTargetFolder(String targetFolder) {
        this.targetFolder = targetFolder;
    }

    /**
     * 同一 url 已有任务时保留原任务，只换监听
     * request 写成 BaseRequest<File, ?>，这样 Kotlin 中 OkGo.get(url) 不写类型参数也能推断
     */
    public synchronized void addTask(String fileName, String url, BaseRequest<File, ?> request,
                                     DownloadListener listener) {
        DownloadInfo info = tasks.get(url);
        if (info == null) {
            tasks.put(url, new DownloadInfo(url, fileName, request, listener));
        } else if (listener != null) {
            // A null listener keeps the existing one; the new fileName and request are dropped.
            info.listener = listener;
        }
    }

    public synchronized List<DownloadInfo> getAllTask() {
        return new ArrayList<>(tasks.values());
    }

    /** 开始所有未完成且未在进行的任务（含失败的） */
    public synchronized void startAllTask() {
        for (DownloadInfo info : tasks.values()) {
            int state = info.state;
            if (state == DownloadInfo.WAITING || state == DownloadInfo.DOWNLOADING
                    || state == DownloadInfo.FINISH) continue;
            // Marked WAITING before submission, so a second startAllTask while this task is queued
            // does not submit it again.
            info.state = DownloadInfo.WAITING;
            info.future = threadPool.submit(() -> download(info));
        }
    }

    /** 取消进行中的任务并移除所有任务，已下载完的文件保留 */
    public synchronized void removeAllTask() {
        for (DownloadInfo info : tasks.values()) {
            // Set first: a queued task returns as soon as it runs, and one mid-transfer sees the
            // flag after its call is cancelled and ends silently. cancel(false) never interrupts a
            // running thread.
            info.removed = true;
            if (info.future != null) info.future.cancel(false);
            Call call = info.call;
            if (call != null) call.cancel();
        }
        tasks.clear();
    }

    private void download(DownloadInfo info) {
        if (info.removed) return;
        info.state = DownloadInfo.DOWNLOADING;
        info.progress = 0;
        File file = null;
        try {
            // Read once, so changing targetFolder affects only tasks that start later.
            String folder = targetFolder;
            if (folder == null) {
                folder = Environment.getExternalStorageDirectory() + File.separator + "download";
            }
            File dir = new File(folder);
            if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("Cannot create " + dir);
            File target = new File(dir, info.fileName);

            Call call = info.request.getCall();
            // Storing the call before checking removed pairs with removeAllTask setting removed
            // before reading call: whichever runs second sees the other's write and cancels the
            // call.
            info.call = call;
            if (info.removed) call.cancel();
            // execute blocks this pool thread; a cancelled call throws and ends in the catch
            // below.
            try (Response response = call.execute()) {
                if (!response.isSuccessful()) {
                    throw new IOException("HTTP " + response.code() + " " + response.message());
                }
                ResponseBody body = response.body();
                long total = body.contentLength();
                long done = 0;
                long lastReport = 0;
                byte[] buffer = new byte[8192];
                file = target; // 打开后失败才删除
                try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(target)) {
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                        done += n;
                        // Example: 250 of 1000 bytes sets 0.25; with an unknown length (-1)
                        // progress stays 0 until the end. lastReport starts at 0, so the first
                        // chunk reports at once.
                        if (total > 0) info.progress = Math.min(1f, done / (float) total);
                        long now = System.currentTimeMillis();
                        if (now - lastReport >= PROGRESS_INTERVAL_MS) {
                            lastReport = now;
                            postProgress(info);
                        }
                    }
                }
            }
            file = null; // 已写完，之后不再删除
            info.progress = 1f;
            info.state = DownloadInfo.FINISH;
            postProgress(info);
            // Both go through the same Handler, so the listener gets the final progress before
            // onFinish.
            post(info, () -> info.listener.onFinish(info));
        } catch (Exception e) {
            if (file != null) file.delete();
            // A removed task ends in NONE without any callback, since its failure is the
            // cancellation itself.
            if (info.removed) {
                info.state = DownloadInfo.NONE;
                return;
            }
            info.state = DownloadInfo.ERROR;
            String msg = e.getMessage() != null ? e.getMessage() : e.toString();
            post(info, () -> info.listener.onError(info, msg, e));
        }
    }

    private void postProgress(DownloadInfo info) {
        post(info, () -> info.listener.onProgress(info));
    }

    /** 在主线程回调；任务已移除或没有监听时跳过 */
    private void post(DownloadInfo info, Runnable action) {
        OkGo.getInstance().getDelivery().post(() -> {
            // Checked on the main thread when the action runs, and the action reads info.listener
            // then, so a listener replaced by addTask in the meantime is the one called.
            if (!info.removed && info.listener != null) action.run();
        });
    }
}
