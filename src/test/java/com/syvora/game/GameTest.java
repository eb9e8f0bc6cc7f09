/*
 * Checks each plugin along the same path the game's scripts use: an activity is built with
 * Robolectric, its Godot instance creates the plugins from the manifest, and godot.call reaches
 * their methods by name. The fields game and godot are set by create, so every test calls create
 * or start before using them. Robolectric shadows of the audio, alarm, notification and package
 * managers let tests set what the system reports. The tests then read back requests, alarms,
 * notifications, started intents and the signals Godot recorded. The share tests also read the
 * served file back through the content resolver.
 */
package com.syvora.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Set;

import org.godotengine.godot.Godot;
import org.godotengine.godot.GodotActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowNotificationManager;

/** The game started by its launcher activity; the plugins called by name as its scripts do. */
@RunWith(RobolectricTestRunner.class)
public class GameTest {
    private static final String AUDIO = "StableGeniusAudio";
    private static final String REMIND = "StableGeniusRemind";
    /**
     * A trigger time in seconds; the alarm is expected at AT * 1000 ms, so schedule takes seconds.
     */
    private static final int AT = 1_800_000_000;
    private static final String TITLE = "Daily Rally";
    private static final String TEXT = "Your horses are saddled for today's rally.";
    /**
     * The bytes written as the shared image; the provider test compares all eleven when reading
     * back, and the query's SIZE against their length.
     */
    private static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n', 1, 2, 3};
    /**
     * Sharing rally.png yields this URI, whose last segment is the fixed name stable_genius.png
     * rather than the source file's name.
     */
    private static final Uri SHARED = Uri.parse("content://com.syvora.game.stablegeniusshare/stable_genius.png");

    private GodotActivity game;
    private Godot godot;

    /**
     * Only creates the activity, so plugins have had onMainCreate but no onMainResume; it sets
     * game and godot, which every helper and test below reads.
     */
    private ActivityController<GodotActivity> create() {
        ActivityController<GodotActivity> controller = Robolectric.buildActivity(GodotActivity.class).create();
        game = controller.get();
        godot = game.getGodot();
        return controller;
    }

    /**
     * Adds start and resume on top of create, so each plugin's onMainResume has run once before
     * the test calls into it.
     */
    private Godot start() {
        create().start().resume();
        return godot;
    }

