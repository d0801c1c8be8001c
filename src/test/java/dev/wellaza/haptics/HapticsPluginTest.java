/*
 * Drives the BallsznHaptics singleton against Robolectric's vibrator shadow. A pattern is JSON
 * with a comp list of primitive entries and a wave of timings t and amplitudes a; set_pattern
 * stores it under a name and play plays it. play uses the composition where the vibrator supports
 * its primitives and the waveform otherwise. play answers true even when nothing vibrates, so each
 * test looks at the vibrator's state to see what happened.
 */
package dev.wellaza.haptics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.VibrationEffect;
import android.os.VibratorManager;

import java.util.List;

import org.godotengine.godot.Godot;
import org.godotengine.godot.GodotActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.shadows.ShadowVibrator.PrimitiveEffect;

import example.Example;

@RunWith(RobolectricTestRunner.class)
public class HapticsPluginTest {
    private static final int CLICK = VibrationEffect.Composition.PRIMITIVE_CLICK;
    /**
     * Timings 0 and 400 ms with amplitudes 0 and 200: no silent lead-in, then a 400 ms buzz at
     * 200.
     */
    private static final String WAVE = "\"wave\":{\"t\":[0,400],\"a\":[0,200]}";

    private ActivityController<GodotActivity> host;
    private Godot godot;
    private ShadowVibrator vibrator;

    @Before
    public void start() {
        host = Example.start(null);
        godot = host.get().getGodot();
        // The vibrator the tests watch: the default one of the VibratorManager.
        vibrator = shadowOf(host.get().getSystemService(VibratorManager.class).getDefaultVibrator());
    }

    private Object call(String method, Object... args) throws Exception {
        return godot.call("BallsznHaptics", method, args);
    }

    @Test
    public void playsACompositionWhereItsPrimitivesAreSupported() throws Exception {
        vibrator.setSupportedPrimitives(List.of(CLICK));
        // Each click lasts 30 ms, the length the plugin needs to turn start times into gaps
        // between primitives.
        vibrator.setPrimitiveDurations(CLICK, 30);
        // Starting 15 ms into a 30 ms click is more than 10 ms early: that primitive is dropped;
        // 25 ms in plays right after the first ends (until 60 ms), and 70 ms in after a 10 ms gap.
        call("set_pattern", "goal", "{\"comp\":[[1,0.5,0],[1,1,15],[1,1,25],[1,2,70]]," + WAVE + "}");

        assertEquals(true, call("play", "goal"));

        assertEquals(List.of(new PrimitiveEffect(CLICK, 0.5f, 0), new PrimitiveEffect(CLICK, 1f, 0),
                new PrimitiveEffect(CLICK, 1f, 10)), vibrator.getPrimitiveSegmentsInPrimitiveEffects());
    }

    @Test
    public void playsTheWaveformOtherwise() throws Exception {
        // No primitive is declared supported in this test, so the composition is passed over for
        // the wave.
        call("set_pattern", "goal", "{\"comp\":[[1,1,0]]," + WAVE + "}");

        assertEquals(true, call("play", "goal"));

        assertTrue(vibrator.isVibrating());
        // No primitive segments were recorded, so the composition did not play.
        assertTrue(vibrator.getPrimitiveSegmentsInPrimitiveEffects().isEmpty());
    }

    @Test
    public void aWaveformMayListMoreAmplitudesThanTimings() throws Exception {
        // Three amplitudes against two timings: play still succeeds and vibrates.
        call("set_pattern", "goal", "{\"comp\":[],\"wave\":{\"t\":[0,400],\"a\":[0,200,90]}}");

        assertEquals(true, call("play", "goal"));
        assertTrue(vibrator.isVibrating());
    }

    @Test
    public void withoutAmplitudeControlAmplitudesSplitAt128AndAllZeroIsSilent() throws Exception {
        // On this vibrator an amplitude of 127 counts as off, so every step is silent: play
        // returns true and nothing vibrates.
        call("set_pattern", "soft", "{\"comp\":[],\"wave\":{\"t\":[0,400],\"a\":[0,127]}}");
        assertEquals(true, call("play", "soft"));
        assertFalse(vibrator.isVibrating());

        // 128 counts as on, which makes it the lowest amplitude that vibrates here.
        call("set_pattern", "firm", "{\"comp\":[],\"wave\":{\"t\":[0,400],\"a\":[0,128]}}");
        assertEquals(true, call("play", "firm"));
        assertTrue(vibrator.isVibrating());
    }

    @Test
    public void badJsonRemovesThePatternAndUnknownNamesPlayNothing() throws Exception {
        call("set_pattern", "goal", "{\"comp\":[]," + WAVE + "}");
        // Truncated JSON under the same name drops the valid pattern stored before it rather than
        // keeping it.
        call("set_pattern", "goal", "{\"comp\":");

        assertEquals(true, call("play", "goal"));
        // An unknown name is not an error: play returns true and does nothing.
        assertEquals(true, call("play", "never_set"));
        assertFalse(vibrator.isVibrating());
    }

    @Test
    public void nothingVibratesWithoutWindowFocus() throws Exception {
        call("set_pattern", "goal", "{\"comp\":[]," + WAVE + "}");
        // Focus is lost after the pattern is stored, so play still returns true but does not
        // vibrate.
        host.windowFocusChanged(false);

        assertEquals(true, call("play", "goal"));
        assertFalse(vibrator.isVibrating());
    }

    @Test
    public void stopAndTheHostsPauseCancelTheVibration() throws Exception {
        call("set_pattern", "goal", "{\"comp\":[]," + WAVE + "}");
        call("play", "goal");
        assertTrue(vibrator.isVibrating());
        call("stop");
        assertFalse(vibrator.isVibrating());

        call("play", "goal");
        // Pausing the host alone cancels the vibration, with no call to stop.
        host.pause();
        assertFalse(vibrator.isVibrating());
        assertTrue(vibrator.isCancelled());
    }
}
