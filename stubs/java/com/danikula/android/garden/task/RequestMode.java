// Replacement for the android-garden library (not served): how AsynkRequestExecutor treats a request
// of a class that is already queued or running.
package com.danikula.android.garden.task;

public enum RequestMode {
    /** Always runs the request. */
    ALWAYS_NEW,
    /** Drops the request while one of the same class is queued or running. */
    SKIP_IF_RUNNING
}
