/*
 * Encodes RGBA frames to H.264 and optional 16-bit PCM to AAC, and muxes both into one MP4. The
 * constructor starts a thread that encodes all audio into a queue while the video encoder is set
 * up. Callers then call frame for each picture and finish once. The muxer can only start after the
 * video output format is known and the audio thread has ended, so encoded video is held in memory
 * until then. After that, queued audio is written ahead of each video sample by timestamp. readWav
 * supplies the PCM from a WAV file.
 */
package dev.wellaza.share;

import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.stream.IntStream;

final class ClipMp4 {
    /**
     * Timeout in microseconds for each dequeue poll, 10 ms.
     */
    private static final long WAIT_US = 10_000;
    /** ~5s of polling at WAIT_US before an encoder counts as stuck. */
    private static final int TRIES = 500;

    private final MediaCodec video;
    private final MediaMuxer muxer;
    private final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
    /**
     * Filled by the audio thread. It is only read through writeAudio, which needs audioTrack, and
     * audioTrack is set only after start has joined that thread.
     */
    private final ArrayDeque<Sample> audio = new ArrayDeque<>();
    private final int w;
    private final int h;
    private final int fps;

    private MediaFormat videoFormat, audioFormat;
    /**
     * Set by the audio thread on failure and checked by start after the join, so the error is
     * thrown on the caller's thread.
     */
    private volatile Exception audioError;
    /**
     * Both stay -1 until start adds the tracks. Without audio, audioTrack stays -1, and writeAudio
     * then does nothing.
     */
    private int videoTrack = -1, audioTrack = -1;
    private boolean started;
    /**
     * Count of frames queued so far; the presentation time of each frame comes from it.
     */
    private long frames;
    private Thread audioJob;

    /** Encoded video is queued here until the muxer has been started. */
    private final ArrayDeque<Sample> held = new ArrayDeque<>();

