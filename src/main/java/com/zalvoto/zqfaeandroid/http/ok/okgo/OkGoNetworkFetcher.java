/*
 * Lets the Fresco image pipeline load network images through the shared OkHttpClient. fetch turns
 * the fetch state's URI into a GET call, registers a cancellation hook on the producer context and
 * enqueues the call. The OkHttp callback then hands Fresco the body stream, a cancellation or a
 * failure.
 */
package com.zalvoto.zqfaeandroid.http.ok.okgo;

import com.facebook.imagepipeline.image.EncodedImage;
import com.facebook.imagepipeline.producers.BaseNetworkFetcher;
import com.facebook.imagepipeline.producers.BaseProducerContextCallbacks;
import com.facebook.imagepipeline.producers.Consumer;
import com.facebook.imagepipeline.producers.FetchState;
import com.facebook.imagepipeline.producers.NetworkFetcher;
import com.facebook.imagepipeline.producers.ProducerContext;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Fresco 的网络图片获取：经 OkGo 共享的 OkHttpClient 请求，所以图片地址同样按 zqfae.server 改写
 */
public class OkGoNetworkFetcher extends BaseNetworkFetcher<FetchState> {

    @Override
    public FetchState createFetchState(Consumer<EncodedImage> consumer, ProducerContext context) {
        return new FetchState(consumer, context);
    }

    @Override
    public void fetch(FetchState fetchState, final NetworkFetcher.Callback callback) {
        final Call call = OkGo.getInstance().getOkHttpClient().newCall(new Request.Builder().url(fetchState.getUri().toString()).build());
        // A cancellation from the pipeline cancels the OkHttp call, which then ends in onFailure.
        fetchState.getContext().addCallbacks(new BaseProducerContextCallbacks() {
            @Override
            public void onCancellationRequested() {
                call.cancel();
            }
        });
        call.enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call c, IOException e) {
                // isCanceled separates a cancellation started by the pipeline from a real network
                // error.
                if (c.isCanceled()) callback.onCancellation();
                else callback.onFailure(e);
            }

            @Override
            public void onResponse(Call c, Response response) {
                // The body closes when this block ends, so the stream is usable only until
                // callback.onResponse returns; a non-2xx status, or any exception thrown while the
                // stream is read, goes to onFailure.
                try (ResponseBody body = response.body()) {
                    if (!response.isSuccessful()) throw new IOException("HTTP " + response.code() + ": " + c.request().url());
                    callback.onResponse(body.byteStream(), (int) body.contentLength());
                } catch (Exception e) {
                    callback.onFailure(e);
                }
            }
        });
    }
}
