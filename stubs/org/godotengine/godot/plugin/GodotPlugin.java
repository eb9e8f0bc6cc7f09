/* Stand-in for the Godot engine's Android library: see Godot.java. */
package org.godotengine.godot.plugin;

import android.app.Activity;
import android.view.View;

import java.util.Collections;
import java.util.Set;

import org.godotengine.godot.Godot;

/** Base of every plugin; the engine creates it through its Godot constructor. */
public abstract class GodotPlugin {
    private final Godot godot;

    public GodotPlugin(Godot godot) {
        this.godot = godot;
    }

    protected Activity getActivity() {
        return godot.getActivity();
    }

    /** The name the game's scripts reach the plugin by. */
    public abstract String getPluginName();

    /** The signals the plugin may emit; none by default. */
    public Set<SignalInfo> getPluginSignals() {
        return Collections.emptySet();
    }

    /** Called once the main activity is created; a plugin may return a view. */
    public View onMainCreate(Activity activity) {
        return null;
    }

    /** Called on each resume of the main activity. */
    public void onMainResume() {
    }

    /** Runs the action on the activity's UI thread. */
    protected void runOnUiThread(Runnable action) {
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(action);
        }
    }

    protected void emitSignal(String signalName, Object... signalArgs) {
        godot.emitSignal(this, signalName, signalArgs);
    }
}
