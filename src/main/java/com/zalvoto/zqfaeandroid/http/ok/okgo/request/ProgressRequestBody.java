/*
 * Content type and length come from the wrapped body; only writeTo differs, placing a counting
 * sink between the wrapped body and OkHttp's sink and posting each report to OkGo's main-thread
 * Handler.
 */
package com.zalvoto.zqfaeandroid.http.ok.okgo.request;

import com.zalvoto.zqfaeandroid.http.ok.okgo.OkGo;
import com.zalvoto.zqfaeandroid.http.ok.okgo.callback.AbsCallback;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;

/**
 * 统计写出字节数的请求体，约每 100ms 在主线程回调一次 upProgress，写完再回调一次
 */
class ProgressRequestBody extends RequestBody {

    private static final long INTERVAL_MS = 100;

    private final RequestBody delegate;
    private final AbsCallback<?> callback;

    ProgressRequestBody(RequestBody delegate, AbsCallback<?> callback) {
        this.delegate = delegate;
        this.callback = callback;
    }

    @Override
    public MediaType contentType() {
        return delegate.contentType();
    }

    @Override
    public long contentLength() throws IOException {
        return delegate.contentLength();
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        final long total = contentLength();
        final long start = System.currentTimeMillis();
        // An array because the anonymous sink must change these counters and can capture only
        // effectively final locals.
        final long[] state = {0, start, 0}; // 已写字节, 上次回调时间, 上次回调时已写字节
        BufferedSink counting = Okio.buffer(new ForwardingSink(sink) {
            @Override
            public void write(Buffer source, long byteCount) throws IOException {
                super.write(source, byteCount);
                state[0] += byteCount;
                long now = System.currentTimeMillis();
                // Example: 51200 bytes written since a report 100 ms ago give a speed of 51200 *
                // 1000 / 100 = 512000 bytes per second.
                if (now - state[1] >= INTERVAL_MS) {
                    report(state[0], total, now - state[1], state[0] - state[2], false);
                    state[1] = now;
                    state[2] = state[0];
                }
            }
        });
        delegate.writeTo(counting);
        // The buffered sink holds the tail of the data until flushed; without this the last bytes
        // would neither reach OkHttp nor be counted.
        counting.flush();
        report(state[0], total, System.currentTimeMillis() - start, state[0], true);
    }

    private void report(long current, long total, long elapsedMs, long bytes, boolean done) {
        // Example: 300 of 1200 bytes give 0.25; with an unknown length (-1) progress stays 0 until
        // the final report sets 1. Math.max keeps a zero elapsed time from dividing by zero.
        final float progress = total > 0 ? Math.min(1f, current / (float) total) : (done ? 1f : 0f);
        final long speed = bytes * 1000 / Math.max(1, elapsedMs);
        OkGo.getInstance().getDelivery().post(
                () -> callback.upProgress(current, total, progress, speed));
    }
}
