package com.zalvoto.zqfaeandroid.component.permission;

import java.util.List;

/**
 * Called with the result of a permission request: by onGranted with all requested permissions,
 * by onDenied with the permissions that were not granted.
 */
public interface Action {

    void onAction(List<String> permissions);
}
