/*
 * Receives Firebase Cloud Messaging callbacks and turns notification payloads into a local
 * notification that reopens MainActivity. onMessageReceived logs the sender and passes data
 * payloads to handleNow, which only logs. When a notification part is present, it calls
 * sendNotification with the body, the title and the push_params data value. New registration
 * tokens are logged and handed to sendRegistrationToServer.
 */
package bg.e8888.punkt.android;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MessagingServices extends FirebaseMessagingService {
    /**
     * Called when a new FCM registration token is generated.
     */
    @Override
    public void onNewToken(String token) {
        Log.d(TAG, "Refreshed token: " + token);

        sendRegistrationToServer(token);
    }


    private static final String TAG = "MessagingServices";
    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // For messages with a notification part, Firebase calls this only while the app is in the
        // foreground. Otherwise the system tray shows them without running this code.
        Log.d(TAG, "From: " + remoteMessage.getFrom());


        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());

            handleNow();


        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());

            // push_params is null when the data payload has no such key, and MainActivity then
            // gets a null extra.
            sendNotification(remoteMessage.getNotification().getBody(),remoteMessage.getNotification().getTitle(), remoteMessage.getData().get("push_params"));
        }
    }

    private void sendRegistrationToServer(String token){}
    /**
     * Handles a data message right away.
     */
    private void handleNow() {
        Log.d(TAG, "Short lived task is done.");
    }
    /**
     * Create and show a simple notification containing the received FCM message.
     *
     * @param messageBody FCM message body received.
     */
    private void sendNotification(String messageBody, String messageTitle, String push_params) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("push_params", push_params);
        PendingIntent pendingIntent;

        // On every SDK level the PendingIntent is immutable. With the fixed request code 0 and
        // FLAG_UPDATE_CURRENT, a later notification replaces the push_params extra held by an
        // earlier one's pending intent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        }


        String channelId = "channel01";
        Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle()
                .bigText(messageBody);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        int importance;
        // Channels exist from Android O onward, and creating channel01 again is harmless. Its
        // importance stays whatever the first creator set, and PackageUpdateReceiver creates the
        // same id with IMPORTANCE_HIGH.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(channelId, "Not", importance);
            channel.setDescription("description");
            notificationManager.createNotificationChannel(channel);
        }

        Notification notification = new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.mipmap.ic_launcher_foreground)
                .setContentTitle(messageTitle)
                .setContentText(messageBody)
                .setContentInfo(messageBody)
                .setStyle(bigTextStyle)
                .setAutoCancel(true)
                .setSound(notificationSound)
                .setContentIntent(pendingIntent)
                .setDefaults(Notification.DEFAULT_ALL)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .build();

        // The fixed id 0 makes each new message replace the previous notification rather than
        // stack under it.
        notificationManager.notify(0 /* ID of notification */, notification);
    }
}
