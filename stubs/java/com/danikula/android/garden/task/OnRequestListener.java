// Replacement for the android-garden library (not served): receives, on the main thread, the outcome
// of every request that AsynkRequestExecutor runs.
package com.danikula.android.garden.task;

public interface OnRequestListener {

    void onRequestSuccess(Request request, int requestId, Object result);

    void onRequestCancel(Request request, int requestId);

    void onRequestError(Request request, int requestId, Exception error);
}
