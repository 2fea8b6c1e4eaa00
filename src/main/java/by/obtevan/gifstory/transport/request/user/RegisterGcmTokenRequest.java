/*
 * Registers the device with Google Cloud Messaging and sends the resulting token to the server,
 * retrying up to six times with growing pauses while a user stays logged in. The token is saved to
 * settings only after the server accepts it; if every try fails or the user logs out, an error
 * response with a localized message is returned.
 */
package by.obtevan.gifstory.transport.request.user;

import android.content.Context;
import android.util.Log;

import by.obtevan.gifstory.AppService;
import by.obtevan.gifstory.R;
import by.obtevan.gifstory.Session;
import by.obtevan.gifstory.Settings;
import by.obtevan.gifstory.transport.TransportException;
import by.obtevan.gifstory.transport.WebClient;
import by.obtevan.gifstory.transport.request.TransportRequest;
import by.obtevan.gifstory.transport.response.Response;
import by.obtevan.gifstory.utils.Time;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.api.client.util.BackOff;
import com.google.api.client.util.BackOffUtils;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.client.util.Sleeper;

import java.io.IOException;

public class RegisterGcmTokenRequest extends TransportRequest {

    private static final String LOG_TAG = RegisterGcmTokenRequest.class.getName();

    private static final int MAX_RETRIES = 6;
    private static final int BACKOFF_MULTIPLIER = 2;

    public RegisterGcmTokenRequest() {
        setCheckOnline(false);
    }

    @Override
    protected Response execute(Context context, WebClient webclient) throws TransportException {
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
        BackOff backOff = newBackOff();
        // Logging out between tries ends the loop early, and if nobody is logged in at the start
        // no try is made.
        for (int i = 0; i < MAX_RETRIES && Session.isLoggedIn(context); i++) {
            try {
                String gcmToken = gcm.register(context.getString(R.string.gcm_sender_id));
                Response response = webclient.registerGcmToken(gcmToken);
                if (response.isSuccessful()) {
                    Settings settings = AppService.getSettings(context);
                    settings.saveGcmToken(context, gcmToken);
                    return response;
                }
            } catch (IOException | TransportException e) {
                Log.e(LOG_TAG, "Error subscribing to GCM", e);
            }
            // A refused or failed try waits before the next one.
            sleep(backOff);
        }

        return Response.newErrorResponse(context.getString(R.string.error_gcm_registering));
    }

    /**
     * Pauses start at Time.SECOND and double each round, so roughly 1x, 2x, 4x that interval and
     * on, with the library's default random spread around each value; the sixth failed try still
     * sleeps before giving up.
     */
    private ExponentialBackOff newBackOff() {
        return new ExponentialBackOff.Builder()
                .setInitialIntervalMillis(Time.SECOND.millisAsInt())
                .setMultiplier(BACKOFF_MULTIPLIER)
                .build();
    }

    private void sleep(BackOff backOff) {
        try {
            BackOffUtils.next(Sleeper.DEFAULT, backOff);
        } catch (InterruptedException | IOException e) {
            Log.e(LOG_TAG, "Error sleeping", e);
        }
    }

}
