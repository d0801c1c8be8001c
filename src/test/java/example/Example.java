/*
 * Shared launcher for the Robolectric tests. start() hands back the controller of a fully set-up
 * GodotActivity that has window focus, and run() is itself a test that only prints the answers and
 * asserts nothing.
 */
package example;

import android.content.Intent;

import org.godotengine.godot.Godot;
import org.godotengine.godot.GodotActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubs.AndroidKeyStoreProvider;

/**
 * The start: does the host's part under Robolectric. It installs the device's keystore
 * stand-in, starts GodotActivity (which loads the plugins the manifest names), then makes one
 * script call to each singleton and prints the answers. The tests start the app the same way.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    /**
     * A null intent starts the activity as an app launch would; the share tests pass VIEW intents
     * here for links and opened files. The controller is returned so tests can later pause,
     * resume, send new intents or take focus away.
     */
    public static ActivityController<GodotActivity> start(Intent intent) {
        AndroidKeyStoreProvider.install();
        // The game in front has its window's focus, as on a device.
        return Robolectric.buildActivity(GodotActivity.class, intent).setup().windowFocusChanged(true);
    }

    @Test
    public void run() throws Exception {
        Godot godot = start(null).get().getGodot();
        System.out.println("BallsznDevice.mem_info() = " + godot.call("BallsznDevice", "mem_info"));
        System.out.println("BallsznHaptics.play(\"tap\") = " + godot.call("BallsznHaptics", "play", "tap"));
        System.out.println("BallsznShare.clip_state() = " + godot.call("BallsznShare", "clip_state"));
    }
}
