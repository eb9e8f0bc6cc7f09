package com.welrivik.stablegenius.remind;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import org.godotengine.godot.Godot;
import org.godotengine.godot.plugin.GodotPlugin;
import org.godotengine.godot.plugin.UsedByGodot;

/**
 * Daily Rally reminder via AlarmManager. Godot hands over the fire time
 * in seconds (wall clock) and the notification strings; the plugin
 * stores them on a PendingIntent for RallyReceiver and sets an inexact
 * alarm that may fire while idle.
 */
public class StableGeniusRemind extends GodotPlugin {
    private static final String TAG = "StableGeniusRemind";
    static final int REQUEST = 4207;

    public StableGeniusRemind(Godot godot) {
        super(godot);
    }

    @Override
    public String getPluginName() {
        return "StableGeniusRemind";
    }

    /** Schedule the reminder, replacing any previous one. */
    @UsedByGodot
    public void schedule(int seconds, String title, String text) {
        Context c = context();
        if (c == null) {
            return;
        }
        try {
            AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
            if (am == null) {
                return;
            }
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,
                    seconds * 1000L, pending(c, title, text));
        } catch (Exception e) {
            Log.w(TAG, "schedule failed", e);
        }
    }

    /** Cancel a pending reminder. */
    @UsedByGodot
    public void cancel() {
        Context c = context();
        if (c == null) {
            return;
        }
        try {
            AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
            if (am != null) {
                am.cancel(pending(c, "", ""));
            }
        } catch (Exception e) {
            Log.w(TAG, "cancel failed", e);
        }
    }

    private Context context() {
        Activity a = getActivity();
        return a == null ? null : a.getApplicationContext();
    }

    /** PendingIntent for the reminder. The title and text are written
     *  into the intent, and the receiver reads them. */
    private static PendingIntent pending(Context c, String title, String text) {
        Intent it = new Intent(c, RallyReceiver.class);
        it.putExtra(RallyReceiver.TITLE, title);
        it.putExtra(RallyReceiver.TEXT, text);
        return PendingIntent.getBroadcast(c, REQUEST, it,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
