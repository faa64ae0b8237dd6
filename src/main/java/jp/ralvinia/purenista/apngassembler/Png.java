/*
 * Png: a small reader and writer for 8-bit, non-interlaced PNG and APNG files, built on
 * java.util.zip only. Images are handled as full-canvas frames of ARGB ints (0xAARRGGBB,
 * straight alpha, row-major), the layout Android's Bitmap.getPixels() uses.
 */
package jp.ralvinia.purenista.apngassembler;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

public final class Png {
    private static final byte[] SIGNATURE = {(byte) 137, 'P', 'N', 'G', '\r', '\n', 26, '\n'};
    /** Samples per pixel for colour types 0..6 (0 = not allowed). */
    private static final int[] CHANNELS = {1, 0, 3, 1, 2, 0, 4};
    /**
     * The IHDR check caps width times height at 2^28 (268,435,456) pixels, computed as a long so
     * that large dimensions cannot overflow before the comparison.
     */
    private static final long MAX_PIXELS = 1L << 28;
    /** Where R, G, B and A sit in an ARGB int. */
    private static final int[] RGBA_SHIFTS = {16, 8, 0, 24};

    /** A decoded image: its canvas size and fully composed frames with their delays. */
    public static final class Image {
        public final int width;
        public final int height;
        /** Canvas-sized ARGB frames: frames[k][y * width + x]. */
        public final int[][] frames;
        /** Delay of each frame in milliseconds (100 for a still PNG). */
        public final int[] delays;
        /** True when the file has an acTL chunk. */
        public final boolean animated;
        /** acTL num_plays (0 = loop forever); 0 for a still PNG. */
        public final int numPlays;
        /** True when the default image (IDAT) is frame 0; always true for a still PNG. */
        public final boolean defaultImageIsFirstFrame;

        /**
         * Keeps the given arrays themselves, not copies.
         */
        Image(int width, int height, int[][] frames, int[] delays, boolean animated, int numPlays,
              boolean defaultImageIsFirstFrame) {
            this.width = width;
            this.height = height;
            this.frames = frames;
            this.delays = delays;
            this.animated = animated;
            this.numPlays = numPlays;
            this.defaultImageIsFirstFrame = defaultImageIsFirstFrame;
        }

        /** The ARGB pixel at (x, y) of frame k. */
        public int argb(int k, int x, int y) {
            return frames[k][y * width + x];
        }
    }

    /** One fcTL chunk and the image data (IDAT or fdAT) that follows it. */
    private static final class Frame {
        /**
         * After parseFrameControl, delay is in milliseconds, dispose is 0..2, blend is 0..1, and
         * the rectangle lies inside the canvas.
         */
        int width, height, x, y, delay, dispose, blend;
        final ByteArrayOutputStream data = new ByteArrayOutputStream();
    }

    /** Reads and decodes a PNG or APNG file. */
    public static Image read(String path) throws IOException {
        try (DataInputStream in = new DataInputStream(new FileInputStream(path))) {
            // The size comes from the File, and readFully throws EOFException if the stream holds
            // fewer bytes than that.
            long length = new File(path).length();
            check(length <= Integer.MAX_VALUE, "file too large");
            byte[] data = new byte[(int) length];
            in.readFully(data);
            return decode(data);
        }
    }

