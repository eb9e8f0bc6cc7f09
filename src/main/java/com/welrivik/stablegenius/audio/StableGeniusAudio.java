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
    private final AudioManager.OnAudioFocusChangeListener posluchac = zaostreni -> {
        if (zaostreni == AudioManager.AUDIOFOCUS_LOSS || zaostreni == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
            emitSignal("music_focus_lost");
        } else if (zaostreni == AudioManager.AUDIOFOCUS_GAIN) {
            emitSignal("music_focus_gained");
        }
    };

    private AudioFocusRequest zadost; // API 26+

    /** isMusicActive() snapshots taken at launch and at each resume.
     *  The launch snapshot is taken in the constructor and, if that
     *  could not be taken, again in onMainCreate.
     *  Null means "not taken yet". */
    private Boolean naStartu;
    private Boolean poNavratu;

    public StableGeniusAudio(Godot godot) {
        super(godot);
        naStartu = snimek("launch (constructor)");
    }

    @Override
    public View onMainCreate(Activity activity) {
        if (naStartu == null) {
            naStartu = snimek("launch (onMainCreate)");
        }
        return super.onMainCreate(activity);
    }

    @Override
    public void onMainResume() {
        poNavratu = snimek("resume");
        super.onMainResume();
    }

    /** isMusicActive() guarded by AudioManager availability and a try
     *  block. Returns null when the snapshot cannot be taken yet. */
    private Boolean snimek(String kdy) {
        try {
            AudioManager sluzba = sluzba();
            if (sluzba == null) {
                Log.i(TAG, "snapshot " + kdy + ": no AudioManager yet");
                return null;
            }
            boolean hraje = sluzba.isMusicActive();
            Log.i(TAG, "snapshot " + kdy + ": musicActive=" + hraje);
            return hraje;
        } catch (Throwable t) {
            Log.w(TAG, "snapshot " + kdy + " failed", t);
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

    private AudioManager sluzba() {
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
        return naStartu != null && naStartu;
    }

    @UsedByGodot
    public boolean otherMusicAtResume() {
        return poNavratu != null && poNavratu;
    }

    /** "launch=true resume=false" style string for in-game diagnostics. */
    @UsedByGodot
    public String snapshotInfo() {
        return "launch=" + (naStartu == null ? "?" : naStartu)
                + " resume=" + (poNavratu == null ? "?" : poNavratu);
    }

    /** Whether any app is actively playing media right now. */
    @UsedByGodot
    public boolean isOtherMusicActive() {
        try {
            AudioManager sluzba = sluzba();
            return sluzba != null && sluzba.isMusicActive();
        } catch (Throwable t) {
            Log.w(TAG, "isMusicActive failed", t);
            return false;
        }
    }

    /** Request full audio focus for this game's music. */
    @UsedByGodot
    public void requestMusicFocus() {
        try {
            AudioManager sluzba = sluzba();
            if (sluzba == null) {
                return;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (zadost == null) {
                    AudioAttributes am = new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_GAME)
                            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                            .build();
                    zadost = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                            .setAudioAttributes(am)
                            .setWillPauseWhenDucked(false)
                            .setOnAudioFocusChangeListener(posluchac)
                            .build();
                }
                sluzba.requestAudioFocus(zadost);
            } else {
                sluzba.requestAudioFocus(posluchac, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            }
        } catch (Throwable t) {
            Log.w(TAG, "requestAudioFocus failed", t);
        }
    }

    /** Return the focus we hold. */
    @UsedByGodot
    public void abandonMusicFocus() {
        try {
            AudioManager sluzba = sluzba();
            if (sluzba == null) {
                return;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (zadost != null) {
                    sluzba.abandonAudioFocusRequest(zadost);
                }
            } else {
                sluzba.abandonAudioFocus(posluchac);
            }
        } catch (Throwable t) {
            Log.w(TAG, "abandonAudioFocus failed", t);
        }
    }
}
