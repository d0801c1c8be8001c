/*
 * Drives the BallsznDevice singleton through script calls against Robolectric's shadows. It covers
 * reads of system state (memory, font scale, animation scale, active network), a secret store
 * whose values are kept encrypted in the ballszn_secrets preferences, and two asynchronous checks
 * that answer through the app_check_done and age_signal_done signals. start() connects those
 * signals to blocking queues, and reported() is the only way the tests read them: it runs the main
 * looper, takes the result, then runs the clock past the watchdog and checks that nothing else
 * arrives. The age account is reset before every test because the manager holds it in a static
 * field.
 */
package dev.wellaza.device;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.provider.Settings;

import com.google.android.play.agesignals.AgeSignalsManager;
import com.google.android.play.agesignals.AgeSignalsResult;

import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.godotengine.godot.Dictionary;
import org.godotengine.godot.Godot;
import org.godotengine.godot.GodotActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import example.Example;

@RunWith(RobolectricTestRunner.class)
public class BallsznDevicePluginTest {
    /**
     * Passes the Integrity manager's nonce checks: it decodes as URL-safe Base64 and its 26
     * characters lie inside the 16 to 500 range.
     */
    private static final String NONCE = "bm9uY2UtZm9yLWFwcC1jaGVjaw";

    /**
     * Unbounded queues, each fed the Dictionary its signal carries, so a second, unwanted report
     * is kept where reported() can catch it.
     */
    private final BlockingQueue<Dictionary> appCheck = new LinkedBlockingQueue<>();
    private final BlockingQueue<Dictionary> age = new LinkedBlockingQueue<>();
    private GodotActivity activity;
    private Godot godot;

    @Before
    public void start() {
        activity = Example.start(null).get();
        godot = activity.getGodot();
        godot.connect("BallsznDevice", "app_check_done", args -> appCheck.add((Dictionary) args[0]));
        godot.connect("BallsznDevice", "age_signal_done", args -> age.add((Dictionary) args[0]));
        // The account is static and outlives each activity, so without this reset one test's
        // signed-in account would reach the next; null makes age_signal fail and report
        // unsupported.
        AgeSignalsManager.setAccount(null);
    }

    private Object call(String method, Object... args) throws Exception {
        return godot.call("BallsznDevice", method, args);
    }

    /** The one result a request reports, after its listeners and its watchdog have run. */
    private Dictionary reported(BlockingQueue<Dictionary> signal) throws InterruptedException {
        // Runs the queued main-thread work, so the request's task listeners run and post their
        // result.
        shadowOf(getMainLooper()).idle();
        // Five seconds leaves room for a result that is posted from another thread.
        Dictionary result = signal.poll(5, TimeUnit.SECONDS);
        // Moving the looper's clock on by 11 seconds lets any watchdog timer due within that time
        // fire; if it also reports, the next poll finds the extra result.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(11));
        // The 300 ms wait only gives a report posted off the main thread time to land.
        assertNull("reported twice", signal.poll(300, TimeUnit.MILLISECONDS));
        return result;
    }

    /**
     * The preferences file the plugin keeps its encrypted values in; the tests use it to read raw
     * entries and to write entries the plugin did not make.
     */
    private SharedPreferences secrets() {
        return activity.getSharedPreferences("ballszn_secrets", Context.MODE_PRIVATE);
    }

    @Test
    public void memInfoReadsTheActivityManager() throws Exception {
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        // 4 GiB total and 1 GiB free, built with shifts as longs; the plugin must hand back both
        // numbers unchanged.
        mi.totalMem = 4L << 30;
        mi.availMem = 1L << 30;
        mi.lowMemory = true;
        shadowOf(activity.getSystemService(ActivityManager.class)).setMemoryInfo(mi);

        Dictionary d = (Dictionary) call("mem_info");

        assertEquals(4L << 30, d.get("physical"));
        assertEquals(1L << 30, d.get("available"));
        assertEquals(true, d.get("low_memory"));
    }

    @Test
    public void bigTextFromAFontScaleOf125() throws Exception {
        // At the default scale the answer is false and at 1.25 it is true, so the cut lies above
        // the default and no higher than 1.25.
        assertEquals(false, call("prefers_big_text"));
        RuntimeEnvironment.setFontScale(1.25f);
        assertEquals(true, call("prefers_big_text"));
    }

    @Test
    public void reduceMotionWhenAnimationsAreOff() throws Exception {
        assertEquals(false, call("prefers_reduce_motion"));
        // An animator duration scale of 0 is the system setting that turns animations off.
        Settings.Global.putFloat(activity.getContentResolver(), Settings.Global.ANIMATOR_DURATION_SCALE, 0f);
        assertEquals(true, call("prefers_reduce_motion"));
    }

