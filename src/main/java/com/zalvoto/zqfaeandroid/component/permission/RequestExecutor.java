package com.zalvoto.zqfaeandroid.component.permission;

/** Handed to a Rationale to continue or stop a pending permission request. */
public interface RequestExecutor {

    /** Goes on and asks the system for the permissions. */
    void execute();

    /** Stops the request; the denied permissions are reported to onDenied. */
    void cancel();
}
