/*
 * Bridges Godot to Android sharing, gallery saving, clip recording through ClipMp4, and incoming
 * VIEW intents. Clips follow clip_begin, then clip_frame repeatedly, then clip_finish, which
 * encodes on a background thread. Godot polls clip_state (-1 none or failed, 0 recording or
 * encoding, 1 done) and clip_error. The gen counter stops a stale background finish from
 * overwriting the state of a newer clip. Incoming intents are taken on setup and on resume and
 * stored as pending values. opened() and link() read those values and clear them.
 */
package dev.wellaza.share;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.godotengine.godot.Godot;
import org.godotengine.godot.plugin.GodotPlugin;
import org.godotengine.godot.plugin.SignalInfo;
import org.godotengine.godot.plugin.UsedByGodot;

public class BallsznSharePlugin extends GodotPlugin {
    private static final String TAG = "BallsznShare";
    /**
     * Equals 8388609 bytes. The copy in take stops after this many, so any longer file is stored
     * as exactly 8 MiB plus one byte.
     */
    private static final int MAX_BYTES = 8 * 1024 * 1024 + 1;
    /**
     * Set once Godot setup completes; before that, incoming data is stored without emitting a
     * signal.
     */
    private boolean ready;
    /**
     * An empty string means nothing is pending; this also applies to link.
     */
    private String opened = "";
    private String link = "";
    private ClipMp4 clip;
    /**
     * Kept after clip is cleared so a finishing thread can compare its path against a newer clip's
     * path.
     */
    private String clipPath;

    /**
     * These are volatile because the finishing thread writes them while Godot reads them.
     */
    private volatile int state = -1;
    private volatile String error = "";
    private volatile int gen;

    public BallsznSharePlugin(Godot godot) {
        super(godot);
    }

    @Override
    public String getPluginName() {
        return "BallsznShare";
    }

    @UsedByGodot
    public void share_image(String path) {
        send(path, "image/png", "");
    }

    @UsedByGodot
    public boolean clip_begin(String path, int w, int h, int fps, String wavPath) {
        // Discards an unfinished clip and its file. A clip already handed to clip_finish is not
        // affected here.
        drop();
        // Any finish thread started for an earlier clip stops updating state and error from this
        // point on.
        gen++;
        error = "";
        try {
            ClipMp4.Wav wav = ClipMp4.readWav(wavPath);
            clip = new ClipMp4(path, w, h, fps, wav.pcm, wav.rate, wav.channels);
            clipPath = path;
            state = 0;
            return true;
        } catch (Exception e) {
            Log.e(TAG, "clip_begin failed", e);
            error = "clip_begin: " + e;
            new File(path).delete();
            state = -1;
            return false;
        }
    }

    @UsedByGodot
    public boolean clip_frame(byte[] rgb) {
        // With no open clip, which includes after a failed frame or after clip_finish, this
        // returns false.
        ClipMp4 c = clip;
        if (c == null) return false;
        try {
            c.frame(rgb);
            return true;
        } catch (Exception e) {
            Log.e(TAG, "clip_frame failed", e);
            error = "clip_frame: " + e;
            // A failed frame discards the whole clip and its output file.
            drop();
            state = -1;
            return false;
        }
    }

    @UsedByGodot
    public void clip_finish() {
        ClipMp4 c = clip;
        String path = clipPath;
        // Captures the clip, path and generation before clearing the field, so the thread keeps
        // working on its own clip even if clip_begin runs next.
        int myGen = gen;
        clip = null;
        if (c == null) {
            state = -1;
            return;
        }
        // Encoding finishes in the background; a newer clip_begin makes this result stale.
        new Thread(() -> {
            try {
                c.finish();
                if (myGen == gen) state = 1;
            } catch (Exception e) {
                Log.e(TAG, "clip_finish failed", e);
                if (myGen == gen) error = "clip_finish: " + e;
                c.release();
                // A newer clip at the same path owns that file now.
                if (myGen == gen || !path.equals(clipPath)) new File(path).delete();
                if (myGen == gen) state = -1;
            }
        }, "BallsznClip").start();
    }

    @UsedByGodot
    public int clip_state() { return state; }

    @UsedByGodot
    public String clip_error() { return error; }

    /**
     * Leaves state untouched; each caller sets it afterwards.
     */
    private void drop() {
        if (clip != null) {
            clip.release();
            clip = null;
            new File(clipPath).delete();
        }
    }