    ClipMp4(final String out, final int w, final int h, final int fps,
            final byte[] pcm, final int rate, final int channels) throws IOException {
        this.w = w;
        this.h = h;
        this.fps = fps;
        if (pcm != null && pcm.length > 0) {
            // Audio starts first, so it is encoded while the video encoder is configured and
            // frames arrive. With null or empty pcm there is no thread and no audio track.
            audioJob = new Thread(() -> {
                try { encodeAudio(pcm, rate, channels); } catch (Exception e) { audioError = e; }
            }, "BallsznShare audio");
            audioJob.start();
        }

        var f = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, w, h);
        // The flexible YUV420 format lets getInputImage return a planar Image for toYuv to fill.
        f.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
        // For example, 1280x720 at 30 fps gives 921600 / 6 * 30 = 4,608,000 bits per second.
        f.setInteger(MediaFormat.KEY_BIT_RATE, w * h / 6 * fps); // ~1/6 bit per pixel per frame
        f.setInteger(MediaFormat.KEY_FRAME_RATE, fps);
        f.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);      // a key frame every second
        // Tag the stream as BT.709 limited-range SDR video, matching toYuv.
        f.setInteger(MediaFormat.KEY_COLOR_STANDARD, MediaFormat.COLOR_STANDARD_BT709);
        f.setInteger(MediaFormat.KEY_COLOR_RANGE, MediaFormat.COLOR_RANGE_LIMITED);
        f.setInteger(MediaFormat.KEY_COLOR_TRANSFER, MediaFormat.COLOR_TRANSFER_SDR_VIDEO);

        video = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
        // If configure, start or the muxer fails, the encoder is released before the exception is
        // rethrown.
        try {
            video.configure(f, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            video.start();
            muxer = new MediaMuxer(out, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        } catch (IOException | RuntimeException e) {
            video.release();
            throw e;
        }
    }

    void frame(final byte[] rgba) {
        // Needs at least w * h * 4 bytes; any extra bytes are ignored.
        if (rgba.length < w * h * 4) throw new IllegalArgumentException("frame is " + rgba.length + " bytes, not " + (w * h * 4));
        final var i = input();
        toYuv(rgba, video.getInputImage(i));
        // The size is one YUV420 picture. The time is multiplied before it is divided, so at 30
        // fps frame 3 gets 3 * 1,000,000 / 30 = 100,000 µs.
        video.queueInputBuffer(i, 0, w * h * 3 / 2, frames++ * 1_000_000L / fps, 0);
        drain(false);
    }

    /** Flushes the video encoder and finalises the MP4. */
    void finish() {
        final var i = input();
        // The end-of-stream time is just past the last frame. It also serves as the cut-off for
        // the audio that is written.
        final long ptsUs = frames * 1_000_000L / fps;
        video.queueInputBuffer(i, 0, 0, ptsUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        drain(true);
        // Waits for the audio thread if the muxer has not started yet. If it still has not
        // started, the encoder never reported a format.
        start(true);
        if (!started) throw new IllegalStateException("no frames");
        // Write the remaining audio that starts before the end of the video.
        writeAudio(ptsUs);

        muxer.stop();
        // release is also used on failure; it frees both the encoder and the muxer.
        release();
    }

    /**
     * Adds the tracks and starts the muxer once the video format is known and the audio worker is done.
     * With {@code wait} it joins the audio worker instead of returning while it still runs.
     */
    private void start(final boolean wait) {
        if (started || videoFormat == null) return;
        // Without wait, the frame loop is not held up while audio is still encoding, and video
        // keeps being held.
        if (!wait && audioJob != null && audioJob.isAlive()) return;
        if (audioJob != null) {
            try {
                audioJob.join();
            } catch (InterruptedException e) {
                // Restores the interrupt flag before the failure is reported.
                Thread.currentThread().interrupt();
                throw new IllegalStateException("audio interrupted");
            }
            audioJob = null;
        }
        if (audioError != null) throw new IllegalStateException("audio: " + audioError);

        videoTrack = muxer.addTrack(videoFormat);
        // An audio track is added only if the audio encoder reported its output format.
        if (audioFormat != null) audioTrack = muxer.addTrack(audioFormat);
        muxer.start();
        started = true;

        final var sample = new MediaCodec.BufferInfo();
        // Held samples are written in arrival order, and the audio due before each one is written
        // first.
        for (var s : held) {
            writeAudio(s.pts);
            sample.set(0, s.data.length, s.pts, s.flags);
            muxer.writeSampleData(videoTrack, ByteBuffer.wrap(s.data), sample);
        }
        held.clear();
    }

    void release() {
        // Each release is tried on its own, so a failure in one still lets the other run.
        try { video.release(); } catch (RuntimeException ignored) {}
        try { muxer.release(); } catch (RuntimeException ignored) {}
    }

    /**
     * Polls up to TRIES times. Between polls it drains output, so a stalled encoder can free an
     * input buffer, for about 5 s in all.
     */
    private int input() {
        for (int n = 0; n < TRIES; n++) {
            final int i = video.dequeueInputBuffer(WAIT_US);
            if (i >= 0) return i;
            // Drain output so the encoder can free an input buffer.
            drain(false);
        }
        throw new IllegalStateException("encoder stuck");
    }

    /** Pulls encoded output. With {@code untilEnd} it blocks until the encoder signals end of stream. */
    private void drain(final boolean untilEnd) {
        // n counts only empty polls in blocking mode. Format changes and output buffers do not use
        // up tries, so the loop ends on end of stream, on TRIES empty polls, or at once in
        // non-blocking mode.
        for (int n = 0; n < TRIES; ) {
            final int i = video.dequeueOutputBuffer(info, untilEnd ? WAIT_US : 0);
            if (i == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (!untilEnd) return;
                n++;
                continue;
            }
            if (i == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // The format is needed before a track can be added, so start is tried as soon as
                // it arrives.
                videoFormat = video.getOutputFormat();
                start(false);
                continue;
            }
            if (i >= 0) {
                final var buf = video.getOutputBuffer(i);
                final boolean eos = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                // Codec-config buffers and empty buffers are not written as samples.
                if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 0 && videoFormat != null && buf != null) {
                    start(false);
                    if (started) {
                        writeAudio(info.presentationTimeUs);
                        muxer.writeSampleData(videoTrack, buf, info);
                    } else {
                        final var copy = new byte[info.size];
                        ((Buffer) buf).position(info.offset);
                        buf.get(copy);
                        held.add(new Sample(copy, info.presentationTimeUs, info.flags));
                    }
                }
                // Every dequeued buffer is returned, including skipped ones, or the encoder would
                // run out.
                video.releaseOutputBuffer(i, false);
                if (eos) return;
            }
        }
        // The encoder has not signalled end of stream in time.
        throw new IllegalStateException("encoder never ended");
    }

    /** Writes the audio the encoder has produced that starts before {@code untilUs}. */
    private void writeAudio(final long untilUs) {
        final var sample = new MediaCodec.BufferInfo();
        // Only audio that starts strictly before untilUs is written. The queue is in encoder
        // output order, so it stops at the first later sample.
        while (audioTrack >= 0 && !audio.isEmpty() && audio.peek().pts < untilUs) {
            final var s = audio.poll();
            sample.set(0, s.data.length, s.pts, s.flags);
            muxer.writeSampleData(audioTrack, ByteBuffer.wrap(s.data), sample);
        }
    }

    /** Encodes the whole clip's audio up front. It collects onto {@code audio} as it goes. */
    private void encodeAudio(final byte[] pcm, final int rate, final int channels) throws IOException {
        final var f = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, rate, channels);
        f.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        f.setInteger(MediaFormat.KEY_BIT_RATE, 160_000);
        f.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 16 * 1024);

        final var codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
        final var info = new MediaCodec.BufferInfo();
        // For example, stereo gives 4 bytes per frame.
        final int frame = channels * 2; // bytes per frame of signed 16-bit
        try {
            codec.configure(f, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            codec.start();
            int pos = 0;
            // Stays true until the end-of-stream input has been queued; after that the loop only
            // drains.
            boolean fed = true;
            // n counts polls with no output in a row and is reset by each output buffer, so only a
            // stall of about 5 s fails.
            for (int n = 0; n < TRIES; ) {
                if (fed) {
                    final int i = codec.dequeueInputBuffer(WAIT_US);
                    if (i >= 0) {
                        final var buf = codec.getInputBuffer(i);
                        ((Buffer) buf).clear();
                        final int len = Math.min(buf.remaining(), pcm.length - pos);
                        // Rounds down to whole frames. If 10 bytes remain in stereo, 8 are fed; if
                        // 2 remain, whole is 0, end of stream is sent and those bytes are dropped.
                        final int whole = len - len % frame;
                        // The time comes from the frames consumed. At 44100 Hz stereo, pos 176,400
                        // is 44,100 frames, which is 1,000,000 µs.
                        final long ptsUs = pos / frame * 1_000_000L / rate;
                        if (whole <= 0) {
                            codec.queueInputBuffer(i, 0, 0, ptsUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            fed = false;
                        } else {
                            buf.put(pcm, pos, whole);
                            codec.queueInputBuffer(i, 0, whole, ptsUs, 0);
                            pos += whole;
                        }
                    }
                }
                final int o = codec.dequeueOutputBuffer(info, WAIT_US);
                if (o == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    audioFormat = codec.getOutputFormat();
                } else if (o >= 0) {
                    final var buf = codec.getOutputBuffer(o);
                    if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 0 && buf != null) {
                        final var copy = new byte[info.size];
                        ((Buffer) buf).position(info.offset);
                        buf.get(copy);
                        // The end-of-stream flag is cleared, so the muxer only sees it as a normal
                        // sample.
                        audio.add(new Sample(copy, info.presentationTimeUs, info.flags & ~MediaCodec.BUFFER_FLAG_END_OF_STREAM));
                    }
                    codec.releaseOutputBuffer(o, false);
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) return;
                    n = 0;
                } else {
                    n++;
                }
            }
            throw new IllegalStateException("audio encoder never ended");
        } finally {
            codec.release();
        }
    }

    /** RGBA8888 to BT.709 limited-range YUV420. */
    private void toYuv(final byte[] rgba, final Image img) {
        final var planes = img.getPlanes();
        final var y = planes[0].getBuffer();
        final var u = planes[1].getBuffer();
        final var v = planes[2].getBuffer();
        final int rowY = planes[0].getRowStride(), pixY = planes[0].getPixelStride();
        final int rowC = planes[1].getRowStride(), pixC = planes[1].getPixelStride();

        // Each task converts two luma rows and one chroma row, so tasks write separate indices,
        // and absolute puts leave buffer positions unchanged.
        IntStream.range(0, h / 2).parallel().forEach(row -> {
            // Luma, every pixel.
            for (int dy = 0; dy < 2; dy++) {
                final int py = row * 2 + dy;
                int in = py * w * 4;
                int out = py * rowY;
                for (int px = 0; px < w; px++, in += 4, out += pixY) {
                    // BT.709 luma in /256 fixed point, offset to the 16..235 range.
                    final int gray = ((rgba[in] & 0xff) * 47 + (rgba[in + 1] & 0xff) * 157
                            + (rgba[in + 2] & 0xff) * 16 + 128 >> 8) + 16;
                    y.put(out, (byte) gray);
                }
            }
            // Chroma, averaged over each 2x2 block.
            int in = row * 2 * w * 4;
            int out = row * rowC;
            // Each step moves two pixels (8 bytes), and in + w * 4 is the pixel below.
            for (int px = 0; px < w / 2; px++, in += 8, out += pixC) {
                final int r = (rgba[in] & 0xff) + (rgba[in + 4] & 0xff)
                        + (rgba[in + w * 4] & 0xff) + (rgba[in + w * 4 + 4] & 0xff);
                final int g = (rgba[in + 1] & 0xff) + (rgba[in + 5] & 0xff)
                        + (rgba[in + w * 4 + 1] & 0xff) + (rgba[in + w * 4 + 5] & 0xff);
                final int b = (rgba[in + 2] & 0xff) + (rgba[in + 6] & 0xff)
                        + (rgba[in + w * 4 + 2] & 0xff) + (rgba[in + w * 4 + 6] & 0xff);
                // BT.709 coefficients in /256 fixed point; the extra /4 averages the four summed pixels.
                u.put(out, (byte) (128 + (512 + b * 112 - g * 87 - r * 26 >> 10)));
                // Pure red sums to r = 1020, so V = 128 + (512 + 114,240 >> 10) = 240.
                v.put(out, (byte) (128 + (512 + r * 112 - g * 102 - b * 10 >> 10)));
            }
        });
    }

    /** A decoded mono/stereo 16-bit PCM file. */
    static final class Wav {
        /**
         * These defaults describe the silence that is returned when no usable audio is found.
         */
        byte[] pcm = new byte[0];
        int rate = 44100;
        int channels = 2;
    }

    /** Reads the PCM out of a RIFF/WAVE file. Missing, corrupt or non-PCM means silence. */
    static Wav readWav(final String file) throws IOException {
        final var out = new Wav();
        // A null path becomes empty, which fails isFile and gives silence.
        final var f = new File(file == null ? "" : file);
        if (!f.isFile()) return out;
        // The whole file is read into memory at once.
        final var bytes = new byte[(int) f.length()];
        try (var in = new DataInputStream(new FileInputStream(f))) {
            in.readFully(bytes);
        }

        // The 12-byte header is skipped without checking its contents.
        int at = 12; // RIFF tag, size, then RIFF form type "WAVE"
        boolean pcm = false;
        while (at + 8 <= bytes.length) {
            final var id = new String(bytes, at, 4, StandardCharsets.US_ASCII);
            final int len = le(bytes, at + 4, 4);
            // A chunk length of 2^31 or more reads as negative, and the scan stops there.
            if (len < 0) break;
            if (id.equals("fmt ") && len >= 16 && at + 24 <= bytes.length) {
                // Requires format tag 1 and 16 bits per sample. Channels are at offset 10 and the
                // rate at 12, counted from the chunk start.
                pcm = le(bytes, at + 8, 2) == 1 && le(bytes, at + 22, 2) == 16;
                out.channels = le(bytes, at + 10, 2);
                out.rate = le(bytes, at + 12, 4);
            } else if (id.equals("data")) {
                // A data length past the end of the file is cut at the end. If there are several
                // data chunks, the last one is kept.
                out.pcm = Arrays.copyOfRange(bytes, at + 8, (int) Math.min(bytes.length, at + 8L + len));
            }
            // Chunks are padded to an even length, so odd lengths skip one extra byte; past the
            // end of the file, the scan stops.
            at = (int) Math.min(bytes.length, at + 8L + len + (len & 1));
        }
        // Also gives silence if there is no fmt chunk or the channel count is not 1 or 2.
        if (!pcm || out.rate <= 0 || out.channels < 1 || out.channels > 2) out.pcm = new byte[0];
        return out;
    }

    /**
     * Reads n bytes little-endian; bytes 0x44, 0xAC, 0, 0 give 44100.
     */
    private static int le(final byte[] b, final int at, final int n) {
        int v = 0;
        for (int i = n - 1; i >= 0; i--) v = v << 8 | b[at + i] & 0xff;
        return v;
    }

    /**
     * One encoded sample with its own bytes, time and flags, kept until it can be muxed.
     */
    private static final class Sample {
        final byte[] data;
        final long pts;
        final int flags;

        Sample(final byte[] data, final long pts, final int flags) {
            this.data = data;
            this.pts = pts;
            this.flags = flags;
        }
    }
}
