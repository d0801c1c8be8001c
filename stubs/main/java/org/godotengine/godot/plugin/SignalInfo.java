/*
 * Holds a signal's name and the argument types that emitSignal checks.
 */
package org.godotengine.godot.plugin;

/** Stand-in for the Godot engine (not rebuilt here): a signal a plugin declares, and its argument types. */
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
