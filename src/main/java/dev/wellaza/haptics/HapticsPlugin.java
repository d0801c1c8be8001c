/*
 * Builds Android vibration effects from JSON pattern descriptions, caches them by name, and plays
 * them on request from Godot. set_pattern parses the JSON and tries a sequence of vibration
 * primitives first. It falls back to an amplitude waveform when primitives are unavailable. If
 * parsing fails, the name is removed from the cache. play vibrates only while the activity window
 * has focus, and stop cancels any vibration, which also happens whenever the app pauses. The
 * vibrator is looked up lazily and kept in a field.
 */
package dev.wellaza.haptics;

import android.app.Activity;
import android.content.Context;
import android.media.AudioAttributes;
import android.os.Build;
import android.os.VibrationAttributes;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;

import java.util.HashMap;

import org.godotengine.godot.Godot;
import org.godotengine.godot.plugin.GodotPlugin;
import org.godotengine.godot.plugin.UsedByGodot;
import org.json.JSONArray;
import org.json.JSONObject;

public class HapticsPlugin extends GodotPlugin {
    /**
     * A name can map to null when its waveform is completely silent; play treats that the same as
     * an unknown name.
     */
    private final HashMap<String, VibrationEffect> effects = new HashMap<>();
    private Vibrator vibrator;

    public HapticsPlugin(Godot godot) {
        super(godot);
    }

    @Override
    public String getPluginName() {
        return "BallsznHaptics";
    }

    /**
     * Returns null until an activity exists, and retries on every call until a vibrator is found.
     * On API 31+ it uses the manager's default vibrator.
     */
    private Vibrator vibrator() {
        Activity activity = getActivity();
        if (vibrator == null && activity != null)
            vibrator = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? ((VibratorManager) activity.getSystemService(Context.VIBRATOR_MANAGER_SERVICE))
                        .getDefaultVibrator()
                : (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        return vibrator;
    }

    @UsedByGodot
    public void set_pattern(String name, String json) {
        Vibrator v = vibrator();
        // When no usable vibrator exists, any entry already cached under this name is left
        // unchanged.
        if (v == null || !v.hasVibrator()) return;
        try {
            JSONObject o = new JSONObject(json);
            // The "comp" key must exist even when it is empty, or the pattern is removed. "wave"
            // is read only when the composition returns null.
            VibrationEffect e = composition(v, o.getJSONArray("comp"));
            effects.put(name, e != null ? e : waveform(v, o.getJSONObject("wave")));
        } catch (Exception e) {
            effects.remove(name);
        }
    }

    /**
     * Each entry of comp is [primitive id, scale, start ms]. Returning null tells the caller to
     * fall back to the waveform.
     */
    private VibrationEffect composition(Vibrator v, JSONArray comp) throws Exception {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || comp.length() == 0) return null;
        int n = comp.length();
        int[] ids = new int[n];
        for (int i = 0; i < n; i++) ids[i] = comp.getJSONArray(i).getInt(0);
        if (!v.areAllPrimitivesSupported(ids)) return null;
        int[] durations = v.getPrimitiveDurations(ids);
        VibrationEffect.Composition c = VibrationEffect.startComposition();
        // t is the time in ms at which the previously kept primitive ends.
        int t = 0;
        for (int i = 0; i < n; i++) {
            JSONArray p = comp.getJSONArray(i);
            int at = p.getInt(2);
            // Drop primitives that would start more than 10 ms before the previous one ends.
            if (i > 0 && at < t - 10) continue;
            // Clamps the scale to 0..1, so 1.4 becomes 1.0 and -0.2 becomes 0.0.
            float scale = (float) Math.max(0.0, Math.min(1.0, p.getDouble(1)));
            // The delay is the gap after the previous end. For example, with a first primitive at
            // 0 lasting 20 (t=20), one at 25 waits 5 ms. One at 15 is kept with delay 0, and t
            // becomes 20 plus its duration. One at 5 is dropped.
            c.addPrimitive(ids[i], scale, Math.max(0, at - t));
            t = Math.max(at, t) + durations[i];
        }
        return c.compose();
    }

    /**
     * Reads "t" as step durations and "a" as amplitudes, clamped to 0..255. A silent pattern,
     * including an empty "t", yields null.
     */
    private VibrationEffect waveform(Vibrator v, JSONObject wave) throws Exception {
        JSONArray t = wave.getJSONArray("t"), a = wave.getJSONArray("a");
        long[] timings = new long[t.length()];
        int[] amps = new int[timings.length];
        boolean any = false;
        for (int i = 0; i < timings.length; i++) {
            timings[i] = t.getLong(i);
            // The "a" array needs at least as many entries as "t", or this throws and the pattern
            // is removed; extra entries are ignored.
            amps[i] = Math.max(0, Math.min(VibrationEffect.MAX_AMPLITUDE, a.getInt(i)));
            // Without amplitude control, values of 128 or more play at full strength and anything
            // lower is off, so 100 becomes 0.
            if (!v.hasAmplitudeControl())
                amps[i] = amps[i] >= 128 ? VibrationEffect.MAX_AMPLITUDE : 0;
            any |= amps[i] > 0;
        }
        return any ? VibrationEffect.createWaveform(timings, amps, -1) : null;
    }

    @UsedByGodot
    public boolean play(String name) {
        Vibrator v = vibrator();
        VibrationEffect e = effects.get(name);
        if (v == null) return false;
        if (e == null) return true;
        Activity activity = getActivity();
        if (activity != null && activity.hasWindowFocus()) {
            // API 33+ tags the vibration with a media usage; older versions use the game audio
            // usage.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                v.vibrate(e, VibrationAttributes.createForUsage(VibrationAttributes.USAGE_MEDIA));
            else
                v.vibrate(e, new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_GAME).build());
        }
        return true;
    }

    @Override
    public void onMainPause() {
        stop();
    }

    @UsedByGodot
    public void stop() {
        Vibrator v = vibrator();
        if (v != null) v.cancel();
    }
}
