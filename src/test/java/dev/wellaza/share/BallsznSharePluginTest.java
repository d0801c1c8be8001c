/*
 * Drives the BallsznShare singleton: sharing files and text through intents, recording a clip from
 * frames and a WAV file, saving a video into MediaStore, and handing over links and files the
 * activity is opened with. Started intents are read from Robolectric's record after the main
 * looper has run. clip_finish can return before the clip is done, so record() polls clip_state
 * until it leaves 0. The opened and link signals land in one queue, while the link and opened
 * calls hand each value over once and return the empty string after that.
 */
package dev.wellaza.share;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.godotengine.godot.Godot;
import org.godotengine.godot.GodotActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

import example.Example;

@RunWith(RobolectricTestRunner.class)
public class BallsznSharePluginTest {
    /**
     * A 4x4 YUV420 frame holds 16 luma bytes plus two 2x2 chroma planes of 4 bytes each: 16 + 8 =
     * 24 bytes.
     */
    private static final int FRAME = 4 * 4 * 3 / 2; // one 4x4 YUV420 frame

    /**
     * Gets the name of each signal as it fires; the tests poll it with a timeout.
     */
    private final BlockingQueue<String> signals = new LinkedBlockingQueue<>();
    private ActivityController<GodotActivity> host;
    private GodotActivity activity;
    private Godot godot;
    private File file;

    @Before
    public void start() throws Exception {
        // FileProvider keeps the app's folders of the first test that used it; each test has new ones.
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        startWith(null);
    }

    private void startWith(Intent intent) throws Exception {
        host = Example.start(intent);
        activity = host.get();
        godot = activity.getGodot();
        // Connected again on every start, because startWith builds a new activity with its own
        // engine.
        godot.connect("BallsznShare", "opened", args -> signals.add("opened"));
        godot.connect("BallsznShare", "link", args -> signals.add("link"));
        // As on a device, the system's chooser is there and an app that is not installed is not.
        install("android", Intent.ACTION_CHOOSER);
        file = new File(activity.getCacheDir(), "shot.png");
        // Three known bytes, so any copy of the file can be compared byte for byte.
        Files.write(file.toPath(), new byte[] {1, 2, 3});
    }

    private Object call(String method, Object... args) throws Exception {
        return godot.call("BallsznShare", method, args);
    }

