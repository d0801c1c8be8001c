package dev.wellaza.device;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.Log;

import com.google.android.play.agesignals.AgeSignalsException;
import com.google.android.play.agesignals.AgeSignalsManagerFactory;
import com.google.android.play.agesignals.AgeSignalsRequest;
import com.google.android.play.core.integrity.IntegrityManagerFactory;
import com.google.android.play.core.integrity.IntegrityServiceException;
import com.google.android.play.core.integrity.IntegrityTokenRequest;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.godotengine.godot.Dictionary;
import org.godotengine.godot.Godot;
import org.godotengine.godot.plugin.GodotPlugin;
import org.godotengine.godot.plugin.SignalInfo;
import org.godotengine.godot.plugin.UsedByGodot;

/**
 * Ballszn device plugin: a GodotPlugin singleton named `BallsznDevice`.
 *
 * Device reads:
 *   - mem_info: physical / available RAM from `ActivityManager.getMemoryInfo`
 *   - prefers_big_text: `Configuration.fontScale >= 1.25`
 *   - prefers_reduce_motion: global animator duration scale ~ 0
 *   - net_kind: connectivity transport class
 *
 * Secret storage: AndroidKeyStore AES-256/GCM key + values in SharedPreferences
 * as "iv:ct" Base64 pairs, with the entry key as AAD.
 *   - a read that cannot decrypt returns "" and drops the entry
 *   - any keystore failure on set returns false
 *   - clear() wipes preferences and deletes the key
 *
 * Also bridges Play Integrity (app_check) and Play Age Signals (age_signal),
 * each reporting once through a signal.
 *
 * `getActivity()` is null until Godot attaches the activity; every call
 * re-resolves it and falls back to the application context or inert defaults.
 */

public class BallsznDevicePlugin extends GodotPlugin {
    // Logging is limited to tag + error class (never values or keys).

    private static final String TAG = "BallsznDevice";

    // Secret storage identifiers — keystore alias and prefs file share a name.
    private static final String KEYSTORE = "AndroidKeyStore";
    private static final String ALIAS = "ballszn_secrets";
    private static final String PREFS = "ballszn_secrets";
    private static final String AES = "AES/GCM/NoPadding";
    private static final int TAG_BITS = 128;

    // Upper bound for a Play Integrity / Age Signals request before a fallback
    // result is reported.
    private static final long TIMEOUT_MS = 10_000L;

    /**
     * Both watchdogs are posted to the main looper, independent of the thread that called in.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    // Non-positive means app_check reports "unsupported". Written and read on
    // different threads, hence volatile.
    private volatile long cloudProjectNumber = 0;

    /**
     * Constructor required by Godot plugin loading.
     */
    public BallsznDevicePlugin(Godot godot) {
        super(godot);
    }

    @Override
    public String getPluginName() {
        return TAG;
    }

    @Override
    public Set<SignalInfo> getPluginSignals() {
        //   - app_check_done: one-shot result. Dictionary keys: "type"
        //     (play_integrity|none); play_integrity carries "nonce" and "token",
        //     none carries "reason".
        //   - age_signal_done: one-shot result. Dictionary carries "status", one of
        //     "sharing", "unsupported" or "failed". "sharing" also carries lower
        //     (Int), upper (Int, -1 = unknown) and user_status (Int, -1 = unknown).
        Set<SignalInfo> signals = new HashSet<>();
        // Names and the single Dictionary argument must match the emitSignal calls in done() and
        // ageDone().
        signals.add(new SignalInfo("app_check_done", Dictionary.class));
        signals.add(new SignalInfo("age_signal_done", Dictionary.class));
        return signals;
    }

    @Override
    public void onGodotSetupCompleted() {
        super.onGodotSetupCompleted();
        Log.i(TAG, "BallsznDevice singleton ready");
    }

    /**
     * Prefers the application context of the attached activity; before attachment it falls back to
     * getContext(), which may be null.
     */
    private Context ctx() {
        Activity activity = getActivity();
        return activity != null ? activity.getApplicationContext() : getContext();
    }

    // ---- device reads -----------------------------------------------------------

    @UsedByGodot
    public Dictionary mem_info() {
        // Physical and available RAM from the platform ActivityManager. -1 = unknown.
        Dictionary d = new Dictionary();
        try {
            Context c = ctx();
            ActivityManager am = c != null
                ? (ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE) : null;
            // On this path and in the catch, "low_memory" is absent; only a successful read sets
            // it.
            if (am == null) {
                d.put("physical", -1L);
                d.put("available", -1L);
                return d;
            }
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(mi);
            // A zero or negative reading is reported as -1 (unknown).
            d.put("physical", mi.totalMem > 0 ? mi.totalMem : -1L);
            d.put("available", mi.availMem > 0 ? mi.availMem : -1L);
            d.put("low_memory", mi.lowMemory);
        } catch (Throwable t) {
            Log.w(TAG, "mem_info: " + t.getClass().getSimpleName());
            d.put("physical", -1L);
            d.put("available", -1L);
        }
        return d;
    }

