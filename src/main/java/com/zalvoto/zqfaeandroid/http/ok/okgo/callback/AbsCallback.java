package com.zalvoto.zqfaeandroid.http.ok.okgo.callback;

import okhttp3.Call;
import okhttp3.Response;

/**
 * 请求回调：convertSuccess 在子线程执行，其余方法都在主线程执行
 * 顺序：onSuccess 或 onError，然后总是 onAfter
 */
public abstract class AbsCallback<T> {

    /** 把 2xx 响应转换成结果，抛出异常则走 onError */
    public abstract T convertSuccess(Response response) throws Exception;

    public abstract void onSuccess(T t, Call call, Response response);

    /** 网络失败、非 2xx 或转换失败；网络失败时 response 为 null */
    public void onError(Call call, Response response, Exception e) {
    }

    /** 成功时 e 为 null，失败时 t 为 null */
    public void onAfter(T t, Exception e) {
    }

    /** 上传进度，progress 为 0..1，networkSpeed 为字节/秒 */
    public void upProgress(long currentSize, long totalSize, float progress, long networkSpeed) {
    }
}