    /**
     * Static because it reaches the AudioManager through the application, not the game field, so
     * it can run before any activity exists.
     */
    private static void otherAppPlays(boolean plays) {
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(AudioManager.class)).setIsMusicActive(plays);
    }

    @Test
    public void launcherStartsTheGameWithItsFourPlugins() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.syvora.game");
        // The package's launch intent must point at GodotActivity, so these tests drive the
        // installed game's entry point.
        assertEquals(GodotActivity.class.getName(), launch.getComponent().getClassName());
        // Exactly four plugin names; a manifest entry added or dropped fails here.
        assertEquals(Set.of(AUDIO, REMIND, "StableGeniusReview", "StableGeniusShare"), start().getPluginNames());
    }

    // music

    @Test
    public void launchSnapshotSeesOtherMusic() throws Exception {
        // Set before start, so the launch snapshot taken during create already sees music.
        otherAppPlays(true);
        assertEquals(true, start().call(AUDIO, "otherMusicAtLaunch"));
    }

    @Test
    public void resumeSnapshotIsTakenAtEveryResume() throws Exception {
        otherAppPlays(true);
        ActivityController<GodotActivity> controller = create();
        // After create alone only the launch value exists; the resume value reads ? until the
        // first resume.
        assertEquals("launch=true resume=?", godot.call(AUDIO, "snapshotInfo"));
        otherAppPlays(false);
        // Music stopped between create and resume, so the two snapshots differ: launch stays true
        // while resume is false.
        controller.start().resume();
        assertEquals("launch=true resume=false", godot.call(AUDIO, "snapshotInfo"));
        otherAppPlays(true);
        // A second resume takes a fresh snapshot, now true, so the value is not kept from the
        // first resume.
        controller.pause().resume();
        assertEquals(true, godot.call(AUDIO, "otherMusicAtResume"));
    }

    @Test
    public void liveCheckFollowsOtherMusic() throws Exception {
        start();
        // Unlike the snapshots, isOtherMusicActive reads the current state on every call.
        otherAppPlays(true);
        assertEquals(true, godot.call(AUDIO, "isOtherMusicActive"));
        otherAppPlays(false);
        assertEquals(false, godot.call(AUDIO, "isOtherMusicActive"));
    }

    @Test
    public void focusIsRequestedReportedAndGivenBack() throws Exception {
        start().call(AUDIO, "requestMusicFocus");
        ShadowAudioManager audio = shadowOf(game.getSystemService(AudioManager.class));
        // The request the plugin handed to the AudioManager, kept by the shadow together with its
        // listener.
        AudioFocusRequest request = audio.getLastAudioFocusRequest().audioFocusRequest;
        assertEquals(AudioManager.AUDIOFOCUS_GAIN, request.getFocusGain());
        assertEquals(AudioAttributes.USAGE_GAME, request.getAudioAttributes().getUsage());
        // Four focus changes fed through the plugin's own listener yield three signals, two losses
        // and one gain, so one of the loss kinds emits nothing.
        for (int change : new int[]{AudioManager.AUDIOFOCUS_LOSS, AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK,
                AudioManager.AUDIOFOCUS_LOSS_TRANSIENT, AudioManager.AUDIOFOCUS_GAIN}) {
            audio.getLastAudioFocusRequest().listener.onAudioFocusChange(change);
        }
        // The whole received list is compared, so requestMusicFocus itself must emit no signal.
        assertEquals(List.of(AUDIO + ".music_focus_lost[]", AUDIO + ".music_focus_lost[]",
                AUDIO + ".music_focus_gained[]"), godot.getReceivedSignals());
        godot.call(AUDIO, "abandonMusicFocus");
        // assertSame: abandoning must pass the very request object that was granted, not an equal
        // new one.
        assertSame(request, audio.getLastAbandonedAudioFocusRequest());
    }

    // reminder

    private ShadowAlarmManager alarms() {
        return shadowOf(game.getSystemService(AlarmManager.class));
    }

    /**
     * Fires the alarm at once instead of waiting for AT, then idles the main looper so what the
     * firing posted there runs before the caller checks notifications.
     */
    private void scheduleAndFire(String title, String text) throws Exception {
        godot.call(REMIND, "schedule", AT, title, text);
        alarms().fireAlarm(alarms().peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void scheduleReplacesTheAlarmWithAnInexactWakeup() throws Exception {
        // Two schedule calls one minute apart leave one alarm at the second call's time, so
        // schedule replaces rather than adds.
        start().call(REMIND, "schedule", AT - 60, TITLE, TEXT);
        godot.call(REMIND, "schedule", AT, TITLE, TEXT);
        assertEquals(1, alarms().getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        // AT * 1000L is 1,800,000,000,000 ms; the long literal keeps the product from overflowing
        // int.
        assertEquals(AT * 1000L, alarm.getTriggerAtMs());
        // Allow-while-idle lets the wall-clock wakeup alarm fire even while the device idles.
        assertTrue(alarm.isAllowWhileIdle());
    }

    @Test
    public void cancelLeavesNoAlarm() throws Exception {
        start().call(REMIND, "schedule", AT, TITLE, TEXT);
        godot.call(REMIND, "cancel");
        assertEquals(0, alarms().getScheduledAlarms().size());
    }

    @Test
    public void firedAlarmPostsTheReminder() throws Exception {
        start();
        scheduleAndFire(TITLE, TEXT);
        NotificationManager manager = game.getSystemService(NotificationManager.class);
        // The single fire must have posted a notification; get(0) takes it.
        Notification n = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("rally", n.getChannelId());
        // The channel is created with id rally and the user-visible name Today's Rally.
        assertEquals("Today's Rally", manager.getNotificationChannel("rally").getName().toString());
        assertEquals(TITLE, n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(TEXT, n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The text is also set as the big-text extra, so a long reminder shows in full when
        // expanded.
        assertEquals(TEXT, n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertEquals(com.welrivik.stablegenius.remind.R.drawable.ic_rally, n.getSmallIcon().getResId());
        // Loading the drawable checks the icon resource really resolves, not only that an id was
        // set.
        assertNotNull(n.getSmallIcon().loadDrawable(game));
        // Tapping the notification dismisses it.
        assertTrue((n.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        // The content intent opens the game's launcher activity.
        assertEquals(GodotActivity.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void nothingIsPostedWithoutBothStringsOrWithNotificationsOff() throws Exception {
        start();
        // Empty or null title or text, and then disabled notifications, must all post nothing; one
        // count at the end covers all five fires.
        scheduleAndFire("", TEXT);
        scheduleAndFire(TITLE, "");
        scheduleAndFire(null, TEXT);
        scheduleAndFire(TITLE, null);
        ShadowNotificationManager notifications = shadowOf(game.getSystemService(NotificationManager.class));
        notifications.setNotificationsEnabled(false);
        scheduleAndFire(TITLE, TEXT);
        assertEquals(0, notifications.getAllNotifications().size());
    }

    // review

    @Test
    public void reviewRunsOnlyWhereThePlayStoreIs() throws Exception {
        // The first call runs without a com.android.vending package, the second after installing
        // one; dokonceno carries false and then true.
        start().call("StableGeniusReview", "pozadej");
        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        shadowOf(game.getPackageManager()).installPackage(store);
        godot.call("StableGeniusReview", "pozadej");
        assertEquals(List.of("StableGeniusReview.dokonceno[false]", "StableGeniusReview.dokonceno[true]"),
                godot.getReceivedSignals());
    }

    // share

    private ContentResolver share() throws Exception {
        // Writes PNG into the files directory and shares it; the resolver is returned so callers
        // read back through the provider.
        File rally = new File(start().getActivity().getFilesDir(), "rally.png");
        Files.write(rally.toPath(), PNG);
        godot.call("StableGeniusShare", "shareImage", rally.getPath(), "My rally today");
        return game.getContentResolver();
    }

    @Test
    public void chooserSendsThePngWithTextAndReadGrant() throws Exception {
        share();
        // The plugin starts a chooser that wraps the send intent, not the send intent itself.
        Intent chooser = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/png", send.getType());
        assertEquals(SHARED, send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));
        assertEquals("My rally today", send.getStringExtra(Intent.EXTRA_TEXT));
        // The read grant lets the receiving app open the content URI without its own permission on
        // the provider.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void providerServesThePngReadOnly() throws Exception {
        ContentResolver resolver = share();
        try (InputStream in = resolver.openInputStream(SHARED)) {
            // Reading through the resolver returns the exact bytes that were shared.
            assertArrayEquals(PNG, in.readAllBytes());
        }
        assertEquals("image/png", resolver.getType(SHARED));
        try (Cursor c = resolver.query(SHARED, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            // The query answers the OpenableColumns a receiving app asks for: display name and
            // size, here 11.
            assertEquals("stable_genius.png", c.getString(c.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)));
            assertEquals(PNG.length, c.getLong(c.getColumnIndexOrThrow(OpenableColumns.SIZE)));
        }
    }

    @Test
    public void providerRefusesWritesModesAndOtherNames() throws Exception {
        ContentResolver resolver = share();
        // Two files beside the shared one, one in a subdirectory of the cache's share directory
        // and one in the cache root; neither may be reachable by name.
        File inner = new File(game.getCacheDir(), "share/inner/secret.png");
        inner.getParentFile().mkdirs();
        Files.write(inner.toPath(), PNG);
        Files.write(new File(game.getCacheDir(), "secret.png").toPath(), PNG);
        // Mode w is refused: files are opened only for reading.
        assertThrows(FileNotFoundException.class, () -> resolver.openFileDescriptor(SHARED, "w"));
        // A nested path, a parent escape and an absent name must each fail to open and give a null
        // cursor.
        for (String name : new String[]{"inner/secret.png", "../secret.png", "missing.png"}) {
            // Keeps the provider's authority and swaps only the path.
            Uri uri = SHARED.buildUpon().path(null).appendPath(name).build();
            assertThrows(FileNotFoundException.class, () -> resolver.openInputStream(uri));
            assertNull(resolver.query(uri, null, null, null, null));
        }
        // Insert, update and delete all throw UnsupportedOperationException.
        assertThrows(UnsupportedOperationException.class, () -> resolver.insert(SHARED, new ContentValues()));
        assertThrows(UnsupportedOperationException.class, () -> resolver.update(SHARED, null, null, null));
        assertThrows(UnsupportedOperationException.class, () -> resolver.delete(SHARED, null, null));
    }
}