    /** The activity the UI thread started after the last call. */
    private Intent started() {
        // Lets work posted to the UI thread run first; getNextStartedActivity removes what it
        // returns, so each call sees the next started intent, or null.
        shadowOf(getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Registers an activity of pkg that handles action in the default category, with any MIME type
     * when the action is SEND, so that intent resolution finds it.
     */
    private void install(String pkg, String action) throws Exception {
        ShadowPackageManager pm = shadowOf(activity.getPackageManager());
        ComponentName component = new ComponentName(pkg, pkg + ".Target");
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        if (action.equals(Intent.ACTION_SEND)) filter.addDataType("*/*");
        pm.addActivityIfNotPresent(component);
        pm.addIntentFilterForActivity(component, filter);
        // With this on, starting an intent that no registered activity resolves fails, so an app
        // that is not installed cannot be started.
        shadowOf(activity.getApplication()).checkActivities(true);
    }

    /**
     * A 44-byte WAV header for mono 8000 Hz sound followed by the data; format 1 is PCM and 3 is
     * float. For example, 16 bits with 800 bytes gives a byte rate of 16000, a block align of 2
     * and a RIFF size of 836.
     */
    private static byte[] wav(int format, int bits, byte[] data) {
        ByteBuffer b = ByteBuffer.allocate(44 + data.length).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size counts everything after its own 8 bytes: 36 header bytes plus the data.
        b.put("RIFF".getBytes()).putInt(36 + data.length).put("WAVEfmt ".getBytes()).putInt(16);
        b.putShort((short) format).putShort((short) 1).putInt(8000).putInt(8000 * bits / 8)
                .putShort((short) (bits / 8)).putShort((short) bits);
        b.put("data".getBytes()).putInt(data.length).put(data);
        return b.array();
    }

    /** Records three white 4x4 frames with the given WAV; returns the finished clip_state. */
    private int record(File clip, String wavPath) throws Exception {
        // Width 4, height 4, 30 frames a second, and the WAV path as the sound.
        assertEquals(true, call("clip_begin", clip.getPath(), 4, 4, 30, wavPath));
        // 4 bytes per pixel, so a 4x4 frame is 64 bytes; one byte fewer is refused.
        byte[] white = new byte[4 * 4 * 4];
        java.util.Arrays.fill(white, (byte) 255);
        for (int i = 0; i < 3; i++) assertEquals(true, call("clip_frame", white));
        call("clip_finish");
        // clip_state stays 0 while the clip is being finished; the loop waits up to 500 times 10
        // ms, which is 5 s.
        for (int i = 0; i < 500 && (int) call("clip_state") == 0; i++) Thread.sleep(10);
        return (int) call("clip_state");
    }

    @Test
    public void shareImageSendsTheFileThroughTheFileProviderAndTheChooser() throws Exception {
        call("share_image", file.getPath());

        Intent chooser = started();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/png", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.syvora.game.fileprovider/cache/shot.png", uri.toString());
        // The same URI also goes into ClipData, and the read grant flag is set so the receiving
        // app can open it.
        assertEquals(uri, send.getClipData().getItemAt(0).getUri());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void shareToGoesToTheFirstInstalledPackageOfTheApp() throws Exception {
        // The package is installed as a SEND handler for any type, so share_to sends to it
        // directly, with no chooser.
        install("com.ss.android.ugc.trill", Intent.ACTION_SEND);
        call("share_to", file.getPath(), "video/mp4", "tiktok");

        Intent send = started();
        assertEquals("com.ss.android.ugc.trill", send.getPackage());
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("video/mp4", send.getType());
    }

    @Test
    public void shareToAnAppThatIsNotInstalledFallsBackToTheChooser() throws Exception {
        // Nothing is installed for this app name, so the send goes through the chooser and names
        // no package.
        call("share_to", file.getPath(), "video/mp4", "discord");

        Intent chooser = started();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertNull(((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getPackage());
    }

    @Test
    public void shareTextOpensTheChooserUnlessEmpty() throws Exception {
        call("share_text", "");
        // An empty text starts no activity at all.
        assertNull(started());

        call("share_text", "I scored 42");
        Intent send = started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", send.getType());
        assertEquals("I scored 42", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void clipRecordsFramesAndSoundIntoTheFile() throws Exception {
        File wav = new File(activity.getCacheDir(), "sound.wav");
        // 16-bit PCM with 800 bytes of silence: 400 samples, which is 0.05 s at 8000 Hz.
        Files.write(wav.toPath(), wav(1, 16, new byte[800]));
        File clip = new File(activity.getCacheDir(), "clip.mp4");

        assertEquals(1, record(clip, wav.getPath()));
        // clip_error is empty after a clip that finished well.
        assertEquals("", call("clip_error"));
        // The muxer stand-in writes each sample: three frames, then the 800 bytes of sound.
        assertEquals(3 * FRAME + 800, clip.length());
    }

    @Test
    public void aMissingOrNonPcmWavGivesAClipWithoutSound() throws Exception {
        File clip = new File(activity.getCacheDir(), "clip.mp4");
        // A WAV that does not exist still gives a finished clip, holding only the three frames.
        assertEquals(1, record(clip, "/no/such.wav"));
        assertEquals(3 * FRAME, clip.length());

        File wav = new File(activity.getCacheDir(), "float.wav");
        // Format 3 is float, not PCM, so the sound is left out in the same way.
        Files.write(wav.toPath(), wav(3, 32, new byte[800]));
        assertEquals(1, record(clip, wav.getPath()));
        assertEquals(3 * FRAME, clip.length());
    }

    @Test
    public void aShortFrameOrAFinishWithoutClipFails() throws Exception {
        File clip = new File(activity.getCacheDir(), "clip.mp4");
        // With an empty sound path, recording is still accepted.
        assertEquals(true, call("clip_begin", clip.getPath(), 4, 4, 30, ""));
        // One byte short of 64: the frame is refused, the clip fails at once with state -1 and a
        // message, and no file is left behind.
        assertEquals(false, call("clip_frame", new byte[4 * 4 * 4 - 1]));
        assertEquals(-1, call("clip_state"));
        assertNotEquals("", call("clip_error"));
        assertFalse(clip.exists());

        // Finishing after a failure does not bring the clip back; the state stays -1.
        call("clip_finish");
        assertEquals(-1, call("clip_state"));
    }

    @Test
    public void saveVideoCopiesIntoMoviesAndClearsPending() throws Exception {
        // The copy is inserted with a relative path under Movies, then an update sets IS_PENDING
        // to 0, which makes the finished item visible in MediaStore.
        assertEquals(true, call("save_video", file.getPath()));

        ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
        assertEquals("Movies/BallSZN",
                resolver.getInsertStatements().get(0).getContentValues().get(MediaStore.Video.Media.RELATIVE_PATH));
        ShadowContentResolver.UpdateStatement update = resolver.getUpdateStatements().get(0);
        assertEquals(0, update.getContentValues().get(MediaStore.Video.Media.IS_PENDING));
        // Reading from the updated URI gives back the three bytes, so the copy was written through
        // the resolver.
        try (InputStream in = activity.getContentResolver().openInputStream(update.getUri())) {
            assertArrayEquals(new byte[] {1, 2, 3}, in.readAllBytes());
        }
    }

    @Test
    public void startedWithAnHttpsLinkGivesItOnce() throws Exception {
        startWith(new Intent(Intent.ACTION_VIEW, Uri.parse("https://ballszn.example/court/7")));

        assertEquals("https://ballszn.example/court/7", call("link"));
        // A second read is empty: the link is handed over only once.
        assertEquals("", call("link"));
    }

    @Test
    public void resumedWithAFileCopiesItToTheCacheOnce() throws Exception {
        host.pause();
        host.newIntent(new Intent(Intent.ACTION_VIEW, Uri.fromFile(file)));
        // The file arrives as a new intent while the host is paused, and the opened signal fires
        // once the host resumes.
        host.resume();

        assertEquals("opened", signals.poll(5, TimeUnit.SECONDS));
        String path = (String) call("opened");
        // opened returns the path of a copy, and its bytes match the source.
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(new File(path).toPath()));
        assertEquals("", call("opened"));

        host.pause().resume();
        // Another pause and resume must not report the same intent again.
        assertNull(signals.poll(300, TimeUnit.MILLISECONDS));
    }

    @Test
    public void anOpenedFileIsCutAt8MiBAndOneByte() throws Exception {
        File big = new File(activity.getCacheDir(), "big.ballszn");
        Files.write(big.toPath(), new byte[8 * 1024 * 1024 + 100]);
        startWith(new Intent(Intent.ACTION_VIEW, Uri.fromFile(big)));

        // 8 MiB + 100 bytes go in and 8,388,609 bytes come out: the copy stops one byte past 8
        // MiB.
        assertEquals(8 * 1024 * 1024 + 1, new File((String) call("opened")).length());
    }
}