    @UsedByGodot
    public boolean prefers_big_text() {
        try {
            Activity a = getActivity();
            // Resources come from the activity itself when present, otherwise from ctx().
            Context c = a != null ? a : ctx();
            if (c == null || c.getResources() == null) {
                return false;
            }
            Configuration cfg = c.getResources().getConfiguration();
            // The threshold is inclusive: fontScale 1.25 or 1.3 gives true, 1.15 gives false.
            return cfg != null && cfg.fontScale >= 1.25f;
        } catch (Exception e) {
            Log.w(TAG, "prefers_big_text: " + e.getClass().getSimpleName());
            return false;
        }
    }

    @UsedByGodot
    public boolean prefers_reduce_motion() {
        try {
            Context c = ctx();
            if (c == null) {
                return false;
            }
            // A missing setting defaults to 1 (normal speed). Only a scale at or below 0.01, i.e.
            // animations effectively off, counts as reduced motion; 0.5 does not.
            float scale = Settings.Global.getFloat(
                c.getContentResolver(), Settings.Global.ANIMATOR_DURATION_SCALE, 1f);
            return scale <= 0.01f;
        } catch (Exception e) {
            Log.w(TAG, "prefers_reduce_motion: " + e.getClass().getSimpleName());
            return false;
        }
    }

