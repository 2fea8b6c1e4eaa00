/*
 * Adapts the executor's callbacks into overridable no-op hooks. A success calls onRequestSuccess
 * and then onRequestFinish. A cancel calls only onRequestFinish. An error is sorted into
 * onServerApiError or onTransportError, then onRequestFinish.
 */
package by.obtevan.gifstory.transport;

import android.util.Log;

import com.danikula.android.garden.task.OnRequestListener;
import com.danikula.android.garden.task.Request;

public class OnBaseRequestListener implements OnRequestListener {
    
    private static final String LOG_TAG = OnBaseRequestListener.class.getName();
    
    @Override
    public void onRequestSuccess(Request request, int requestId, Object result) {
        // The subclass's result handling runs before the finish hook.
        onRequestSuccess(request, result);
        onRequestFinish(request);
    }

    protected void onRequestSuccess(Request request, Object result) {
    }

    @Override
    public void onRequestCancel(Request request, int requestId) {
        onRequestFinish(request);
    }
  
    @Override
    public void onRequestError(Request request, int requestId, Exception error) {
        Log.e(LOG_TAG, "Request error of "+request, error);
        if (error instanceof TransportException) {
            TransportException transportError = (TransportException) error;
            // A transport failure marked as an internal server error is re-wrapped as a
            // ServerApiException with the same HTTP status. Subclasses then see it in
            // onServerApiError, not in onTransportError.
            if (transportError.isServerInternalError()) {
                int status = transportError.getHttpStatus();
                String message = "500 Internal Server Error";
                ServerApiException serverError = new ServerApiException(status, message, "", error);
                onServerApiError(request, serverError);
            } else {
                onTransportError(request, transportError);
            }
        } else if (error instanceof ServerApiException) {
            ServerApiException serverError = (ServerApiException) error;
            onServerApiError(request, serverError);
        } else {
            Log.e(LOG_TAG,"Undefined programming error. request: " + request, error);
            // Any other exception type escapes as IllegalStateException, so onRequestFinish is not
            // called for it.
            throw new IllegalStateException("Undefined programming error!", error);
        }
        onRequestFinish(request);
    }

    protected void onServerApiError(Request request, ServerApiException serverError) {
    }

    protected void onTransportError(Request request, TransportException error) {
    }

    protected void onRequestFinish(Request request) {
    }

}
