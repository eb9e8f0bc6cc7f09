/*
 * Stand-in for the Godot engine's Android library (org.godotengine:godot). The
 * real engine hands plugins their Activity only once its native engine runs on
 * a device, which can't happen here. This plain stand-in, written from the
 * plugins' calls, does the engine's part for the game and no more: it creates
 * the plugins that the app's manifest registers, passes the activity's
 * lifecycle on to them, lets the game's scripts call their @UsedByGodot methods
 * by name and keeps the registered signals that they emit.
 */
package org.godotengine.godot;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.godotengine.godot.plugin.GodotPlugin;
import org.godotengine.godot.plugin.SignalInfo;
import org.godotengine.godot.plugin.UsedByGodot;

public class Godot {
    private static final String TAG = "godot";
    /** Manifest meta-data prefix; the value is the plugin's class name. */
    private static final String PLUGIN_PREFIX = "org.godotengine.plugin.v2.";

    private final Activity activity;
    private final Map<String, GodotPlugin> plugins = new LinkedHashMap<>();
    private final List<String> signals = new ArrayList<>();

    /** Creates each plugin that the manifest registers and hands it the activity. */
    public Godot(Activity activity) {
        this.activity = activity;
        try {
            Bundle meta = activity.getPackageManager().getApplicationInfo(
                    activity.getPackageName(), PackageManager.GET_META_DATA).metaData;
            for (String key : meta == null ? Collections.<String>emptySet() : meta.keySet()) {
                if (key.startsWith(PLUGIN_PREFIX)) {
                    GodotPlugin plugin = (GodotPlugin) Class.forName(meta.getString(key))
                            .getConstructor(Godot.class).newInstance(this);
                    plugins.put(plugin.getPluginName(), plugin);
                }
            }
        } catch (ReflectiveOperationException | PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("plugin loading failed", e);
        }
        for (GodotPlugin plugin : plugins.values()) {
            plugin.onMainCreate(activity);
        }
    }

    public Activity getActivity() {
        return activity;
    }

    void onMainResume() {
        for (GodotPlugin plugin : plugins.values()) {
            plugin.onMainResume();
        }
    }

    /** The names the game's scripts can reach plugins by. */
    public Set<String> getPluginNames() {
        return plugins.keySet();
    }

    /** A script's call: a plugin's @UsedByGodot method by name; its return value comes back. */
    public Object call(String pluginName, String method, Object... args) throws ReflectiveOperationException {
        GodotPlugin plugin = plugins.get(pluginName);
        if (plugin == null) {
            throw new ClassNotFoundException("no plugin " + pluginName);
        }
        for (Method m : plugin.getClass().getMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == args.length
                    && m.isAnnotationPresent(UsedByGodot.class)) {
                return m.invoke(plugin, args);
            }
        }
        throw new NoSuchMethodException(pluginName + "." + method);
    }

    /** Delivers a signal to the game if the plugin registered it with these argument types. */
    public void emitSignal(GodotPlugin plugin, String name, Object... args) {
        for (SignalInfo info : plugin.getPluginSignals()) {
            Class<?>[] types = info.getParamTypes();
            if (info.getName().equals(name) && types.length == args.length) {
                boolean match = true;
                for (int i = 0; i < args.length; i++) {
                    match &= types[i].isInstance(args[i]);
                }
                if (match) {
                    signals.add(plugin.getPluginName() + "." + name + Arrays.toString(args));
                    return;
                }
            }
        }
        Log.w(TAG, "signal not registered: " + plugin.getPluginName() + "." + name);
    }

    /** The signals the game received, in order, as "Plugin.signal[args]". */
    public List<String> getReceivedSignals() {
        return signals;
    }
}
