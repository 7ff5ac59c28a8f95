// Small working replacement of SimpleCropView's LoadCallback, not available here.
package com.isseiaoki.simplecropview.callback;

public interface LoadCallback {
    void onSuccess();

    void onError(Throwable e);
}
