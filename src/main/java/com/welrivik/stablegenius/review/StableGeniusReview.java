package com.welrivik.stablegenius.review;

import android.app.Activity;
import android.util.Log;

import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

import java.util.HashSet;
import java.util.Set;

import org.godotengine.godot.Godot;
import org.godotengine.godot.plugin.GodotPlugin;
import org.godotengine.godot.plugin.SignalInfo;
import org.godotengine.godot.plugin.UsedByGodot;

/**
 * Wraps the Google Play In-App Review API. Call pozadej() and the
 * review flow is requested and launched.
 *
 * The API gives no callback telling what the user did; the signal
 * "dokonceno" only reports whether the flow could be run.
 */
public class StableGeniusReview extends GodotPlugin {
    private static final String TAG = "StableGeniusReview";

    public StableGeniusReview(Godot godot) {
        super(godot);
    }

    @Override
    public String getPluginName() {
        return "StableGeniusReview";
    }

    @Override
    public Set<SignalInfo> getPluginSignals() {
        Set<SignalInfo> s = new HashSet<>();
        s.add(new SignalInfo("dokonceno", Boolean.class));
        return s;
    }

    /** Request the review flow and show the sheet. Emits "dokonceno"
     *  (true = flow ran, sheet shown or not, false = no activity or
     *  the flow could not be requested). */
    @UsedByGodot
    public void pozadej() {
        Activity a = getActivity();
        if (a == null) {
            emitSignal("dokonceno", false);
            return;
        }
        a.runOnUiThread(() -> {
            try {
                ReviewManager mgr = ReviewManagerFactory.create(a);
                mgr.requestReviewFlow().addOnCompleteListener(task -> {
                    if (!task.isSuccessful()) {
                        emitSignal("dokonceno", false);
                        return;
                    }
                    ReviewInfo info = task.getResult();
                    mgr.launchReviewFlow(a, info).addOnCompleteListener(t ->
                            emitSignal("dokonceno", true));
                });
            } catch (Throwable t) {
                Log.w(TAG, "review flow failed", t);
                emitSignal("dokonceno", false);
            }
        });
    }
}
