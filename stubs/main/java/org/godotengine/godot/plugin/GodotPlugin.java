/*
 * A plugin reaches the activity, the render thread and signal emission only through the Godot
 * instance passed to its constructor.
 */
package org.godotengine.godot.plugin;

import android.app.Activity;
import android.content.Context;

import java.util.Collections;
import java.util.Set;

import org.godotengine.godot.Godot;

/**
 * Stand-in for the Godot engine (not rebuilt here): the base of an Android plugin that Godot
 * creates from the manifest and exposes to scripts as a singleton named by getPluginName().
 */
public abstract class GodotPlugin {
    private final Godot godot;

    public GodotPlugin(Godot godot) {
        this.godot = godot;
    }

    protected Activity getActivity() {
        return godot.getActivity();
    }

    protected Context getContext() {
        return godot.getActivity();
    }

    public abstract String getPluginName();

    public Set<SignalInfo> getPluginSignals() {
        return Collections.emptySet();
    }

    public void onGodotSetupCompleted() {
    }

    public void onMainResume() {
    }

    public void onMainPause() {
    }

    protected void runOnRenderThread(Runnable action) {
        godot.runOnRenderThread(action);
    }

    protected void emitSignal(String signalName, Object... signalArgs) {
        godot.emitSignal(getPluginName(), signalName, signalArgs);
    }
}
