/*
 * Shared builder behind GET and POST requests: setters return the subclass type R so calls chain,
 * and subclasses supply the body and the okhttp Request. execute enqueues on the shared client,
 * converts the response on an OkHttp thread and posts results through OkGo's main-thread Handler.
 * getCall instead returns a bare Call that the caller runs itself, as DownloadManager does.
 */
package com.zalvoto.zqfaeandroid.http.ok.okgo.request;

import android.os.Handler;

import com.zalvoto.zqfaeandroid.http.ok.okgo.OkGo;
import com.zalvoto.zqfaeandroid.http.ok.okgo.callback.AbsCallback;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * 请求基类：url、tag、参数；execute 异步执行并在主线程回调
 * 被 cancelTag 取消的请求不再回调
 */
public abstract class BaseRequest<T, R extends BaseRequest<T, R>> {

    protected final String url;
    protected Object tag;
    /**
     * Insertion order is kept, so parameters go out in the order added; a repeated key replaces
     * its earlier value.
     */
    protected final Map<String, String> params = new LinkedHashMap<>();

    protected BaseRequest(String url) {
        this.url = url;
    }

    @SuppressWarnings("unchecked")
    public R tag(Object tag) {
        this.tag = tag;
        return (R) this;
    }

    @SuppressWarnings("unchecked")
    public R params(Map<String, String> params) {
        if (params != null) this.params.putAll(params);
        return (R) this;
    }

    /** 请求体，没有时返回 null */
    protected abstract RequestBody generateRequestBody();

    protected abstract Request generateRequest(RequestBody body);

    /** 生成 okhttp 的 Call，不带上传进度（下载任务用） */
    public Call getCall() {
        return OkGo.getInstance().getOkHttpClient().newCall(generateRequest(generateRequestBody()));
    }

    public void execute(final AbsCallback<T> callback) {
        RequestBody body = generateRequestBody();
        // Only a request with a body gets upload progress, so GET requests never call upProgress.
        if (body != null) body = new ProgressRequestBody(body, callback);
        Call call = OkGo.getInstance().getOkHttpClient().newCall(generateRequest(body));
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                deliverError(call, null, e, callback);
            }

            @Override
            public void onResponse(Call call, Response response) {
                // The body of a non-2xx response is never read, so it is closed here; onError
                // still gets the response for its code and message.
                if (!response.isSuccessful()) {
                    response.close();
                    deliverError(call, response, new IllegalStateException(
                            "HTTP " + response.code() + " " + response.message()), callback);
                    return;
                }
                T t;
                try {
                    t = callback.convertSuccess(response);
                } catch (Exception e) {
                    deliverError(call, response, e, callback);
                    return;
                } finally {
                    // The response closes whether conversion succeeds or fails, so convertSuccess
                    // must read all it needs before returning.
                    response.close();
                }
                deliver(call, () -> {
                    callback.onSuccess(t, call, response);
                    callback.onAfter(t, null);
                });
            }
        });
    }

    private void deliverError(Call call, Response response, Exception e, AbsCallback<T> callback) {
        deliver(call, () -> {
            callback.onError(call, response, e);
            callback.onAfter(null, e);
        });
    }

    private static void deliver(Call call, Runnable action) {
        // Checked once before posting and again when the main thread runs the action, so a cancel
        // that lands in between still suppresses the callbacks.
        if (call.isCanceled()) return;
        Handler delivery = OkGo.getInstance().getDelivery();
        delivery.post(() -> {
            if (!call.isCanceled()) action.run();
        });
    }
}
