/* Stand-in for the Godot engine's Android library: see Godot.java. */
package org.godotengine.godot;

import android.app.Activity;
import android.os.Bundle;

/** The game's launcher activity: starts the engine and its plugins. */
public class GodotActivity extends Activity {
    private Godot godot;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        godot = new Godot(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        godot.onMainResume();
    }

    public Godot getGodot() {
        return godot;
    }
}
