/*
 * Runs the game under Robolectric and prints, rather than asserts, what each plugin call returns.
 * The launcher activity goes through its whole setup, and its Godot instance is kept for the call
 * helper. The audio, reminder, review and share plugins are then called by name in turn. The
 * shadow alarm manager is read after the reminder calls, and the activity's started intent after
 * the share call. The signals the game received are printed last.
 */
package com.syvora.game;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Intent;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.godotengine.godot.Godot;
import org.godotengine.godot.GodotActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The README's start: the launcher activity starts, then each plugin is called as the game's scripts do. */
@RunWith(RobolectricTestRunner.class)
public class GameExample {
    private Godot godot;

    /**
     * Prints the call with its result; godot must already be set by play, or this throws a
     * NullPointerException.
     */
    private void call(String plugin, String method, Object... args) throws Exception {
        System.out.println(plugin + "." + method + Arrays.toString(args) + " -> " + godot.call(plugin, method, args));
    }

    @Test
    public void play() throws Exception {
        // setup() runs create, start and resume, so every plugin has had onMainCreate and
        // onMainResume before the first call.
        GodotActivity game = Robolectric.buildActivity(GodotActivity.class).setup().get();
        godot = game.getGodot();
        System.out.println("plugins: " + godot.getPluginNames());
        for (String method : new String[]{"otherMusicAtLaunch", "otherMusicAtResume", "snapshotInfo",
                "isOtherMusicActive", "requestMusicFocus", "abandonMusicFocus"}) {
            call("StableGeniusAudio", method);
        }
        AlarmManager alarms = game.getSystemService(AlarmManager.class);
        // The trigger is an int count of seconds: the current time in ms divided by 1000, plus
        // 86400 seconds, so one day from now.
        call("StableGeniusRemind", "schedule", (int) (System.currentTimeMillis() / 1000) + 86400,
                "Daily Rally", "Today's rally is open: ride now!");
        System.out.println("  alarm at "
                + shadowOf(alarms).peekNextScheduledAlarm().getTriggerAtMs() + " ms");
        call("StableGeniusRemind", "cancel");
        System.out.println("  alarms left: " + shadowOf(alarms).getScheduledAlarms().size());
        call("StableGeniusReview", "pozadej");
        File rally = new File(game.getFilesDir(), "rally.png");
        // Writes a few bytes to rally.png so the share plugin has an existing file to hand out.
        Files.write(rally.toPath(), new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        call("StableGeniusShare", "shareImage", rally.getPath(), "My rally today");
        // The started activity is a chooser; the send intent it wraps is read from its
        // EXTRA_INTENT.
        Intent send = shadowOf(game).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        System.out.println("  chooser for " + send + " " + send.getExtras());
        System.out.println("signals received: " + godot.getReceivedSignals());
    }
}