    /** Decodes PNG or APNG bytes; any unsupported or damaged input throws IOException. */
    public static Image decode(byte[] b) throws IOException {
        check(b.length >= 8 && Arrays.equals(Arrays.copyOf(b, 8), SIGNATURE), "not a PNG file");
        int width = 0, height = 0, colorType = -1, numPlays = 0;
        byte[] plte = null, trns = null;
        boolean actl = false, idatIsFrame = false;
        ByteArrayOutputStream idat = new ByteArrayOutputStream();
        List<Frame> frames = new ArrayList<>();
        Frame current = null;
        // The loop ends only by returning at IEND or by a failed check, so a file without IEND
        // ends in "truncated file".
        for (int pos = 8; ; ) {
            // Every chunk needs at least 12 bytes: a 4-byte length, a 4-byte type and a 4-byte
            // CRC.
            check(b.length - pos >= 12, "truncated file");
            int len = getInt(b, pos), d = pos + 8;
            String type = new String(b, pos + 4, 4, StandardCharsets.ISO_8859_1);
            // A length with the top bit set reads as negative and is rejected, and the upper bound
            // keeps both the data and the CRC inside the array.
            check(len >= 0 && len <= b.length - pos - 12, "truncated " + type + " chunk");
            CRC32 crc = new CRC32();
            crc.update(b, pos + 4, len + 4);
            // The CRC covers the type and the data but not the length, and it is compared as an
            // int because CRC32 returns its 32 bits in a long.
            check((int) crc.getValue() == getInt(b, d + len), "bad CRC in " + type);
            // colorType stays -1 until IHDR is parsed, so any chunk that comes before it fails
            // here.
            check(colorType >= 0 || type.equals("IHDR"), "IHDR is not the first chunk");
            // pos moves past the chunk before the switch, so chunk types the switch does not name
            // are skipped.
            pos = d + len + 4;
            switch (type) {
                case "IHDR":
                    check(len == 13, "bad IHDR chunk");
                    width = getInt(b, d);
                    height = getInt(b, d + 4);
                    colorType = b[d + 9] & 0xFF;
                    // Only bit depth 8 is accepted, with compression, filter and interlace all 0,
                    // and colour types 0, 2, 3, 4 or 6, which are the types with a nonzero
                    // CHANNELS entry.
                    check(width > 0 && height > 0 && (long) width * height <= MAX_PIXELS
                            && b[d + 8] == 8 && colorType <= 6 && CHANNELS[colorType] > 0
                            && b[d + 10] == 0 && b[d + 11] == 0 && b[d + 12] == 0,
                            "unsupported PNG header");
                    break;
                case "PLTE":
                    plte = Arrays.copyOfRange(b, d, d + len);
                    break;
                case "tRNS":
                    trns = Arrays.copyOfRange(b, d, d + len);
                    break;
                case "acTL":
                    // An acTL chunk shorter than 8 bytes leaves actl false, so every fcTL chunk
                    // after it is ignored and the file is read as a still image.
                    actl = len >= 8;
                    numPlays = actl ? getInt(b, d + 4) : 0;
                    break;
                case "fcTL":
                    // An fcTL chunk that comes before acTL is ignored.
                    if (actl) {
                        current = parseFrameControl(b, d, len, width, height);
                        frames.add(current);
                    }
                    break;
                case "IDAT":
                    (current != null ? current.data : idat).write(b, d, len);
                    idatIsFrame |= current != null;
                    break;
                case "fdAT":
                    // The first 4 bytes of fdAT are its sequence number; they are skipped and not
                    // checked.
                    if (current != null && len >= 4) {
                        current.data.write(b, d + 4, len - 4);
                    }
                    break;
                case "IEND":
                    return compose(width, height, colorType, plte, trns, idat, frames, actl,
                            numPlays, idatIsFrame);
            }
        }
    }

    private static Frame parseFrameControl(byte[] b, int d, int len, int width, int height)
            throws IOException {
        check(len >= 26, "short fcTL chunk");
        Frame f = new Frame();
        f.width = getInt(b, d + 4);
        f.height = getInt(b, d + 8);
        f.x = getInt(b, d + 12);
        f.y = getInt(b, d + 16);
        // With a denominator of 0 the numerator counts hundredths of a second, so num 5 gives 50
        // ms; num 1 with den 30 gives round(33.3) = 33 ms.
        int num = getShort(b, d + 20), den = getShort(b, d + 22);
        f.delay = den == 0 ? num * 10 : (int) Math.round(num * 1000.0 / den);
        // Java bytes are signed, so a dispose or blend byte of 128 or more reads as negative and
        // fails the check below.
        f.dispose = b[d + 24];
        f.blend = b[d + 25];
        check(f.width > 0 && f.height > 0 && f.x >= 0 && f.y >= 0
                && (long) f.x + f.width <= width && (long) f.y + f.height <= height
                && f.dispose >= 0 && f.dispose <= 2 && f.blend >= 0 && f.blend <= 1,
                "bad fcTL chunk");
        return f;
    }

