/*
 * Central entry point for HTTP work: one lazily created instance owns the OkHttpClient that
 * GetRequest, PostRequest, the image fetcher and the download manager all use, plus the
 * main-thread Handler they post callbacks to. Requests start from the static get and post
 * factories and reach the client through getInstance. Every call passes through ServerInterceptor,
 * which reads a system property on each request and can send matching hosts to another server.
 * init must run before getContext returns anything but null.
 */
package com.zalvoto.zqfaeandroid.http.ok.okgo;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.zalvoto.zqfaeandroid.http.ok.okgo.request.GetRequest;
import com.zalvoto.zqfaeandroid.http.ok.okgo.request.PostRequest;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * 网络请求入口：单例，持有全局 Context、共享的 OkHttpClient 和主线程 Handler
 */
public class OkGo {

    /** 设置后（如 "http://127.0.0.1:8080"）把 company.example 下的地址改发到该服务器 */
    public static final String SERVER_PROPERTY = "zqfae.server";

    private static final String COMPANY_HOST = "company.example";

    /**
     * volatile lets the double-checked locking in getInstance hand other threads a fully built
     * instance.
     */
    private static volatile OkGo instance;
    private static Context context;

    private final OkHttpClient okHttpClient;
    private volatile Handler delivery;

    private OkGo() {
        okHttpClient = new OkHttpClient.Builder()
                .addInterceptor(new ServerInterceptor())
                .connectTimeout(60, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .build();
    }

    public static OkGo getInstance() {
        if (instance == null) {
            synchronized (OkGo.class) {
                if (instance == null) instance = new OkGo();
            }
        }
        return instance;
    }

    /** 在 Application.onCreate 中调用 */
    public static void init(Application app) {
        context = app;
    }

    public static Context getContext() {
        return context;
    }

    public static <T> GetRequest<T> get(String url) {
        return new GetRequest<>(url);
    }

    public static <T> PostRequest<T> post(String url) {
        return new PostRequest<>(url);
    }

    public OkHttpClient getOkHttpClient() {
        return okHttpClient;
    }

    /** 主线程 Handler，首次使用时创建 */
    public Handler getDelivery() {
        if (delivery == null) {
            synchronized (this) {
                if (delivery == null) delivery = new Handler(Looper.getMainLooper());
            }
        }
        return delivery;
    }

    /** 取消排队中和执行中 tag 相同的请求 */
    public void cancelTag(Object tag) {
        // A null tag matches nothing. Queued and running calls are both scanned, and BaseRequest
        // checks isCanceled before delivering, so a cancelled request gets no callback at all.
        if (tag == null) return;
        for (Call call : okHttpClient.dispatcher().queuedCalls()) {
            if (tag.equals(call.request().tag())) call.cancel();
        }
        for (Call call : okHttpClient.dispatcher().runningCalls()) {
            if (tag.equals(call.request().tag())) call.cancel();
        }
    }

    /** 是否为 company.example 或其子域名 */
    public static boolean isCompanyHost(String host) {
        // Example: 'company.example' and 'api.company.example' match, while 'notcompany.example'
        // does not, because the suffix check needs the leading dot. host must not be null.
        return host.equals(COMPANY_HOST) || host.endsWith("." + COMPANY_HOST);
    }

    /** 每次请求读取 zqfae.server，把 company.example 及其子域名改写到该地址，保留路径和参数 */
    static class ServerInterceptor implements Interceptor {
        @Override
        public okhttp3.Response intercept(Chain chain) throws IOException {
            Request request = chain.request();
            // Read on every request, so setting or clearing the property takes effect on the next
            // call without rebuilding the client; blank values are ignored.
            String server = System.getProperty(SERVER_PROPERTY);
            if (server != null && !server.trim().isEmpty()) {
                HttpUrl target = HttpUrl.parse(server.trim());
                // The property is parsed before the host check, so an unparsable value makes every
                // request fail, not only company ones.
                if (target == null) throw new IOException("Bad " + SERVER_PROPERTY + ": " + server);
                HttpUrl url = request.url();
                String host = url.host();
                if (isCompanyHost(host)) {
                    HttpUrl newUrl = url.newBuilder()
                            .scheme(target.scheme())
                            .host(target.host())
                            .port(target.port())
                            .build();
                    request = request.newBuilder().url(newUrl).build();
                }
            }
            return chain.proceed(request);
        }
    }
}
