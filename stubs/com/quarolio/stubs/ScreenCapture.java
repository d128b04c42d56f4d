/*
 * Stand-in for the phone's screen capture, which Robolectric lacks: the MediaProjection that a
 * granted consent gives, and the frames of its virtual display in the ImageReader, a plain grey
 * screen. stop() ends the projection and tells its callbacks, as the system does.
 */
package com.quarolio.stubs;

import android.content.Context;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjection;
import android.os.Handler;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowImageReader;

/**
 * Imitates MediaProjection: registered callbacks are kept with their handlers, and stop() posts
 * each onStop, then forgets them.
 */
@Implements(MediaProjection.class)
public class ScreenCapture {
    private final List<Object[]> callbacks=new ArrayList<>();

    @Implementation protected void __constructor__(Context c, IMediaProjection impl) {}

    @Implementation protected void registerCallback(MediaProjection.Callback cb, Handler h) { callbacks.add(new Object[]{cb, h}); }

    /**
     * Returns null in this stub, unlike Android, which returns the VirtualDisplay it creates.
     */
    @Implementation
    protected VirtualDisplay createVirtualDisplay(String name, int w, int h, int dpi, int flags, Surface s, VirtualDisplay.Callback cb, Handler hd) { return null; }

    @Implementation protected void stop() {
        for (Object[] c : callbacks) ((Handler) c[1]).post(((MediaProjection.Callback) c[0])::onStop);
        callbacks.clear();
    }

    /** The display's newest frame, each time one is asked for. */
    @Implements(ImageReader.class)
    public static class Frames extends ShadowImageReader {
        @RealObject private ImageReader reader;

        /**
         * Always builds a new solid frame at the reader's size, unlike Android, which gives null
         * when no new image is waiting.
         */
        @Implementation protected Image acquireLatestImage() {
            int w=reader.getWidth(), h=reader.getHeight();
            ByteBuffer px=ByteBuffer.allocate(w * h * 4);
            while (px.hasRemaining()) px.putInt(0x808080FF);
            px.rewind();
            Image.Plane plane=new Image.Plane() {
                @Override public int getRowStride() { return w * 4; }
                @Override public int getPixelStride() { return 4; }
                @Override public ByteBuffer getBuffer() { return px; }
            };
            return new Image() {
                @Override public int getFormat() { return reader.getImageFormat(); }
                @Override public int getWidth() { return w; }
                @Override public int getHeight() { return h; }
                @Override public long getTimestamp() { return System.nanoTime(); }
                @Override public int getTransform() { return 0; }
                @Override public int getScalingMode() { return 0; }
                @Override public Image.Plane[] getPlanes() { return new Image.Plane[]{plane}; }
                @Override public void close() {}
            };
        }
    }
}
