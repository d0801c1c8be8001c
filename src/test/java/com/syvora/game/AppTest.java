/*
 * Starts the host once and checks that each of the three plugin singletons answers a script call
 * with its own kind of value: memory info as a Dictionary, true from playing a pattern never set,
 * and -1 from clip_state before any clip exists.
 */
package com.syvora.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.godotengine.godot.Godot;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import example.Example;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    @Test
    public void hostCreatesTheThreeSingletonsFromTheManifest() throws Exception {
        Godot godot = Example.start(null).get().getGodot();

        assertTrue(godot.call("BallsznDevice", "mem_info") instanceof org.godotengine.godot.Dictionary);
        assertEquals(true, godot.call("BallsznHaptics", "play", "none"));
        assertEquals(-1, godot.call("BallsznShare", "clip_state"));
    }
}
