/*
 * Builds POST requests whose body depends on what was set. upJson wins and ignores parameters and
 * files. Added files produce a multipart form with the parameters first. Otherwise the parameters
 * form a URL-encoded form, which is empty when there are none.
 */
package com.zalvoto.zqfaeandroid.http.ok.okgo.request;

import java.io.File;
import java.net.URLConnection;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * POST 请求：有 json 时发 json；有文件时发 multipart（参数 + 文件）；否则发表单
 */
public class PostRequest<T> extends BaseRequest<T, PostRequest<T>> {

    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private static final MediaType OCTET_STREAM = MediaType.parse("application/octet-stream");

    /**
     * null means unset; any other value, even an empty string, is sent as the body.
     */
    private String json;
    /**
     * A list of entries rather than a map, so several files can share one key.
     */
    private final List<Map.Entry<String, File>> files = new ArrayList<>();

    public PostRequest(String url) {
        super(url);
    }

    public PostRequest<T> upJson(String json) {
        this.json = json;
        return this;
    }

    /**
     * Calls accumulate; every file in the list goes under the same key, and a null list adds
     * nothing.
     */
    public PostRequest<T> addFileParams(String key, List<File> files) {
        if (files != null) {
            for (File file : files) this.files.add(new AbstractMap.SimpleEntry<>(key, file));
        }
        return this;
    }

    @Override
    protected RequestBody generateRequestBody() {
        if (json != null) return RequestBody.create(JSON, json);
        if (!files.isEmpty()) {
            MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
            for (Map.Entry<String, String> entry : params.entrySet()) {
                builder.addFormDataPart(entry.getKey(), entry.getValue());
            }
            for (Map.Entry<String, File> entry : files) {
                File file = entry.getValue();
                // The file is not read here; its bytes are streamed when the body is written.
                builder.addFormDataPart(entry.getKey(), file.getName(),
                        RequestBody.create(guessMediaType(file.getName()), file));
            }
            return builder.build();
        }
        FormBody.Builder builder = new FormBody.Builder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            builder.add(entry.getKey(), entry.getValue());
        }
        return builder.build();
    }

    @Override
    protected Request generateRequest(RequestBody body) {
        return new Request.Builder().url(url).tag(tag).post(body).build();
    }

    /**
     * Looks the name up in the platform's file name map; a name it does not know, or a type
     * MediaType cannot parse, falls back to application/octet-stream.
     */
    private static MediaType guessMediaType(String fileName) {
        String type = URLConnection.getFileNameMap().getContentTypeFor(fileName);
        MediaType mediaType = type == null ? null : MediaType.parse(type);
        return mediaType == null ? OCTET_STREAM : mediaType;
    }
}
