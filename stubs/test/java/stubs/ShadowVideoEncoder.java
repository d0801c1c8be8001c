/*
 * Once a width and height are configured, sizes every input and output buffer to one frame of
 * width*height*3/2 bytes (640x480 gives 460800) and serves input images over those buffers.
 */
package stubs;

import android.graphics.ImageFormat;
import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaCrypto;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the device's hardware video encoder (Robolectric's MediaCodec gives no input
 * image, and 512-byte buffers): a codec configured with a frame size gets buffers that hold one
 * YUV420 frame, and its input image lays the Y, U and V planes over the input buffer. Everything
 * else, audio codecs included, stays Robolectric's.
 */
@Implements(MediaCodec.class)
public class ShadowVideoEncoder extends ShadowMediaCodec {
    private int width;
    private int height;

    @Override
    @Implementation(minSdk = 27)
    protected void native_configure(String[] keys, Object[] values, Surface surface, MediaCrypto crypto,
            @ClassName("android.os.IHwBinder") Object descramblerBinder, int flags) {
        for (int i = 0; i < keys.length; i++) {
            if ("width".equals(keys[i])) width = (Integer) values[i];
            if ("height".equals(keys[i])) height = (Integer) values[i];
        }
        if (width > 0 && height > 0) {
            ByteBuffer[] in = ReflectionHelpers.getField(this, "inputBuffers");
            ByteBuffer[] out = ReflectionHelpers.getField(this, "outputBuffers");
            for (int i = 0; i < in.length; i++) {
                in[i] = ByteBuffer.allocateDirect(width * height * 3 / 2).order(ByteOrder.LITTLE_ENDIAN);
                out[i] = ByteBuffer.allocateDirect(width * height * 3 / 2).order(ByteOrder.LITTLE_ENDIAN);
            }
        }
        super.native_configure(keys, values, surface, crypto, descramblerBinder, flags);
    }

    @Implementation
    protected Image getImage(boolean input, int index) {
        ByteBuffer buffer = getBuffer(input, index);
        return buffer == null || width == 0 ? null : new Yuv420(width, height, buffer);
    }

    /** Planar YUV420: a full-size Y plane, then quarter-size U and V planes, in one buffer. */
    private static final class Yuv420 extends Image {
        private final int w;
        private final int h;
        private final Plane[] planes;

        Yuv420(int w, int h, ByteBuffer buffer) {
            this.w = w;
            this.h = h;
            int luma = w * h;
            // The chroma planes are always planar, with pixel stride 1 and a row stride of exactly
            // half the width, whereas a device encoder may interleave U and V or pad its rows.
            planes = new Plane[] {
                new YuvPlane(slice(buffer, 0, luma), w),
                new YuvPlane(slice(buffer, luma, luma / 4), w / 2),
                new YuvPlane(slice(buffer, luma + luma / 4, luma / 4), w / 2),
            };
        }

        private static ByteBuffer slice(ByteBuffer buffer, int at, int length) {
            ByteBuffer b = buffer.duplicate();
            b.clear().position(at).limit(at + length);
            return b.slice();
        }

        @Override
        public int getFormat() {
            return ImageFormat.YUV_420_888;
        }

        @Override
        public int getWidth() {
            return w;
        }

        @Override
        public int getHeight() {
            return h;
        }

        @Override
        public long getTimestamp() {
            return 0;
        }

        @Override
        public int getTransform() {
            return 0;
        }

        @Override
        public int getScalingMode() {
            return 0;
        }

        @Override
        public Plane[] getPlanes() {
            return planes;
        }

        /**
         * Does nothing here; a device Image throws IllegalStateException when it is used after
         * close.
         */
        @Override
        public void close() {
        }
    }

    private static final class YuvPlane extends Image.Plane {
        private final ByteBuffer buffer;
        private final int rowStride;

        YuvPlane(ByteBuffer buffer, int rowStride) {
            this.buffer = buffer;
            this.rowStride = rowStride;
        }

        @Override
        public int getRowStride() {
            return rowStride;
        }

        @Override
        public int getPixelStride() {
            return 1;
        }

        @Override
        public ByteBuffer getBuffer() {
            return buffer;
        }
    }
}