    /** Renders the frames onto the canvas following the APNG dispose and blend rules. */
    private static Image compose(int width, int height, int colorType, byte[] plte, byte[] trns,
                                 ByteArrayOutputStream idat, List<Frame> frames, boolean actl,
                                 int numPlays, boolean idatIsFrame) throws IOException {
        // A still PNG, or an acTL file with no fcTL, gives one frame with a 100 ms delay.
        if (frames.isEmpty()) {
            int[] px = pixels(idat.toByteArray(), width, height, colorType, plte, trns);
            return new Image(width, height, new int[][] {px}, new int[] {100}, actl, numPlays,
                    true);
        }
        int[][] out = new int[frames.size()][];
        int[] delays = new int[frames.size()];
        int[] canvas = new int[width * height];
        for (int k = 0; k < frames.size(); k++) {
            Frame f = frames.get(k);
            int[] px = pixels(f.data.toByteArray(), f.width, f.height, colorType, plte, trns);
            // A "previous" dispose on the first frame is treated as clearing to transparent,
            // because no earlier canvas exists to restore.
            int dispose = (k == 0 && f.dispose == 2) ? 1 : f.dispose;
            // The region is saved before drawing so that dispose 2 can put it back afterwards.
            int[] saved = new int[f.width * f.height];
            for (int y = 0; y < f.height; y++) {
                int row = (f.y + y) * width + f.x;
                System.arraycopy(canvas, row, saved, y * f.width, f.width);
                for (int x = 0; x < f.width; x++) {
                    int src = px[y * f.width + x];
                    canvas[row + x] = f.blend == 0 ? src : over(canvas[row + x], src);
                }
            }
            // The frame is snapshotted before disposal, so the disposal only affects the canvas
            // the next frame starts from.
            out[k] = canvas.clone();
            delays[k] = f.delay;
            // Dispose 0 leaves the canvas as drawn, dispose 1 clears the frame's region to
            // transparent black, and dispose 2 restores the saved region.
            for (int y = 0; dispose != 0 && y < f.height; y++) {
                int row = (f.y + y) * width + f.x;
                if (dispose == 1) {
                    Arrays.fill(canvas, row, row + f.width, 0);
                } else {
                    System.arraycopy(saved, y * f.width, canvas, row, f.width);
                }
            }
        }
        return new Image(width, height, out, delays, true, numPlays, idatIsFrame);
    }