    @UsedByGodot
    public String net_kind() {
        try {
            Context c = ctx();
            if (c == null) {
                return "unknown";
            }
            ConnectivityManager cm =
                (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
            Network net = cm != null ? cm.getActiveNetwork() : null;
            NetworkCapabilities caps = net != null ? cm.getNetworkCapabilities(net) : null;
            if (caps == null) {
                return "unknown";
            }
            // Wi-Fi is checked first, so a network with both Wi-Fi and cellular transports reports
            // "wifi". Every other transport reports "other".
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                return "wifi";
            }
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                return "cell";
            }
            return "other";
        } catch (Exception e) {
            Log.w(TAG, "net_kind: " + e.getClass().getSimpleName());
            return "unknown";
        }
    }

    // ---- secret storage ---------------------------------------------------------

    private SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** The alias key. Creates it when absent if {@code create} is set. */
    private SecretKey key(boolean create) throws Exception {
        KeyStore ks = KeyStore.getInstance(KEYSTORE);
        // AndroidKeyStore must be loaded (with a null parameter) before any entry lookup.
        ks.load(null);
        KeyStore.Entry entry = ks.getEntry(ALIAS, null);
        if (entry instanceof KeyStore.SecretKeyEntry) {
            return ((KeyStore.SecretKeyEntry) entry).getSecretKey();
        }
        if (!create) {
            return null;
        }
        KeyGenerator gen =
            KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEYSTORE);
        // Block mode and padding here must match the AES transformation string, or Cipher.init
        // rejects the keystore key.
        gen.init(
            new KeyGenParameterSpec.Builder(
                    ALIAS,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build());
        return gen.generateKey();
    }

    private static String b64(byte[] b) {
        // NO_WRAP keeps the stored string free of line breaks; decoding uses the same flag.
        return Base64.encodeToString(b, Base64.NO_WRAP);
    }

    @UsedByGodot
    public synchronized String secret_get(String secret_key) {
        Context c = ctx();
        if (c == null || secret_key == null) {
            return "";
        }
        String value = prefs(c).getString(secret_key, null);
        if (value == null) {
            return ""; // contract: "" means not-found
        }
        try {
            int sep = value.indexOf(':');
            // The first ':' splits IV from ciphertext, since Base64 never produces ':'. If a
            // stored value has no ':', sep is -1 and substring throws, so the entry is dropped
            // like any other unreadable one.
            byte[] iv = Base64.decode(value.substring(0, sep), Base64.NO_WRAP);
            byte[] ct = Base64.decode(value.substring(sep + 1), Base64.NO_WRAP);
            // Reads never create the key. If the key is gone (for example after secret_clear),
            // every stored entry becomes unreadable and is dropped on its next read.
            SecretKey k = key(false);
            if (k == null) {
                throw new IllegalStateException("no key");
            }
            Cipher cipher = Cipher.getInstance(AES);
            cipher.init(Cipher.DECRYPT_MODE, k, new GCMParameterSpec(TAG_BITS, iv));
            // The entry key is bound as AAD, so a ciphertext copied under a different preference
            // key fails the GCM tag check and is dropped instead of decrypting. It must be passed
            // before doFinal, and secret_set must pass the same bytes.
            cipher.updateAAD(secret_key.getBytes(StandardCharsets.UTF_8));
            return new String(cipher.doFinal(ct), StandardCharsets.UTF_8);
        } catch (Exception e) {
            // Unreadable (key invalidated, corrupt entry): drop it so the caller
            // re-onboards rather than re-reading garbage forever.
            Log.w(TAG, "secret_get: unreadable entry dropped (" + e.getClass().getSimpleName() + ")");
            // commit() writes synchronously, so the entry is gone before "" is returned.
            prefs(c).edit().remove(secret_key).commit();
            return "";
        }
    }

    @UsedByGodot
    public synchronized boolean secret_set(String secret_key, String value) {
        Context c = ctx();
        if (c == null || secret_key == null || value == null) {
            return false;
        }
        try {
            Cipher cipher = Cipher.getInstance(AES);
            // No IV is passed, so the cipher picks a fresh one on every call. It is read back with
            // getIV() and stored next to the ciphertext, because decryption cannot work without
            // it.
            cipher.init(Cipher.ENCRYPT_MODE, key(true));
            cipher.updateAAD(secret_key.getBytes(StandardCharsets.UTF_8));
            byte[] ct = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
            // Stored format is "<b64 iv>:<b64 ciphertext>", the format secret_get parses.
            String stored = b64(cipher.getIV()) + ":" + b64(ct);
            return prefs(c).edit().putString(secret_key, stored).commit();
        } catch (Exception e) {
            Log.w(TAG, "secret_set failed (" + e.getClass().getSimpleName() + ")");
            return false;
        }
    }

    @UsedByGodot
    public synchronized boolean secret_erase(String secret_key) {
        Context c = ctx();
        if (c == null || secret_key == null) {
            return false;
        }
        return prefs(c).edit().remove(secret_key).commit();
    }

    @UsedByGodot
    public synchronized boolean secret_clear() {
        // Logout: drop every entry and the key itself.
        Context c = ctx();
        if (c == null) {
            return false;
        }
        // The return value reflects only the preference wipe. A key-deletion failure is logged but
        // still returns true if the prefs cleared.
        boolean ok = prefs(c).edit().clear().commit();
        try {
            KeyStore ks = KeyStore.getInstance(KEYSTORE);
            ks.load(null);
            if (ks.containsAlias(ALIAS)) {
                ks.deleteEntry(ALIAS);
            }
        } catch (Exception e) {
            Log.w(TAG, "secret_clear: key not deleted (" + e.getClass().getSimpleName() + ")");
        }
        return ok;
    }

    // ---- Play Integrity bridge --------------------------------------------------

    /**
     * Cloud project number used by app_check. Non-positive means unsupported.
     */
    @UsedByGodot
    public void set_cloud_project_number(long project_number) {
        this.cloudProjectNumber = project_number;
    }

    /** Guarded emit: the first result wins. */
    private void done(final AtomicBoolean reported, final Dictionary result) {
        // The watchdog, the success listener and the failure listener may all call this.
        // compareAndSet lets exactly one of them emit, and later calls return silently.
        if (!reported.compareAndSet(false, true)) {
            return;
        }
        // Listeners and the watchdog run on other threads; the signal is always emitted from the
        // render thread.
        runOnRenderThread(new Runnable() {
            @Override
            public void run() {
                emitSignal("app_check_done", result);
            }
        });
    }

    private static Dictionary none(String reason) {
        Dictionary d = new Dictionary();
        d.put("type", "none");
        d.put("reason", reason);
        return d;
    }

    @UsedByGodot
    public void app_check(final String nonce) {
        // Requests a Play Integrity token bound to the nonce. Any error, missing
        // context or missing project number is reported through none().
        final AtomicBoolean reported = new AtomicBoolean(false);

        final Context ctx = ctx();
        // The volatile field is read once, so the check below and the request use the same value
        // even if set_cloud_project_number runs meanwhile.
        final long project = cloudProjectNumber;
        // A null or empty nonce is reported as "unsupported", not "failed".
        if (ctx == null || nonce == null || nonce.isEmpty() || project <= 0) {
            Log.i(TAG, "app_check: unsupported ("
                + (project <= 0 ? "no cloud project number" : "no activity or nonce") + ")");
            done(reported, none("unsupported"));
            return;
        }

        // Watchdog: a hanging request can never trap the caller.
        main.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!reported.get()) {
                    Log.i(TAG, "app_check: timeout");
                }
                // Runs even after a real result was reported; done() is then a no-op. The log
                // above fires only when the timeout is what actually reports.
                done(reported, none("timeout"));
            }
        }, TIMEOUT_MS);

        try {
            IntegrityRunner.run(this, ctx, nonce, project, reported);
        } catch (Throwable t) {
            Log.w(TAG, "app_check: failed (" + t.getClass().getSimpleName() + ")");
            // NoClassDefFoundError means the Play Integrity library is absent at runtime. That is
            // reported as "unsupported"; any other throwable is reported as "failed".
            done(reported, none(t instanceof NoClassDefFoundError ? "unsupported" : "failed"));
        }
    }

    /**
     * Holds every play-integrity reference, so a missing library surfaces as
     * NoClassDefFoundError at the call in app_check().
     */
    private static final class IntegrityRunner {
        static void run(final BallsznDevicePlugin owner, Context ctx, final String nonce,
                final long project, final AtomicBoolean reported) {
            IntegrityManagerFactory.create(ctx)
                .requestIntegrityToken(
                    IntegrityTokenRequest.builder()
                        .setNonce(nonce)
                        .setCloudProjectNumber(project)
                        .build())
                .addOnSuccessListener(response -> {
                    // A success callback with a null or empty token is still reported as "failed".
                    final String token = response.token();
                    if (token == null || token.isEmpty()) {
                        owner.done(reported, BallsznDevicePlugin.none("failed"));
                        return;
                    }
                    Dictionary ok = new Dictionary();
                    ok.put("type", "play_integrity");
                    ok.put("nonce", nonce);
                    ok.put("token", token);
                    owner.done(reported, ok);
                })
                .addOnFailureListener(e -> {
                    // Log only the error code, not the message.
                    int code = (e instanceof IntegrityServiceException)
                        ? ((IntegrityServiceException) e).getErrorCode() : 0;
                    Log.w(TAG, "app_check: failed, error code " + code);
                    owner.done(reported, BallsznDevicePlugin.none("failed"));
                });
        }
    }

    // ---- Age Signals bridge -----------------------------------------------------

    /** Guarded emit for the age-signal result: the first result wins. */
    private void ageDone(final AtomicBoolean reported, final Dictionary result) {
        if (!reported.compareAndSet(false, true)) {
            return;
        }
        runOnRenderThread(new Runnable() {
            @Override
            public void run() {
                emitSignal("age_signal_done", result);
            }
        });
    }

    private static Dictionary ageStatus(String status) {
        Dictionary d = new Dictionary();
        d.put("status", status);
        return d;
    }

    /**
     * Reads the user status through a reflective call to `userStatus()`.
     * Returns -1 when the method is missing or does not return an Integer.
     */
    private static int userStatus(Object result) {
        try {
            Object v = result.getClass().getMethod("userStatus").invoke(result);
            // Any non-Integer return, including null, also yields -1.
            return v instanceof Integer ? (Integer) v : -1;
        } catch (Exception e) {
            return -1;
        }
    }

    @UsedByGodot
    public void age_signal() {
        // Best-effort Play Age Signals request; the result is reported through
        // age_signal_done.
        final AtomicBoolean reported = new AtomicBoolean(false);

        final Context ctx = ctx();
        if (ctx == null) {
            ageDone(reported, ageStatus("unsupported"));
            return;
        }

        // Watchdog: a hanging request can never trap the caller.
        main.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Unlike app_check, a timeout here reports "failed" with no separate "timeout"
                // status.
                ageDone(reported, ageStatus("failed"));
            }
        }, TIMEOUT_MS);

        try {
            AgeRunner.run(this, ctx, reported);
        } catch (Throwable t) {
            Log.w(TAG, "age_signal: failed (" + t.getClass().getSimpleName() + ")");
            ageDone(reported, ageStatus(t instanceof NoClassDefFoundError ? "unsupported" : "failed"));
        }
    }

    /**
     * Holds every play-agesignals reference, so a missing library surfaces as
     * NoClassDefFoundError at the call in age_signal().
     */
    private static final class AgeRunner {
        static void run(final BallsznDevicePlugin owner, Context ctx, final AtomicBoolean reported) {
            AgeSignalsManagerFactory.create(ctx)
                .checkAgeSignals(AgeSignalsRequest.builder().build())
                .addOnSuccessListener(result -> {
                    Integer lower = result.ageLower();
                    Integer upper = result.ageUpper();
                    Dictionary ok = BallsznDevicePlugin.ageStatus("sharing");
                    // A null bound becomes -1, the "unknown" marker documented for
                    // age_signal_done.
                    ok.put("lower", lower == null ? -1 : lower);
                    ok.put("upper", upper == null ? -1 : upper);
                    ok.put("user_status", BallsznDevicePlugin.userStatus(result));
                    owner.ageDone(reported, ok);
                })
                .addOnFailureListener(e -> {
                    // Log only the error code, not the message.
                    int code = (e instanceof AgeSignalsException)
                        ? ((AgeSignalsException) e).getErrorCode() : 0;
                    Log.w(TAG, "age_signal: failed, error code " + code);
                    owner.ageDone(reported,
                        BallsznDevicePlugin.ageStatus(
                            code == -1
                                ? "unsupported" : "failed"));
                });
        }
    }
}