    @Test
    public void netKindFromTheActiveNetworksTransports() throws Exception {
        ConnectivityManager cm = activity.getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
        // Only the active network gets these capabilities, so net_kind must read the transport
        // from that network.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        assertEquals("cell", call("net_kind"));

        // The same capabilities object now carries both cellular and Wi-Fi; with both present the
        // expected answer is wifi.
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        assertEquals("wifi", call("net_kind"));
    }

    @Test
    public void secretsAreStoredReadAndErased() throws Exception {
        assertEquals(true, call("secret_set", "token", "s3cret"));
        // The raw stored entry must not contain the plain text, which shows the value is
        // transformed before it is written.
        assertFalse(secrets().getString("token", "").contains("s3cret"));
        assertEquals("s3cret", call("secret_get", "token"));

        assertEquals(true, call("secret_erase", "token"));
        // An erased key reads as the empty string, not null.
        assertEquals("", call("secret_get", "token"));
    }

    @Test
    public void unreadableSecretsReadEmptyAndAreDropped() throws Exception {
        // A raw value the plugin could not have written: reading it must answer empty and also
        // remove the entry from the file.
        secrets().edit().putString("broken", "not-a-stored-value").commit();
        assertEquals("", call("secret_get", "broken"));
        assertFalse(secrets().contains("broken"));

        // The entry key is the AAD: a value copied under another key does not decrypt.
        call("secret_set", "a", "alpha");
        secrets().edit().putString("b", secrets().getString("a", null)).commit();
        assertEquals("", call("secret_get", "b"));
        // The original entry still decrypts, so a failed read of another key leaves it alone.
        assertEquals("alpha", call("secret_get", "a"));
    }

    @Test
    public void clearDropsEverySecretAndTheKey() throws Exception {
        call("secret_set", "a", "alpha");
        call("secret_set", "b", "beta");
        // Kept raw so it can be written back after the clear.
        String stored = secrets().getString("a", null);

        assertEquals(true, call("secret_clear"));
        assertEquals("", call("secret_get", "a"));
        assertEquals("", call("secret_get", "b"));

        // The old key is gone with it: a value kept from before no longer decrypts.
        secrets().edit().putString("a", stored).commit();
        assertEquals("", call("secret_get", "a"));
        // Storing works again after the clear and the new value reads back.
        assertEquals(true, call("secret_set", "a", "again"));
        assertEquals("again", call("secret_get", "a"));
    }

    @Test
    public void appCheckReportsTheTokenForTheNonceOnce() throws Exception {
        // A project number must be set before app_check asks for a token.
        call("set_cloud_project_number", 123456789L);
        call("app_check", NONCE);

        Dictionary d = reported(appCheck);
        assertEquals("play_integrity", d.get("type"));
        assertEquals(NONCE, d.get("nonce"));
        // Only the token's presence is checked, not what it contains.
        assertFalse(((String) d.get("token")).isEmpty());
    }

    @Test
    public void appCheckWithoutProjectOrNonceIsUnsupportedAndARefusedNonceFails() throws Exception {
        // With no project number set, the request is reported as unsupported and type none.
        call("app_check", NONCE);
        Dictionary d = reported(appCheck);
        assertEquals("none", d.get("type"));
        assertEquals("unsupported", d.get("reason"));

        call("set_cloud_project_number", 123456789L);
        // An empty nonce is unsupported even once a project number is set.
        call("app_check", "");
        assertEquals("unsupported", reported(appCheck).get("reason"));

        // Spaces and commas are not Base64, so the Integrity manager refuses the nonce; a refused
        // request reports failed, not unsupported.
        call("app_check", "not base64, and far too plain");
        d = reported(appCheck);
        assertEquals("none", d.get("type"));
        assertEquals("failed", d.get("reason"));
    }

    @Test
    public void ageSignalReportsTheAccountsAgesOnce() throws Exception {
        // Lower 13, upper 15, user status 1: the report copies all three and says sharing.
        AgeSignalsManager.setAccount(new AgeSignalsResult(13, 15, 1));
        call("age_signal");

        Dictionary d = reported(age);
        assertEquals("sharing", d.get("status"));
        assertEquals(13, d.get("lower"));
        assertEquals(15, d.get("upper"));
        assertEquals(1, d.get("user_status"));
    }

    @Test
    public void ageSignalWithoutAccountIsUnsupportedAndAnUnknownUpperBoundReadsMinusOne() throws Exception {
        // With no account the manager's task fails, and the report says unsupported.
        call("age_signal");
        assertEquals("unsupported", reported(age).get("status"));

        // Both the upper bound and the user status are null here; the report turns each into -1.
        AgeSignalsManager.setAccount(new AgeSignalsResult(18, null, null));
        call("age_signal");
        Dictionary d = reported(age);
        assertEquals(18, d.get("lower"));
        assertEquals(-1, d.get("upper"));
        assertEquals(-1, d.get("user_status"));
    }
}
