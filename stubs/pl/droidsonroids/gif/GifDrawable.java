// Stand-in for pl.droidsonroids.gif.GifDrawable: an animated GIF Drawable decoded with Glide's GifDecoder (the native decoder can't load on a JVM).
package pl.droidsonroids.gif;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

import com.bumptech.glide.gifdecoder.GifDecoder;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class GifDrawable extends Drawable implements Animatable, Runnable {
    private final GifDecoder decoder = new GifDecoder(new GifDecoder.BitmapProvider() {
        @Override
        public Bitmap obtain(int width, int height, Bitmap.Config config) {
            return Bitmap.createBitmap(width, height, config);
        }

        @Override
        public void release(Bitmap bitmap) {
        }
    });
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
    private Bitmap frame;
    private float speed = 1f;
    private boolean running = true;
    private long nextFrameAt;

    public GifDrawable(byte[] bytes) throws IOException {
        if (decoder.read(bytes) != GifDecoder.STATUS_OK || decoder.getFrameCount() == 0) {
            throw new IOException("Not a decodable GIF");
        }
        decoder.resetFrameIndex();
        seekToFrame(0);
    }

    public GifDrawable(File file) throws IOException {
        this(readAll(new FileInputStream(file)));
    }

    public GifDrawable(AssetManager assets, String assetName) throws IOException {
        this(readAll(assets.open(assetName)));
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try {
            return in.readAllBytes();
        } finally {
            in.close();
        }
    }

    private synchronized void seekToFrame(int index) {
        if (index < 0 || index >= decoder.getFrameCount()) {
            throw new IndexOutOfBoundsException("Frame index " + index);
        }
        if (index < decoder.getCurrentFrameIndex()) {
            decoder.resetFrameIndex();
        }
        while (decoder.getCurrentFrameIndex() < index) {
            decoder.advance();
            frame = decoder.getNextFrame();
        }
    }

    public Bitmap seekToFrameAndGet(int index) {
        seekToFrame(index);
        invalidateSelf();
        return frame.copy(frame.getConfig(), false);
    }

    public int getNumberOfFrames() {
        return decoder.getFrameCount();
    }

    public int getFrameDuration(int index) {
        return decoder.getDelay(index);
    }

    public int getDuration() {
        int duration = 0;
        for (int i = 0; i < decoder.getFrameCount(); i++) {
            duration += decoder.getDelay(i);
        }
        return duration;
    }

    /**
     * Any factor, even zero or a negative one, is stored here, unlike the library's setSpeed,
     * which throws IllegalArgumentException for a factor that is not positive.
     */
    public void setSpeed(float factor) {
        speed = factor;
    }

    @Override
    public void start() {
        running = true;
        invalidateSelf();
    }

    @Override
    public void stop() {
        running = false;
        nextFrameAt = 0;
        unscheduleSelf(this);
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    /** Shows the next frame; scheduled by draw() after the current frame's delay. */
    @Override
    public void run() {
        nextFrameAt = 0;
        if (running) {
            // The index wraps to frame 0 after the last frame, so this stub loops without end and
            // ignores the GIF's loop count, whereas the library stops once that many loops have
            // played.
            seekToFrame((decoder.getCurrentFrameIndex() + 1) % decoder.getFrameCount());
            invalidateSelf();
        }
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawBitmap(frame, null, getBounds(), paint);
        if (running && decoder.getFrameCount() > 1) {
            if (nextFrameAt == 0) {
                nextFrameAt = SystemClock.uptimeMillis()
                        + (long) (decoder.getDelay(decoder.getCurrentFrameIndex()) / speed);
            }
            unscheduleSelf(this);
            scheduleSelf(this, nextFrameAt);
        }
    }

    @Override
    public int getIntrinsicWidth() {
        return decoder.getWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return decoder.getHeight();
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
