/*
 * NativeWrapper: assembles PNG/APNG parts into one looping APNG for the art, avatar and
 * thumbnail (sh) screens, in plain Java (no native code, despite the name).
 * Every method returns 0 when the output was written, 1 when an input could not be read or
 * the output could not be saved, and 2 when the list of parts is empty.
 */
package jp.ralvinia.purenista.apngassembler;

import java.io.IOException;

public class NativeWrapper {
    private static final int OK = 0;
    private static final int FAILED = 1;
    private static final int EMPTY = 2;
    private static final int STILL_DELAY = 100;

    /** Layers the parts onto the first part's canvas; delayBounce plays frames back and forth. */
    public int createApngForArt(String out, String[] files, int[] x, int[] y, double[] rotation,
                                double[] scale, boolean composited, boolean delayBounce) {
        return layer(out, files, x, y, rotation, scale, composited, delayBounce);
    }

    /** Layers the parts onto the first part's canvas. */
    public int createApngForAvatar(String out, String[] files, int[] x, int[] y, double[] rotation,
                                   double[] scale, boolean composited) {
        return layer(out, files, x, y, rotation, scale, composited, false);
    }

    /** Plays the files' frames one after another on the first file's canvas. */
    public int createApngForSh(String out, String[] files) {
        if (files == null || files.length == 0) {
            return EMPTY;
        }
        try {
            Png.Image[] parts = load(files);
            int width = parts[0].width, height = parts[0].height, total = 0;
            for (Png.Image part : parts) {
                total += part.frames.length;
            }
            int[][] frames = new int[total][];
            int[] delays = new int[total];
            int k = 0;
            for (Png.Image part : parts) {
                for (int j = 0; j < part.frames.length; j++, k++) {
                    frames[k] = new int[width * height];
                    draw(frames[k], width, height, part, j, 0, 0, 0, 1, false);
                    delays[k] = part.delays[j]; // 100 ms for a still PNG
                }
            }
            Png.write(out, width, height, frames, delays);
            return OK;
        } catch (IOException | RuntimeException | OutOfMemoryError e) {
            return FAILED;
        }
    }

    private int layer(String out, String[] files, int[] x, int[] y, double[] rotation,
                      double[] scale, boolean composited, boolean bounce) {
        if (files == null || files.length == 0) {
            return EMPTY;
        }
        try {
            int n = files.length;
            if (x.length < n || y.length < n || rotation.length < n || scale.length < n) {
                return FAILED;
            }
            Png.Image[] parts = load(files);
            int width = parts[0].width, height = parts[0].height;
            int count = 1;
            Png.Image timing = null; // the first animated part sets the delays
            for (Png.Image p : parts) {
                count = Math.max(count, p.frames.length);
                if (timing == null && p.frames.length > 1) {
                    timing = p;
                }
            }
            // With bounce, frames 0..count-1 are followed by count-2 down to 1.
            int total = bounce ? Math.max(count, 2 * count - 2) : count;
            int[][] frames = new int[total][];
            int[] delays = new int[total];
            for (int k = 0; k < count; k++) {
                frames[k] = new int[width * height];
                for (int i = 0; i < n; i++) {
                    draw(frames[k], width, height, parts[i], k % parts[i].frames.length, x[i], y[i],
                            rotation[i], scale[i], composited);
                }
                delays[k] = timing == null ? STILL_DELAY : timing.delays[k % timing.frames.length];
            }
            for (int k = count; k < total; k++) {
                frames[k] = frames[2 * count - 2 - k];
                delays[k] = delays[2 * count - 2 - k];
            }
            Png.write(out, width, height, frames, delays);
            return OK;
        } catch (IOException | RuntimeException | OutOfMemoryError e) {
            return FAILED;
        }
    }

    private static Png.Image[] load(String[] files) throws IOException {
        Png.Image[] parts = new Png.Image[files.length];
        for (int i = 0; i < files.length; i++) {
            parts[i] = Png.read(files[i]);
        }
        return parts;
    }

    /**
     * Draws frame k of a part onto a width x height canvas. The part occupies the rectangle
     * (x, y, its width, its height), scaled by s and turned deg degrees clockwise about its
     * centre; each canvas pixel centre is mapped back into the part (nearest neighbour).
     * Composited parts are blended over the canvas, others replace the pixels they cover.
     */
    private static void draw(int[] canvas, int width, int height, Png.Image part, int k, int x,
                             int y, double deg, double s, boolean composited) {
        if (s == 0 || Double.isNaN(s) || Double.isInfinite(s) || Double.isNaN(deg)
                || Double.isInfinite(deg)) {
            return;
        }
        int w = part.width, h = part.height;
        int[] frame = part.frames[k];
        double rad = Math.toRadians(deg), cos = snap(Math.cos(rad)), sin = snap(Math.sin(rad));
        double cx = x + w / 2.0, cy = y + h / 2.0;
        // Half the size of the turned part's bounding box, plus a pixel of slack.
        double ex = (Math.abs(cos) * w + Math.abs(sin) * h) * Math.abs(s) / 2 + 1;
        double ey = (Math.abs(sin) * w + Math.abs(cos) * h) * Math.abs(s) / 2 + 1;
        int x0 = (int) Math.max(0, Math.floor(cx - ex));
        int x1 = (int) Math.min(width, Math.ceil(cx + ex));
        int y0 = (int) Math.max(0, Math.floor(cy - ey));
        int y1 = (int) Math.min(height, Math.ceil(cy + ey));
        for (int py = y0; py < y1; py++) {
            double dy = py + 0.5 - cy;
            for (int px = x0; px < x1; px++) {
                double dx = px + 0.5 - cx;
                double u = (cos * dx + sin * dy) / s + w / 2.0;
                double v = (cos * dy - sin * dx) / s + h / 2.0;
                if (u >= 0 && v >= 0 && u < w && v < h) {
                    int src = frame[(int) v * w + (int) u], p = py * width + px;
                    canvas[p] = composited ? Png.over(canvas[p], src) : src;
                }
            }
        }
    }

    /** Rounds away the tiny errors of cos/sin so right angles map pixels exactly. */
    private static double snap(double v) {
        return Math.rint(v * 1e12) / 1e12;
    }
}
