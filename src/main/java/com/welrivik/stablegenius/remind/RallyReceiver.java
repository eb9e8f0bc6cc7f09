package com.welrivik.stablegenius.remind;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

/**
 * Posts the Daily Rally reminder when the alarm fires. Plain icon and
 * text, the channel named Today's Rally, and a tap that opens the
 * game.
 */
public class RallyReceiver extends BroadcastReceiver {
    private static final String CHANNEL = "rally";
    private static final int ID = 4207;

    /** Intent extra keys. The plugin writes them, the receiver reads. */
    static final String TITLE = "title";
    static final String TEXT = "text";

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            NotificationManager mgr =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (mgr == null) {
                return;
            }
            /* Notifications are off: post nothing. */
            if (!mgr.areNotificationsEnabled()) {
                return;
            }
            /* Strings arrive from the intent. A missing or empty extra
             * means nothing is posted. */
            String title = intent.getStringExtra(TITLE);
            String text = intent.getStringExtra(TEXT);
            if (title == null || title.isEmpty() || text == null || text.isEmpty()) {
                return;
            }

            Notification.Builder b;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                mgr.createNotificationChannel(
                        new NotificationChannel(CHANNEL, "Today's Rally",
                                NotificationManager.IMPORTANCE_DEFAULT));
                b = new Notification.Builder(context, CHANNEL);
            } else {
                b = new Notification.Builder(context);
            }

            Intent open = context.getPackageManager()
                    .getLaunchIntentForPackage(context.getPackageName());
            if (open != null) {
                PendingIntent pi = PendingIntent.getActivity(context, ID, open,
                        PendingIntent.FLAG_UPDATE_CURRENT
                                | PendingIntent.FLAG_IMMUTABLE);
                b.setContentIntent(pi);
            }

            b.setSmallIcon(R.drawable.ic_rally)
                    .setContentTitle(title)
                    .setContentText(text)
                    .setStyle(new Notification.BigTextStyle().bigText(text))
                    .setAutoCancel(true);

            mgr.notify(ID, b.build());
        } catch (Exception e) {
            Log.w("StableGeniusRemind", "notify failed", e);
        }
    }
}
