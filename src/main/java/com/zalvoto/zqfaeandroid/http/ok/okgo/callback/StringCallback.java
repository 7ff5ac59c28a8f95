/*
 * Turns the whole response body into one String, decoded with the charset the response declares.
 */
package com.zalvoto.zqfaeandroid.http.ok.okgo.callback;

import okhttp3.Response;

/**
 * 把响应体读成字符串
 */
public abstract class StringCallback extends AbsCallback<String> {

    @Override
    public String convertSuccess(Response response) throws Exception {
        return response.body().string();
    }
}