    /** Inflates and unfilters one image of w x h and converts it to ARGB. */
    private static int[] pixels(byte[] z, int w, int h, int colorType, byte[] plte, byte[] trns)
            throws IOException {
        check(colorType != 3 || plte != null, "missing PLTE");
        // Because samples are 8-bit, stride is the number of bytes in a row without its filter
        // byte: a 2-pixel RGB row has 6.
        int ch = CHANNELS[colorType], stride = w * ch;
        // The palette as ARGB with the tRNS alphas applied.
        int[] pal = new int[plte == null ? 0 : plte.length / 3];
        for (int i = 0; i < pal.length; i++) {
            // Palette entries that lie beyond the end of tRNS stay opaque.
            int alpha = trns != null && i < trns.length ? trns[i] & 0xFF : 255;
            pal[i] = alpha << 24 | (plte[3 * i] & 0xFF) << 16 | (plte[3 * i + 1] & 0xFF) << 8
                    | (plte[3 * i + 2] & 0xFF);
        }
        // Colour key from tRNS for grey and RGB images (16-bit samples; -1 when absent).
        int key = -1;
        if (trns != null && colorType == 0 && trns.length >= 2) {
            // The grey key is a 16-bit value, so for 8-bit samples only keys up to 255 can ever
            // match v.
            key = getShort(trns, 0);
        } else if (trns != null && colorType == 2 && trns.length >= 6) {
            int r = getShort(trns, 0), g = getShort(trns, 2), bl = getShort(trns, 4);
            // A key component above 255 cannot match any 8-bit pixel, so it is dropped; r=255,
            // g=0, b=0 gives 0xFF0000, which is compared before the alpha bits are set.
            key = (r | g | bl) > 255 ? -1 : r << 16 | g << 8 | bl;
        }
        // Each row is stored as one filter byte plus stride bytes, for example 7 bytes per row for
        // a 2-pixel RGB image.
        byte[] raw = inflate(z, (long) (stride + 1) * h);
        byte[] prev = new byte[stride], cur = new byte[stride];
        int[] out = new int[w * h];
        for (int y = 0, p = 0; y < h; y++, p += stride + 1) {
            // A filter byte of 128 or more reads as negative and is rejected.
            int filter = raw[p];
            check(filter >= 0 && filter <= 4, "bad filter type " + filter);
            for (int i = 0; i < stride; i++) {
                // a is the same channel one pixel to the left and c is that channel in the row
                // above; the first pixel of a row uses 0, and prev is all zero for the first row.
                int a = i >= ch ? cur[i - ch] & 0xFF : 0, c = i >= ch ? prev[i - ch] & 0xFF : 0;
                // The byte cast makes the sum wrap modulo 256, as PNG unfiltering requires.
                cur[i] = (byte) (raw[p + 1 + i] + predict(filter, a, prev[i] & 0xFF, c));
            }
            for (int x = 0, o = 0; x < w; x++, o += ch) {
                int v = cur[o] & 0xFF, argb;
                if (colorType == 0 || colorType == 4) {
                    int alpha = colorType == 4 ? cur[o + 1] & 0xFF : v == key ? 0 : 255;
                    argb = alpha << 24 | v * 0x010101;
                } else if (colorType == 3) {
                    check(v < pal.length, "palette index out of range");
                    argb = pal[v];
                } else {
                    argb = v << 16 | (cur[o + 1] & 0xFF) << 8 | (cur[o + 2] & 0xFF);
                    int alpha = colorType == 6 ? cur[o + 3] & 0xFF : argb == key ? 0 : 255;
                    argb |= alpha << 24;
                }
                out[y * w + x] = argb;
            }
            // The buffers are swapped so that prev holds the row just unfiltered, and the old prev
            // is reused as the next row's buffer.
            byte[] t = prev;
            prev = cur;
            cur = t;
        }
        return out;
    }

    private static byte[] inflate(byte[] z, long need) throws IOException {
        // Any size above Integer.MAX_VALUE - 8 is rejected before the buffer is allocated.
        check(need <= Integer.MAX_VALUE - 8, "image too large");
        byte[] out = new byte[(int) need];
        Inflater inflater = new Inflater();
        try {
            inflater.setInput(z);
            // The loop stops as soon as out is full, so any compressed bytes left after that are
            // ignored.
            for (int n = 0; n < out.length; ) {
                int r = inflater.inflate(out, n, out.length - n);
                // Zero output while the stream is finished, out of input or waiting for a
                // dictionary means the data ended early; throwing here keeps the loop from
                // spinning forever.
                check(r > 0 || !(inflater.finished() || inflater.needsInput()
                        || inflater.needsDictionary()), "truncated image data");
                n += r;
            }
        } catch (DataFormatException e) {
            throw new IOException("corrupt image data", e);
        } finally {
            // The inflater is ended in finally so that its native memory is freed even when an
            // error is thrown.
            inflater.end();
        }
        return out;
    }