    /**
     * Inserts a hidden pending entry in a Movies subfolder, copies the file into it, then clears
     * IS_PENDING to make it visible. On any failure the inserted entry is deleted.
     */
    @UsedByGodot
    public boolean save_video(String path) {
        Activity activity = getActivity();
        if (activity == null) return false;
        ContentResolver resolver = activity.getContentResolver();
        ContentValues values = new ContentValues();
        values.put(MediaStore.Video.Media.DISPLAY_NAME, new File(path).getName());
        values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
        values.put(MediaStore.Video.Media.RELATIVE_PATH, Environment.DIRECTORY_MOVIES + "/BallSZN");
        values.put(MediaStore.Video.Media.IS_PENDING, 1);
        Uri uri = null;
        try {
            uri = resolver.insert(MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values);
            if (uri == null) return false;
            try (InputStream in = new FileInputStream(path);
                    OutputStream out = resolver.openOutputStream(uri)) {
                byte[] buf = new byte[65536];
                for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            }
            values.clear();
            values.put(MediaStore.Video.Media.IS_PENDING, 0);
            resolver.update(uri, values, null, null);
            return true;
        } catch (Exception e) {
            Log.e(TAG, "save_video failed", e);
            if (uri != null) resolver.delete(uri, null, null);
            return false;
        }
    }

    @UsedByGodot
    public void share_text(String text) {
        Activity activity = getActivity();
        if (activity == null || text == null || text.isEmpty()) return;
        activity.runOnUiThread(() -> {
            try {
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                activity.startActivity(Intent.createChooser(intent, null));
            } catch (Exception e) {
                Log.e(TAG, "share failed", e);
            }
        });
    }

    @UsedByGodot
    public void share_file(String path, String mime) {
        send(path, mime, "");
    }

    /**
     * Three app keys map to fixed comma-separated package lists. Any other key gives an empty
     * list, so the chooser opens directly.
     */
    @UsedByGodot
    public void share_to(String path, String mime, String app) {
        send(path, mime,
                "tiktok".equals(app) ? "com.zhiliaoapp.musically,com.ss.android.ugc.trill"
                        : "instagram".equals(app) ? "com.instagram.android"
                        : "discord".equals(app) ? "com.discord" : "");
    }

    /**
     * Shares the file through a FileProvider URI under the authority "<package>.fileprovider".
     * Adding the URI as ClipData as well lets the read grant reach the chosen target.
     */
    private void send(String path, String mime, String packages) {
        Activity activity = getActivity();
        if (activity == null) return;
        activity.runOnUiThread(() -> {
            try {
                Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", new File(path));
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType(mime);
                intent.putExtra(Intent.EXTRA_STREAM, uri);
                intent.setClipData(ClipData.newRawUri(null, uri));
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // Try each preferred package in turn, falling back to the chooser.
                for (String pkg : packages.split(",")) {
                    // Splitting an empty string yields one empty entry, which is skipped here.
                    if (pkg.isEmpty()) continue;
                    try {
                        // Each attempt uses a copy, so the intent passed to the chooser stays
                        // without a package.
                        activity.startActivity(new Intent(intent).setPackage(pkg));
                        return;
                    } catch (ActivityNotFoundException ignored) {
                    }
                }
                activity.startActivity(Intent.createChooser(intent, null));
            } catch (Exception e) {
                Log.e(TAG, "share failed", e);
            }
        });
    }

    @Override
    public Set<SignalInfo> getPluginSignals() {
        return new HashSet<>(Arrays.asList(new SignalInfo("opened"), new SignalInfo("link")));
    }

    @Override
    public void onGodotSetupCompleted() {
        // This must be set before take so that data already waiting at startup emits its signal.
        ready = true;
        take();
    }

    @Override
    public void onMainResume() {
        take();
    }

    /**
     * Reads and clears under the same lock as take, so a value is never returned twice.
     */
    @UsedByGodot
    public synchronized String opened() {
        String path = opened;
        opened = "";
        return path;
    }

    @UsedByGodot
    public synchronized String link() {
        String url = link;
        link = "";
        return url;
    }

    /**
     * Handles only VIEW intents that carry data. An https URI is stored as link text. Any other
     * URI is copied into a cache file, which is overwritten each time, and its path is stored. A
     * failed copy deletes the file and leaves opened unchanged.
     */
    private synchronized void take() {
        Activity activity = getActivity();
        Intent intent = activity == null ? null : activity.getIntent();
        if (intent == null || !Intent.ACTION_VIEW.equals(intent.getAction()) || intent.getData() == null) return;
        Uri uri = intent.getData();
        // Consume the intent so it is not handled again on the next resume.
        intent.setAction(Intent.ACTION_MAIN).setData(null);
        if ("https".equals(uri.getScheme())) {
            link = uri.toString();
            if (ready) emitSignal("link");
            return;
        }
        File out = new File(activity.getCacheDir(), "opened.ballszn");
        try (InputStream in = activity.getContentResolver().openInputStream(uri);
                OutputStream stream = new FileOutputStream(out)) {
            byte[] buf = new byte[65536];
            // Each read asks for at most the bytes still allowed. After 128 full 64 KiB reads,
            // left is 1, so the final read takes at most one byte.
            for (int left = MAX_BYTES, n; left > 0 && (n = in.read(buf, 0, Math.min(buf.length, left))) > 0; left -= n) {
                stream.write(buf, 0, n);
            }
        } catch (Exception e) {
            Log.e(TAG, "open failed", e);
            out.delete();
            return;
        }
        opened = out.getAbsolutePath();
        if (ready) emitSignal("opened");
    }
}
