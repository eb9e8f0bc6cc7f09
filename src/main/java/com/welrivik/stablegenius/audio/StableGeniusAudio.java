package com.welrivik.stablegenius.audio;

import android.app.Activity;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;
import android.util.Log;
import android.view.View;

import java.util.HashSet;
import java.util.Set;

import org.godotengine.godot.Godot;
import org.godotengine.godot.plugin.GodotPlugin;
import org.godotengine.godot.plugin.SignalInfo;
import org.godotengine.godot.plugin.UsedByGodot;

/**
 * Audio focus handling plus a snapshot of whether another app is
 * already playing music (AudioManager.isMusicActive()), taken at
 * launch and at every resume.
 */
public class StableGeniusAudio extends GodotPlugin {
    private static final String TAG = "StableGeniusAudio";

    /** Focus lost or gained, emitted as a plugin signal. */
    private final AudioManager.OnAudioFocusChangeListener focusListener = focusChange -> {
        if (focusChange == AudioManager.AUDIOFOCUS_LOSS || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
            emitSignal("music_focus_lost");
        } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            emitSignal("music_focus_gained");
        }
    };

    private AudioFocusRequest focusRequest; // API 26+

    /** isMusicActive() snapshots taken at launch and at each resume.
     *  The launch snapshot is taken in the constructor and, if that
     *  could not be taken, again in onMainCreate.
     *  Null means "not taken yet". */
    private Boolean atLaunch;
    private Boolean atResume;

    public StableGeniusAudio(Godot godot) {
        super(godot);
        atLaunch = snapshot("launch (constructor)");
    }

    @Override
    public View onMainCreate(Activity activity) {
        if (atLaunch == null) {
            atLaunch = snapshot("launch (onMainCreate)");
        }
        return super.onMainCreate(activity);
    }

    @Override
    public void onMainResume() {
        atResume = snapshot("resume");
        super.onMainResume();
    }

    /** isMusicActive() guarded by AudioManager availability and a try
     *  block. Returns null when the snapshot cannot be taken yet. */
    private Boolean snapshot(String when) {
        try {
            AudioManager manager = audioManager();
            if (manager == null) {
                Log.i(TAG, "snapshot " + when + ": no AudioManager yet");
                return null;
            }
            boolean playing = manager.isMusicActive();
            Log.i(TAG, "snapshot " + when + ": musicActive=" + playing);
            return playing;
        } catch (Throwable t) {
            Log.w(TAG, "snapshot " + when + " failed", t);
            return null;
        }
    }

    @Override
    public String getPluginName() {
        return "StableGeniusAudio";
    }

    @Override
    public Set<SignalInfo> getPluginSignals() {
        Set<SignalInfo> s = new HashSet<>();
        s.add(new SignalInfo("music_focus_lost"));
        s.add(new SignalInfo("music_focus_gained"));
        return s;
    }

    private AudioManager audioManager() {
        Activity a = getActivity();
        if (a == null) {
            return null;
        }
        return (AudioManager) a.getSystemService(Context.AUDIO_SERVICE);
    }

    /** True when another app was playing music at launch.
     *  Null snapshots (failure or no AudioManager) read as false. */
    @UsedByGodot
    public boolean otherMusicAtLaunch() {
        return atLaunch != null && atLaunch;
    }

    @UsedByGodot
    public boolean otherMusicAtResume() {
        return atResume != null && atResume;
    }

    /** "launch=true resume=false" style string for in-game diagnostics. */
    @UsedByGodot
    public String snapshotInfo() {
        return "launch=" + (atLaunch == null ? "?" : atLaunch)
                + " resume=" + (atResume == null ? "?" : atResume);
    }

    /** Whether any app is actively playing media right now. */
    @UsedByGodot
    public boolean isOtherMusicActive() {
        try {
            AudioManager manager = audioManager();
            return manager != null && manager.isMusicActive();
        } catch (Throwable t) {
            Log.w(TAG, "isMusicActive failed", t);
            return false;
        }
    }

    /** Request full audio focus for this game's music. */
    @UsedByGodot
    public void requestMusicFocus() {
        try {
            AudioManager manager = audioManager();
            if (manager == null) {
                return;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (focusRequest == null) {
                    AudioAttributes attributes = new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_GAME)
                            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                            .build();
                    focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                            .setAudioAttributes(attributes)
                            .setWillPauseWhenDucked(false)
                            .setOnAudioFocusChangeListener(focusListener)
                            .build();
                }
                manager.requestAudioFocus(focusRequest);
            } else {
                manager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            }
        } catch (Throwable t) {
            Log.w(TAG, "requestAudioFocus failed", t);
        }
    }

    /** Return the focus we hold. */
    @UsedByGodot
    public void abandonMusicFocus() {
        try {
            AudioManager manager = audioManager();
            if (manager == null) {
                return;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (focusRequest != null) {
                    manager.abandonAudioFocusRequest(focusRequest);
                }
            } else {
                manager.abandonAudioFocus(focusListener);
            }
        } catch (Throwable t) {
            Log.w(TAG, "abandonAudioFocus failed", t);
        }
    }
}
