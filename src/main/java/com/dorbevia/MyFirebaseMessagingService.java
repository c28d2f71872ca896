/*
 * Turns incoming FCM messages into a notification with a custom layout. onMessageReceived
 * continues only when a message has both a non-empty data map and a notification payload. It takes
 * the ticker from the data key "ticker", falling back to the body, and passes both to
 * showNotification. showNotification writes the body into a shared RemoteViews and sets a tap
 * action that opens MainActivity. It posts under a fixed id, so a new message replaces the one
 * already shown.
 */
package com.dorbevia;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.RemoteViews;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.hilisoftvn.noreturnnull.bivetv.R;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    /**
     * Alternates off and on durations in milliseconds: no delay, vibrate 200, pause 200, vibrate
     * 300.
     */
    private long vibratePattern[] = {
            0,
            200, 200,
            300
    };

    /**
     * One RemoteViews per service instance, reused by every notification; the package name must
     * match the app's own for the layout to be found.
     */
    RemoteViews notificationView = new RemoteViews("com.hilisoftvn.noreturnnull.bivetv", R.layout.bive_notification);

    /**
     * Create and show a simple notification containing the received FCM message.
     *
     * @param ticker  ticker text of the notification.
     * @param message FCM message body received.
     */
    private void showNotification(String ticker, String message) {
        Intent intent = new Intent(this, MainActivity.class);
        // If MainActivity is already in the task, the activities above it are cleared instead of a
        // new copy being stacked.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_ONE_SHOT lets this pending intent fire only once, and the fixed request code 0 is
        // reused for every notification.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT);

        notificationView.setTextViewText(R.id.text_notification, message);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setTicker(ticker)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .setSound(defaultSoundUri)
                .setVibrate(vibratePattern)
                .setContent(notificationView);
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The constant id 0 makes each notification replace the previous one instead of adding
        // another.
        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d("MyFirebaseMsgService", "From: " + remoteMessage.getFrom());
        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.d("MyFirebaseMsgService", "Message data payload: " + remoteMessage.getData());
            // Check if message contains a notification payload.
            if (remoteMessage.getNotification() != null) {
                Log.d("MyFirebaseMsgService", "Message Notification Body: " + remoteMessage.getNotification().getBody());
                try {
                    String ticker = remoteMessage.getData().get("ticker");
                    String message = remoteMessage.getNotification().getBody();
                    // With no "ticker" entry in the data map, the body is shown as the ticker as
                    // well.
                    if (ticker == null) ticker = message;
                    showNotification(ticker, message);
                } catch (Exception ex) {
                    // Any failure is only logged at debug level, and that message's notification
                    // is dropped.
                    Log.d("MyFirebaseMsgService", ex.toString());
                }
            }
        }
    }
}
