/*
 * Base for background requests. The public execute checks connectivity unless that check is turned
 * off, then gets the shared web client and runs the subclass's execute. The outcome becomes a
 * success or error callback. A non-successful response is turned into a ServerApiException built
 * from its error code, error and reason. A TransportException thrown by the subclass also goes to
 * onError.
 */
package by.obtevan.gifstory.transport.request;

import android.content.Context;
import android.os.Handler;
import android.os.ResultReceiver;

import by.obtevan.gifstory.AppService;
import by.obtevan.gifstory.transport.ServerApiException;
import by.obtevan.gifstory.transport.TransportException;
import by.obtevan.gifstory.transport.WebClient;
import by.obtevan.gifstory.transport.response.Response;

import com.danikula.android.garden.task.Request;
import com.danikula.android.garden.utils.AndroidUtils;

/**
 * Base class for requests executing in background thread
 */
public abstract class TransportRequest extends Request {

    /**
     * True by default. When a subclass sets it false through setCheckOnline, the request runs even
     * with no active connection.
     */
    private boolean checkOnline = true;

    protected TransportRequest() {
    }

    protected TransportRequest(boolean deliverResult) {
        super(deliverResult);
    }

    protected void setCheckOnline(boolean checkOnline) {
        this.checkOnline = checkOnline;
    }

    @Override
    public void execute(Context context, ResultReceiver callback, Handler uiThreadHandler) {
        // When offline, the subclass is never called and the error is sent as a
        // TransportException.
        if (checkOnline && !AndroidUtils.isOnline(context)) {
            TransportException noConnectionError = new TransportException("There is no active connection!");
            onError(callback, noConnectionError);
        } else {
            try {
                WebClient webClient = AppService.getWebClient(context);
                Response response = execute(context, webClient);
                if (response.isSuccessful()) {
                    onSuccess(callback, response);
                } else {
                    ServerApiException apiError = new ServerApiException(response.getErrorCode(), response.getError(), response.getReason());
                    onError(callback, apiError);
                }
            } catch (TransportException e) {
                onError(callback, e);
            }
        }
    }

    protected abstract Response execute(Context context, WebClient webclient) throws TransportException;

}