    /** The PNG filter predictor for filter type f from left a, above b and upper-left c. */
    private static int predict(int f, int a, int b, int c) {
        // The p, pa, pb and pc values serve only the Paeth filter (4), which picks whichever of a,
        // b and c is nearest to a + b - c, preferring a and then b on ties.
        int p = a + b - c, pa = Math.abs(p - a), pb = Math.abs(p - b), pc = Math.abs(p - c);
        // Filter 0 predicts 0, and filter 3 takes the floor of the average of a and b.
        return f == 1 ? a : f == 2 ? b : f == 3 ? (a + b) >>> 1
                : f == 4 ? (pa <= pb && pa <= pc ? a : pb <= pc ? b : c) : 0;
    }

    /** Straight-alpha "source over destination" for two ARGB pixels. */
    static int over(int dst, int src) {
        int sa = src >>> 24, da = dst >>> 24;
        // An opaque source or a fully transparent destination gives the source unchanged, and a
        // transparent source gives the destination.
        if (sa == 255 || da == 0) {
            return src;
        }
        if (sa == 0) {
            return dst;
        }
        // oa is the output alpha times 255; for example sa=128 and da=255 give wd=32385 and
        // oa=65025, so the result alpha is 255.
        int wd = da * (255 - sa), oa = sa * 255 + wd; // alpha scaled by 255
        int result = (oa + 127) / 255 << 24;
        for (int shift = 0; shift < 24; shift += 8) {
            // Each colour channel is the alpha-weighted average of source and destination, rounded
            // to nearest by adding oa/2 before dividing.
            int c = ((src >> shift & 0xFF) * sa * 255 + (dst >> shift & 0xFF) * wd + oa / 2) / oa;
            result |= c << shift;
        }
        return result;
    }

