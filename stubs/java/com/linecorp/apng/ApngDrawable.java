/*
 * Stand-in for the APNG drawable library (com.linecorp:apng), which decodes and draws through
 * native code that cannot run here: this one reads the real PNG chunks (IHDR, acTL, fcTL) for
 * size, frame count, loop count and frame delays, and steps through the frames on the main
 * thread with the callbacks, but draws no pixels.
 */
package com.linecorp.apng;

import android.content.res.AssetManager;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class ApngDrawable extends Drawable implements Animatable {
    private static final byte[] PNG_SIGNATURE = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'};
    /** Shortest frame delay, so a 0 delay does not become a busy loop. */
    private static final int MIN_DELAY_MS = 10;
    /** Delay for frames that have no fcTL chunk. */
    private static final int DEFAULT_DELAY_MS = 100;

    /** Decoding entry points, reached from Kotlin as ApngDrawable.e.h(path) and so on. */
    public static final class e {
        private e() {}

        /** Whether the file is an APNG: PNG signature, then an acTL chunk before the first IDAT. */
        public static boolean h(String path) {
            try (InputStream in = new BufferedInputStream(new FileInputStream(path))) {
                return parse(in, false).apng;
            } catch (IOException ex) {
                return false;
            }
        }

        /** Same check as h(String) on a stream, which is read but not closed. */
        public static boolean g(InputStream stream) {
            try {
                return parse(stream, false).apng;
            } catch (IOException ex) {
                return false;
            }
        }

        /** Reads an APNG file; width/height, when given, replace the IHDR size as intrinsic size. */
        public static ApngDrawable e(String path, Integer width, Integer height) throws IOException {
            try (InputStream in = new BufferedInputStream(new FileInputStream(path))) {
                return new ApngDrawable(parse(in, true), width, height);
            }
        }

        /** Reads an APNG asset; width/height as for e(String, Integer, Integer). */
        public static ApngDrawable b(AssetManager assets, String name, Integer width, Integer height)
                throws IOException {
            try (InputStream in = new BufferedInputStream(assets.open(name))) {
                return new ApngDrawable(parse(in, true), width, height);
            }
        }
    }

    /** What the chunks say. */
    private static final class Png {
        int width, height, numFrames, numPlays;
        boolean apng;
        final List<Integer> delays = new ArrayList<>();
    }

    /** Reads chunks up to IEND, or with full false only until acTL or the first IDAT decides. */
    private static Png parse(InputStream stream, boolean full) throws IOException {
        DataInputStream in = new DataInputStream(stream);
        byte[] signature = new byte[8];
        in.readFully(signature);
        for (int k = 0; k < 8; k++) {
            if (signature[k] != PNG_SIGNATURE[k]) throw new IOException("not a PNG");
        }
        Png png = new Png();
        boolean sawIdat = false;
        while (true) {
            int length = in.readInt();
            if (length < 0) throw new IOException("bad chunk length");
            byte[] typeBytes = new byte[4];
            in.readFully(typeBytes);
            String type = new String(typeBytes, StandardCharsets.ISO_8859_1);
            if (type.equals("IEND")) break;
            if (type.equals("IDAT") && !sawIdat) {
                sawIdat = true;
                if (!full) break;
            }
            if (type.equals("IHDR") || type.equals("acTL") || type.equals("fcTL")) {
                byte[] data = new byte[length];
                in.readFully(data);
                skipFully(in, 4); // CRC
                if (type.equals("IHDR") && length >= 8) {
                    png.width = u32(data, 0);
                    png.height = u32(data, 4);
                } else if (type.equals("acTL") && length >= 8 && !sawIdat) {
                    png.apng = true;
                    png.numFrames = u32(data, 0);
                    png.numPlays = u32(data, 4);
                    if (!full) break;
                } else if (type.equals("fcTL") && length >= 26) {
                    int num = ((data[20] & 0xFF) << 8) | (data[21] & 0xFF);
                    int den = ((data[22] & 0xFF) << 8) | (data[23] & 0xFF);
                    png.delays.add(Math.max(MIN_DELAY_MS, num * 1000 / (den == 0 ? 100 : den)));
                }
            } else {
                skipFully(in, length + 4L);
            }
        }
        if (full && !png.apng) throw new IllegalArgumentException("not an APNG (no acTL before IDAT)");
        if (full && (png.width <= 0 || png.height <= 0)) throw new IOException("missing IHDR");
        return png;
    }

    private static int u32(byte[] b, int off) {
        return ((b[off] & 0xFF) << 24) | ((b[off + 1] & 0xFF) << 16) | ((b[off + 2] & 0xFF) << 8) | (b[off + 3] & 0xFF);
    }

    private static void skipFully(InputStream in, long n) throws IOException {
        while (n > 0) {
            long skipped = in.skip(n);
            if (skipped <= 0) {
                if (in.read() < 0) throw new EOFException();
                skipped = 1;
            }
            n -= skipped;
        }
    }

    private final int width, height, intrinsicWidth, intrinsicHeight;
    private final int[] delays;
    private final Runnable stepRunnable = this::step;
    private Handler handler;
    private int loopCount, id, currentFrame, loopsDone, alpha = 255;
    private boolean running;
    private DisplayMetrics displayMetrics;
    private ColorFilter colorFilter;
    private b.v.a.a.b_2 animationCallback;
    private d.h.a.b_2 loopCallback;

    private ApngDrawable(Png png, Integer width, Integer height) {
        this.width = png.width;
        this.height = png.height;
        this.intrinsicWidth = width != null ? width : png.width;
        this.intrinsicHeight = height != null ? height : png.height;
        this.delays = new int[Math.max(1, png.numFrames)];
        for (int k = 0; k < delays.length; k++) {
            delays[k] = k < png.delays.size() ? png.delays.get(k) : DEFAULT_DELAY_MS;
        }
        this.loopCount = png.numPlays;
    }

    /** Frame count (acTL num_frames). */
    public int g() { return delays.length; }

    /** Loop count; 0 plays forever. */
    public int i() { return loopCount; }

    public void t(int loopCount) { this.loopCount = loopCount; }

    /** Id of the view this drawable belongs to. */
    public void s(int id) { this.id = id; }

    public int h() { return id; }

    /** Display metrics; only stored, since nothing is drawn. */
    public void v(DisplayMetrics metrics) { this.displayMetrics = metrics; }

    /** Byte count of one ARGB_8888 frame bitmap at the IHDR size. */
    public int d() { return width * height * 4; }

    /** Seeks to the given frame, counting the given number of passes as done. */
    public void r(int loop, int frame) {
        currentFrame = Math.max(0, Math.min(frame, delays.length - 1));
        loopsDone = Math.max(0, loop);
        invalidateSelf();
        if (running) schedule();
    }

    /** Registers the start/end callback. */
    public void o(b.v.a.a.b_2 callback) { this.animationCallback = callback; }

    /** Registers the per-pass callback. */
    public void p(d.h.a.b_2 callback) { this.loopCallback = callback; }

    @Override
    public void start() {
        if (running) return;
        if (finished()) {
            loopsDone = 0;
            currentFrame = 0;
        }
        running = true;
        if (animationCallback != null) animationCallback.d(this);
        if (running) schedule();
    }

    @Override
    public void stop() {
        running = false;
        if (handler != null) handler.removeCallbacks(stepRunnable);
    }

    @Override public boolean isRunning() { return running; }

    private boolean finished() { return loopCount > 0 && loopsDone >= loopCount; }

    private void schedule() {
        if (handler == null) handler = new Handler(Looper.getMainLooper());
        handler.removeCallbacks(stepRunnable);
        handler.postDelayed(stepRunnable, delays[currentFrame]);
    }

    private void step() {
        if (!running) return;
        if (currentFrame + 1 < delays.length) {
            currentFrame++;
        } else {
            loopsDone++;
            if (loopCallback != null) loopCallback.a(this, loopsDone);
            if (!running) return;
            if (finished()) {
                running = false; // stays on the last frame
                invalidateSelf();
                if (animationCallback != null) animationCallback.c(this);
                return;
            }
            currentFrame = 0;
        }
        invalidateSelf();
        schedule();
    }

    @Override public int getIntrinsicWidth() { return intrinsicWidth; }
    @Override public int getIntrinsicHeight() { return intrinsicHeight; }

    @Override
    public void draw(Canvas canvas) {}

    @Override public void setAlpha(int alpha) { this.alpha = alpha; }
    @Override public void setColorFilter(ColorFilter colorFilter) { this.colorFilter = colorFilter; }
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
