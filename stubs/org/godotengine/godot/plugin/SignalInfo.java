/* Stand-in for the Godot engine's Android library: see Godot.java. */
package org.godotengine.godot.plugin;

/** A signal that a plugin registers: its name and argument types. */
public final class SignalInfo {
    private final String name;
    private final Class<?>[] paramTypes;

    public SignalInfo(String name, Class<?>... paramTypes) {
        this.name = name;
        this.paramTypes = paramTypes;
    }

    public String getName() {
        return name;
    }

    public Class<?>[] getParamTypes() {
        return paramTypes;
    }
}