    /** Writes frames as an 8-bit RGBA APNG that loops forever (see {@link #encode}). */
    public static void write(String path, int width, int height, int[][] frames, int[] delays)
            throws IOException {
        byte[] png = encode(width, height, frames, delays);
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(png);
        }
    }

    /**
     * Encodes canvas-sized ARGB frames with delays in ms as an APNG: acTL with num_plays 0, a
     * full-canvas fcTL per frame, frame 0 in IDAT (so it is also the default image), the rest in
     * fdAT.
     */
    public static byte[] encode(int width, int height, int[][] frames, int[] delays) {
        if (width <= 0 || height <= 0 || frames.length == 0 || delays.length != frames.length) {
            throw new IllegalArgumentException("nothing to encode");
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(SIGNATURE, 0, SIGNATURE.length);
        chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(width).putInt(height)
                .put((byte) 8).put((byte) 6).array());
        // The acTL chunk holds the frame count followed by num_plays 0.
        chunk(out, "acTL", ByteBuffer.allocate(8).putInt(frames.length).putInt(0).array());
        int seq = 0;
        for (int k = 0; k < frames.length; k++) {
            // The delay is written as num/1000 seconds; while num is over 65535, both parts are
            // divided by ten with rounding, so 100000 ms becomes 10000/100. A negative delay
            // becomes 0.
            int num = Math.max(0, delays[k]), den = 1000;
            for (; num > 65535 && den > 1; den /= 10) {
                num = (num + 5) / 10;
            }
            // One sequence counter runs across both fcTL and fdAT: frame 0's fcTL gets 0, frame
            // 1's fcTL gets 1 and its fdAT 2, and so on.
            chunk(out, "fcTL", ByteBuffer.allocate(26).putInt(seq++).putInt(width).putInt(height)
                    .putInt(0).putInt(0).putShort((short) Math.min(num, 65535))
                    .putShort((short) den).array());
            byte[] z = compress(frames[k], width, height);
            if (k == 0) {
                chunk(out, "IDAT", z);
            } else {
                chunk(out, "fdAT", ByteBuffer.allocate(4 + z.length).putInt(seq++).put(z).array());
            }
        }
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    /** Filters each RGBA row with the filter of smallest residual sum, then deflates. */
    private static byte[] compress(int[] argb, int width, int height) {
        // A frame whose length differs from width times height is rejected.
        if (argb.length != width * height) {
            throw new IllegalArgumentException("frame size does not match the canvas");
        }
        int stride = width * 4;
        byte[] raw = new byte[(stride + 1) * height];
        byte[] prev = new byte[stride], cur = new byte[stride];
        byte[] best = new byte[stride], trial = new byte[stride];
        for (int y = 0; y < height; y++) {
            for (int i = 0; i < stride; i++) {
                // RGBA_SHIFTS picks R, G, B and A for bytes 0 to 3 of each pixel, and the byte
                // cast keeps only the low 8 bits.
                cur[i] = (byte) (argb[y * width + i / 4] >> RGBA_SHIFTS[i & 3]);
            }
            int bestFilter = 0;
            long bestSum = Long.MAX_VALUE;
            // All five filters are tried, and the one with the smallest sum of absolute residuals
            // is kept; on a tie the lower filter number wins because the comparison is strict.
            for (int f = 0; f < 5; f++) {
                long sum = 0;
                for (int i = 0; i < stride; i++) {
                    int a = i >= 4 ? cur[i - 4] & 0xFF : 0, c = i >= 4 ? prev[i - 4] & 0xFF : 0;
                    trial[i] = (byte) ((cur[i] & 0xFF) - predict(f, a, prev[i] & 0xFF, c));
                    // The residual is read as a signed byte, so 255 counts as 1, which favours
                    // values near zero modulo 256.
                    sum += Math.abs(trial[i]);
                }
                if (sum < bestSum) {
                    bestSum = sum;
                    bestFilter = f;
                    // Swapping the arrays keeps the winning row without copying it, and the
                    // loser's array is reused for the next trial.
                    byte[] t = best;
                    best = trial;
                    trial = t;
                }
            }
            raw[y * (stride + 1)] = (byte) bestFilter;
            System.arraycopy(best, 0, raw, y * (stride + 1) + 1, stride);
            // prev must hold the unfiltered row, because that is what the predictors for the next
            // row use.
            byte[] t = prev;
            prev = cur;
            cur = t;
        }
        Deflater deflater = new Deflater();
        try {
            deflater.setInput(raw);
            deflater.finish();
            ByteArrayOutputStream z = new ByteArrayOutputStream();
            byte[] buf = new byte[65536];
            // The loop keeps draining through a 64 KiB buffer until finish() has flushed all
            // output.
            while (!deflater.finished()) {
                z.write(buf, 0, deflater.deflate(buf));
            }
            return z.toByteArray();
        } finally {
            deflater.end();
        }
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] head = ByteBuffer.allocate(8).putInt(data.length)
                .put(type.getBytes(StandardCharsets.ISO_8859_1)).array();
        CRC32 crc = new CRC32();
        crc.update(head, 4, 4);
        crc.update(data, 0, data.length);
        out.write(head, 0, 8);
        out.write(data, 0, data.length);
        out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array(), 0, 4);
    }

    private static void check(boolean ok, String problem) throws IOException {
        if (!ok) {
            throw new IOException(problem);
        }
    }

    /**
     * Reads four bytes as a big-endian int, the byte order PNG uses.
     */
    private static int getInt(byte[] b, int i) {
        return (b[i] & 0xFF) << 24 | (b[i + 1] & 0xFF) << 16 | (b[i + 2] & 0xFF) << 8
                | (b[i + 3] & 0xFF);
    }

    private static int getShort(byte[] b, int i) {
        return (b[i] & 0xFF) << 8 | (b[i + 1] & 0xFF);
    }
}
