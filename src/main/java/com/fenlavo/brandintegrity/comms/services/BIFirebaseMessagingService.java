/*
 * Turns each incoming Firebase data message into a system notification. onMessageReceived logs
 * every data pair, reads the route value and passes the whole data map to sendNotification. That
 * method saves the payload's unreadCount through BIUtil and builds a notification whose tap opens
 * BIActivity with the route as an extra. It posts the notification on an app-named channel and
 * then sets the launcher badge. The title and text come from the payload keys title and text.
 */
package com.fenlavo.brandintegrity.comms.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.daasuu.ahp.R;
import com.fenlavo.brandintegrity.activities.BIActivity;
import com.fenlavo.brandintegrity.comms.BIUtil;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Date;
import java.util.Map;

import me.leolin.shortcutbadger.ShortcutBadger;

public class BIFirebaseMessagingService extends FirebaseMessagingService {
    private static final String TAG = "BIFirebaseMessagingService";
    public static final String NOTIFICATION_ROUTE = "route";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        Map<String, String> params = remoteMessage.getData();

        for (String key : params.keySet()) {
            Log.d("key:", key);
            Log.d("value:", params.get(key));
        }

        String route = remoteMessage.getData().get(NOTIFICATION_ROUTE);
        sendNotification(this, remoteMessage.getData(), route);
    }

    public void sendNotification(Context context,
                                 Map<String, String> extras,
                                 String route) {
        int notificationId = generateNotificationId();
        Intent intent = new Intent(context, BIActivity.class);
        intent.putExtra(NOTIFICATION_ROUTE, route);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The notification id is also the PendingIntent request code, so each notification gets
        // its own intent instead of sharing one, and FLAG_ONE_SHOT lets that intent fire only
        // once.
        PendingIntent pIntent = PendingIntent.getActivity(context, notificationId, intent, PendingIntent.FLAG_ONE_SHOT);
        String channelId = "channel-" + getString(R.string.app_name);

        // The payload must hold unreadCount as a decimal string; if it is absent or not a number,
        // parseInt throws and no notification is posted.
        BIUtil.get(context).saveNotificationCount(Integer.parseInt(extras.get("unreadCount")));

        Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.
                Builder(context, channelId)
                .setSmallIcon(com.brandintegrity.R.mipmap.ic_launcher)
                .setContentTitle(extras.get("title"))
                .setContentText(extras.get("text"))
                .setDefaults(Notification.DEFAULT_ALL)
                .setAutoCancel(true)
                .setSound(sound)
                .setContentIntent(pIntent);

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from Android O; creating a channel whose id already exists keeps the
        // existing one, so repeating this on every message does not add channels.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = "Channel " + getString(R.string.app_name);
            NotificationChannel channel = new NotificationChannel(channelId, name, NotificationManager.IMPORTANCE_HIGH);
            channel.enableVibration(true);
            notificationManager.createNotificationChannel(channel);
        }
        notificationManager.notify(notificationId, notificationBuilder.build());
        // The badge shows the stored notification count plus one.
        ShortcutBadger.applyCount(context, (BIUtil.get(context).getNotificationCount() + 1));
    }

    // Uses the last five digits of the current timestamp as the id
    private static int generateNotificationId() {
        // For example, a time ending in ...0012345 ms gives the id 12345. Ids range from 0 to
        // 99999 and repeat every 100000 ms, so a notification that gets a matching id replaces the
        // earlier one.
        String ts = String.valueOf((new Date()).getTime());
        return Integer.valueOf(ts.substring(ts.length() - 5));
    }
}
