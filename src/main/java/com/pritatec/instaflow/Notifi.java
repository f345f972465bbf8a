/*
 * Posts a status-bar notification that opens MainActivity and dismisses itself when tapped. The
 * notification id is the title's hash code, so a new notice with the same title replaces the old
 * one; a null title is hashed as the text "null". On API 26 and later, every call first creates
 * the channel that the builder names.
 */
package com.pritatec.instaflow;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

/** Status-bar notice; each title keeps its own notification, tapping opens MainActivity. */
public class Notifi {
    private static final String CHANNEL = "instaflow";

    public void sendNotif(Context c, String title, String text) {
        NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels only exist from API 26; creating one that already exists adds no second
        // channel.
        if (Build.VERSION.SDK_INT >= 26) {
            nm.createNotificationChannel(new NotificationChannel(CHANNEL, "Instaflow", NotificationManager.IMPORTANCE_DEFAULT));
        }
        // FLAG_IMMUTABLE exists only from API 23. Every notice shares request code 0 and the same
        // intent.
        PendingIntent pi = PendingIntent.getActivity(c, 0, new Intent(c, MainActivity.class),
                Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0);
        nm.notify(String.valueOf(title).hashCode(), new NotificationCompat.Builder(c, CHANNEL)
                .setSmallIcon(R.drawable.ic_notify)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setContentIntent(pi)
                .setAutoCancel(true)
                .build());
    }
}
