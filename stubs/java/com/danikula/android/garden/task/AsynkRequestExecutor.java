// Replacement for the android-garden library (not served): runs each submitted Request on a background
// thread and reports its success, error or cancel to every added OnRequestListener on the main thread.
package com.danikula.android.garden.task;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.util.Log;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class AsynkRequestExecutor {

    private static final String LOG_TAG = AsynkRequestExecutor.class.getName();

    /** What submit returns for a request that SKIP_IF_RUNNING drops. */
    private static final int NO_REQUEST_ID = -1;

    private final Context context;
    private final boolean debug;
    private final Handler uiThreadHandler = new Handler(Looper.getMainLooper());
    private final ExecutorService threads = Executors.newCachedThreadPool(new DaemonThreadFactory());
    private final List<OnRequestListener> listeners = new CopyOnWriteArrayList<OnRequestListener>();
    /** Requests queued or running, by id, until their outcome is delivered. */
    private final Map<Integer, Request> submitted = new LinkedHashMap<Integer, Request>();
    private int lastRequestId = 0;

    /**
     * With debug set, each submitted request and its outcome are logged.
     */
    public AsynkRequestExecutor(Context context, boolean debug) {
        this.context = context.getApplicationContext();
        this.debug = debug;
    }

    public int submit(Request request, RequestMode mode) {
        int requestId;
        synchronized (submitted) {
            if (mode == RequestMode.SKIP_IF_RUNNING && isSubmitted(request.getClass())) {
                log("Skipped, one of its class is running: " + request);
                return NO_REQUEST_ID;
            }
            requestId = ++lastRequestId;
            submitted.put(requestId, request);
        }
        log("Submitted #" + requestId + ": " + request);
        threads.execute(new RequestTask(requestId, request));
        return requestId;
    }

    public void addListener(OnRequestListener listener) {
        listeners.add(listener);
    }

    public void removeListener(OnRequestListener listener) {
        listeners.remove(listener);
    }

    public boolean isAnyRequestSubmitted(Class<? extends Request>... requestClasses) {
        for (Class<? extends Request> requestClass : requestClasses) {
            if (isSubmitted(requestClass)) {
                return true;
            }
        }
        return false;
    }

    private boolean isSubmitted(Class<? extends Request> requestClass) {
        synchronized (submitted) {
            for (Request request : submitted.values()) {
                if (request.getClass() == requestClass) {
                    return true;
                }
            }
        }
        return false;
    }

    private void log(String message) {
        if (debug) {
            Log.d(LOG_TAG, message);
        }
    }

    private final class RequestTask implements Runnable {

        private final Request request;
        private final RequestResultReceiver resultReceiver;

        private RequestTask(int requestId, Request request) {
            this.request = request;
            this.resultReceiver = new RequestResultReceiver(requestId, request);
        }

        @Override
        public void run() {
            try {
                request.execute(context, resultReceiver, uiThreadHandler);
            } catch (RuntimeException e) {
                request.onError(resultReceiver, e);
            } finally {
                // A request that ends without reporting counts as canceled.
                if (!resultReceiver.isReported()) {
                    resultReceiver.send(Request.RESULT_CANCEL, null);
                }
            }
        }
    }

    private final class RequestResultReceiver extends ResultReceiver {

        private final int requestId;
        private final Request request;
        private volatile boolean reported;

        private RequestResultReceiver(int requestId, Request request) {
            super(uiThreadHandler);
            this.requestId = requestId;
            this.request = request;
        }

        boolean isReported() {
            return reported;
        }

        /**
         * Posts the outcome to the main thread itself, as Robolectric's ResultReceiver delivers it
         * on the sending thread.
         */
        @Override
        public void send(final int resultCode, final Bundle resultData) {
            reported = true;
            uiThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    onReceiveResult(resultCode, resultData);
                }
            });
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            synchronized (submitted) {
                submitted.remove(requestId);
            }
            log("Finished #" + requestId + " with code " + resultCode + ": " + request);
            for (OnRequestListener listener : listeners) {
                switch (resultCode) {
                    case Request.RESULT_SUCCESS:
                        listener.onRequestSuccess(request, requestId, resultData.getSerializable(Request.EXTRA_RESULT));
                        break;
                    case Request.RESULT_ERROR:
                        listener.onRequestError(request, requestId, (Exception) resultData.getSerializable(Request.EXTRA_ERROR));
                        break;
                    default:
                        listener.onRequestCancel(request, requestId);
                        break;
                }
            }
        }
    }

    private static final class DaemonThreadFactory implements ThreadFactory {

        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "AsynkRequestExecutor");
            thread.setDaemon(true);
            return thread;
        }
    }
}
