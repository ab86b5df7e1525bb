/*
 * On receiving its broadcast, posts a notification telling the user, in Bulgarian, that the app
 * was updated successfully. A tap or its "open the app" action starts MainActivity with isUpdated
 * set to true. The channel is created before notifying, so the notification has a channel on
 * Android O and later. Any exception while building or posting is caught and logged.
 */
package bg.e8888.punkt.android;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

public class PackageUpdateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            Log.d("PackageUpdateReceiver: ","Broadcast received");
            Intent openAppIntent = new Intent(context, MainActivity.class);
            Log.d("PackageUpdateReceiver: ","Intent created");
            // CLEAR_TOP brings back an existing MainActivity instead of stacking another, and the
            // isUpdated extra travels with this intent.
            openAppIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            openAppIntent.putExtra("isUpdated", true);
            // One pending intent serves the tap, the action button and the full-screen intent.
            PendingIntent pendingIntent;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                pendingIntent = PendingIntent.getActivity(context, 0 /* Request code */, openAppIntent,
                        PendingIntent.FLAG_IMMUTABLE );
            } else {
                pendingIntent = PendingIntent.getActivity(context, 0 /* Request code */, openAppIntent,
                        PendingIntent.FLAG_IMMUTABLE );
            }

            String channelId = "channel01";
            Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            int importance;
            // IMPORTANCE_HIGH takes effect only if this receiver creates channel01 first. If
            // MessagingServices created it with default importance, that existing setting stays.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                importance = NotificationManager.IMPORTANCE_HIGH;
                NotificationChannel channel = new NotificationChannel(channelId, "Not", importance);
                channel.setDescription("description");
                notificationManager.createNotificationChannel(channel);
            }

            Notification notification = new NotificationCompat.Builder(context, channelId)
                    .setSmallIcon(R.mipmap.ic_launcher_foreground)
                    .setContentTitle("Актуализиране")
                    .setContentText("Приложението беше актуализирано успешно!")
                    .setContentInfo("Приложението беше актуализирано успешно!")
                    .setStyle(new NotificationCompat.BigTextStyle().bigText("Приложението беше актуализирано успешно!"))
                    .setAutoCancel(true)
                    .setSound(notificationSound)
                    .setContentIntent(pendingIntent)
                    .addAction(R.color.colorPrimary, "Отвори приложението", pendingIntent)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .setFullScreenIntent(pendingIntent, true)
                    .build();

            // The fixed id 8888 keeps this notification apart from message notifications posted
            // with id 0, and a repeat broadcast replaces it.
            notificationManager.notify(8888 /* ID of notification */, notification);
            Log.d("PackageUpdateReceiver: ", "Intent created and lauched after package update!");
        }
        catch (Exception e) {
            Log.d("PackageUpdateReceiver", e.getMessage());
        }
    }
}
