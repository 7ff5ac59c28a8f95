package com.zalvoto.zqfaeandroid.component.permission;

import android.content.Context;

import java.util.List;

/**
 * Called before the system prompt when some permissions need an explanation. The implementation
 * must call executor.execute() to go on with the request, or executor.cancel() to stop it.
 */
public interface Rationale {

    void showRationale(Context context, List<String> permissions, RequestExecutor executor);
}
