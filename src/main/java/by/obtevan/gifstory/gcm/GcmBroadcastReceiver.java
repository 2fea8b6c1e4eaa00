/*
 * Handles Google Cloud Messaging broadcasts and shows ordinary messages as notifications that open
 * MainActivity. onReceive dispatches on the message type and only logs send errors, deletions and
 * unknown types. For a normal message, processMessage reads the "message" extra, rejects it if
 * empty and capitalizes its first letter. It then passes the text to displayNotification, which
 * builds a notification titled with the app name and posts it. Each notification gets a random id,
 * so a new message usually appears beside earlier ones instead of replacing them.
 */
package by.obtevan.gifstory.gcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.text.TextUtils;
import android.util.Log;

import by.obtevan.gifstory.R;
import by.obtevan.gifstory.ui.MainActivity;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.util.Random;

public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {

    private static final String LOG_TAG = GcmBroadcastReceiver.class.getName();

    /**
     * Time-seeded source of notification ids. Ids repeat only by chance, and a repeat replaces the
     * earlier notification with that id.
     */
    private static final Random RANDOM = new Random(System.currentTimeMillis());

    @Override public void onReceive(Context context, Intent intent) {
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
        String messageType = gcm.getMessageType(intent);
        Bundle extras = intent.getExtras();

        // Only MESSAGE_TYPE_MESSAGE shows a notification; send errors, deleted messages and
        // unknown or missing (null) types are only logged.
        switch (String.valueOf(messageType)) {
            case GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR:
                Log.d(LOG_TAG, "GCM error: " + extras);
                break;
            case GoogleCloudMessaging.MESSAGE_TYPE_DELETED:
                Log.d(LOG_TAG, "GCM message deleted: " + extras);
                break;
            case GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE:
                processMessage(context, extras);
                break;
            default:
                Log.d(LOG_TAG, "Undefined GCM message type: " + messageType);
                break;
        }
    }

    private void processMessage(Context context, Bundle messageData) {
        String message = messageData.getString("message");
        // A missing or empty "message" extra is logged as an error and no notification appears.
        if (TextUtils.isEmpty(message)) {
            Log.e(LOG_TAG, "GCM message is incorrect: it doesn't contain field 'message'. Data: " + messageData);
        } else {
            // Uppercases only the first character, so "new gif" becomes "New gif". substring(0, 1)
            // needs at least one character, which the emptiness check above guarantees.
            String capitalizedMessage = message.substring(0, 1).toUpperCase() + message.substring(1);
            displayNotification(context, capitalizedMessage);
        }
    }

    private void displayNotification(Context context, String message) {
        // Auto-cancel removes the notification when tapped, and the tap fires MainActivity's
        // pending start intent.
        Notification notification =
                new NotificationCompat.Builder(context)
                        .setSmallIcon(R.drawable.ic_notification)
                        .setContentTitle(context.getString(R.string.app_name))
                        .setContentText(message)
                        .setAutoCancel(true)
                        .setContentIntent(MainActivity.newPendingStartIntent(context))
                        .build();
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(RANDOM.nextInt(), notification);
    }

}
