/*
 * Loads plugins in onCreate and fails the activity if any cannot be built, then forwards setup,
 * resume and pause to each of them.
 */
package org.godotengine.godot;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import org.godotengine.godot.plugin.GodotPlugin;

/**
 * Stand-in for the Godot engine (not rebuilt here): the host activity. It makes the Godot
 * instance and its plugins, and forwards setup, resume, pause and new intents to them.
 */
public class GodotActivity extends Activity {
    private Godot godot;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        godot = new Godot(this);
        try {
            godot.loadPlugins();
        } catch (Exception e) {
            throw new IllegalStateException("plugins not loaded", e);
        }
        for (GodotPlugin plugin : godot.plugins()) plugin.onGodotSetupCompleted();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        for (GodotPlugin plugin : godot.plugins()) plugin.onMainResume();
    }

    @Override
    protected void onPause() {
        for (GodotPlugin plugin : godot.plugins()) plugin.onMainPause();
        super.onPause();
    }

    public Godot getGodot() {
        return godot;
    }
}
