// Replacement for the android-garden library (not served): the base of a background request. Its
// execute reports through onSuccess or onError to the ResultReceiver that AsynkRequestExecutor gives it.
package com.danikula.android.garden.task;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import java.io.Serializable;

public abstract class Request implements Serializable {

    static final int RESULT_SUCCESS = 1;
    static final int RESULT_ERROR = 2;
    static final int RESULT_CANCEL = 3;

    static final String EXTRA_RESULT = "result";
    static final String EXTRA_ERROR = "error";

    private final boolean deliverResult;

    protected Request() {
        this(false);
    }

    /**
     * Without deliverResult the listeners get a null result on success.
     */
    protected Request(boolean deliverResult) {
        this.deliverResult = deliverResult;
    }

    public abstract void execute(Context context, ResultReceiver callback, Handler uiThreadHandler);

    protected void onSuccess(ResultReceiver callback, Object result) {
        Bundle data = new Bundle();
        if (deliverResult) {
            data.putSerializable(EXTRA_RESULT, (Serializable) result);
        }
        callback.send(RESULT_SUCCESS, data);
    }

    protected void onError(ResultReceiver callback, Exception error) {
        Bundle data = new Bundle();
        data.putSerializable(EXTRA_ERROR, error);
        callback.send(RESULT_ERROR, data);
    }

    public boolean isSame(Class<? extends Request>... requestClasses) {
        for (Class<? extends Request> requestClass : requestClasses) {
            if (getClass() == requestClass) {
                return true;
            }
        }
        return false;
    }
}
