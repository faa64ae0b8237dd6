/*
 * Drives the APNG assembler module end to end: each assembler test writes small input images under
 * DIR, calls a module method through a freshly started App and its bridge, then reads the output
 * back with Png.read to check size, frame delays and pixel colours. The two decoder tests skip the
 * bridge and hand Png.read chunk streams built byte by byte. Inputs come from Png.write or from
 * the helper chain still, png, chunk, with z and rgba supplying deflated scanlines. png wraps the
 * given chunks in the signature, IHDR and IEND, and creates DIR.
 */
package jp.ralvinia.purenista;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.facebook.react.bridge.ReactBridge;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import jp.ralvinia.purenista.apngassembler.Png;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** APNGAssemblerManager through the app's start and the bridge, then the PNG/APNG decoder. */
@RunWith(RobolectricTestRunner.class)
public class ApngAssemblerTest {
  /**
   * Relative to the working directory; png() creates it, and each test that calls Png.write calls
   * still() first.
   */
  private static final String DIR = "target/apng-test/";
  private static final String M = "APNGAssemblerManager";
  private static final int RED = 0xFFFF0000, GREEN = 0xFF00FF00, BLUE = 0xFF0000FF;
  /**
   * Colours are ARGB ints with alpha in the top byte; HALF_RED has alpha 0x80, which the blending
   * checks rely on.
   */
  private static final int WHITE = 0xFFFFFFFF, YELLOW = 0xFFFFFF00, HALF_RED = 0x80FF0000;

  @Test
  public void artLayersPartsByOffsetClockwiseTurnAndScaleThenBounces() throws Exception {
    // The opaque 16x16 blue base sets the output's size.
    String base = still("art-base.png", 16, 16, fill(256, BLUE));
    int[] colours = {GREEN, WHITE, YELLOW};
    int[][] frames = new int[3][];
    for (int k = 0; k < 3; k++) {
      frames[k] = fill(8, colours[k]);
      frames[k][0] = RED; // marks the part's top-left pixel
    }
    // Three part frames with their own delays; the red top-left pixel makes the turn visible.
    Png.write(DIR + "art-part.png", 4, 2, frames, new int[] {30, 40, 50});
    App app = App.start("localhost:1");

    String out = DIR + "art.png";
    // The module takes a file URI but returns the plain path, so the result equals out; the base
    // is unturned at scale 1, while the part is offset to (6,4), turned 90 degrees and doubled.
    assertEquals(out, app.result(M, "combine_apng_for_art", "file:///" + out,
        List.of(part(base, 0, 0, 0, 1), part(DIR + "art-part.png", 6, 4, 90, 2)), true, true));

    Png.Image img = Png.read(out);
    assertEquals(16, img.width);
    assertEquals(16, img.height);
    // The part's frames play forward and then frame 1 again, so a loop runs 0,1,2,1,0 without
    // repeating the end frames; the fourth delay is frame 1's 40.
    assertArrayEquals(new int[] {30, 40, 50, 40}, img.delays);
    // The 4x2 part at (6,4), doubled and turned 90 degrees clockwise about (8,5), covers x 6..9,
    // y 1..8; its top-left pixel lands top right.
    int[] order = {0, 1, 2, 1};
    for (int k = 0; k < 4; k++) {
      assertEquals(RED, img.argb(k, 9, 1));
      assertEquals(colours[order[k]], img.argb(k, 6, 8));
      // (10,4) and (6,9) lie one pixel right of and below the covered area, so the base shows
      // there in every frame.
      assertEquals(BLUE, img.argb(k, 10, 4));
      assertEquals(BLUE, img.argb(k, 6, 9));
    }
  }

  @Test
  public void avatarBlendsPartsOverWhenCompositedAndReplacesOtherwise() throws Exception {
    // The 2x2 top placed at (1,1) puts its fully transparent pixel on (1,1) and half-red ones on
    // the rest of its area.
    String base = still("avatar-base.png", 4, 4, fill(16, BLUE));
    String top = still("avatar-top.png", 2, 2, 0, HALF_RED, HALF_RED, HALF_RED);
    App app = App.start("localhost:1");

    for (boolean composited : new boolean[] {true, false}) {
      String out = DIR + "avatar-" + composited + ".png";
      assertEquals(out, app.result(M, "combine_apng_for_avatar", "file:///" + out,
          List.of(part(base, 0, 0, 0, 1), part(top, 1, 1, 0, 1)), composited));

      Png.Image img = Png.read(out);
      // Still inputs give a single frame of 100 ms.
      assertEquals(1, img.frames.length);
      assertEquals(100, img.delays[0]);
      assertEquals(BLUE, img.argb(0, 0, 0));
      assertEquals(BLUE, img.argb(0, 3, 3));
      // Over a transparent pixel, blending keeps the blue below, while replacing writes the
      // transparent 0.
      assertEquals(composited ? BLUE : 0, img.argb(0, 1, 1));
      // Half red over blue: red 0xFF*0x80/0xFF = 0x80, blue 0xFF*0x7F/0xFF = 0x7F and alpha stays
      // 0xFF, giving 0xFF80007F.
      assertEquals(composited ? 0xFF80007F : HALF_RED, img.argb(0, 2, 2));
    }
  }

  @Test
  public void shPlaysTheFilesFramesInTurnWithTheirOwnDelays() throws Exception {
    String a = still("sh-a.png", 2, 2, fill(4, RED));
    Png.write(DIR + "sh-b.png", 2, 2, new int[][] {fill(4, GREEN), fill(4, BLUE)},
        new int[] {20, 30});
    Png.write(DIR + "sh-c.png", 2, 2, new int[][] {fill(4, WHITE)}, new int[] {70});
    App app = App.start("localhost:1");

    String out = DIR + "sh.png";
    assertEquals(out, app.result(M, "create_apng_for_sh", "file:///" + out, List.of(
        Map.of("path", "file:///" + a), Map.of("path", DIR + "sh-b.png"),
        Map.of("path", DIR + "sh-c.png"))));

    Png.Image img = Png.read(out);
    assertEquals(2, img.width);
    // The still gets 100 ms and each animated file keeps its own delays, giving four frames in
    // input order.
    assertArrayEquals(new int[] {100, 20, 30, 70}, img.delays);
    int[] expected = {RED, GREEN, BLUE, WHITE};
    for (int k = 0; k < 4; k++) {
      assertEquals(expected[k], img.argb(k, 1, 1));
    }
    // numPlays 0 is the APNG value for looping without end.
    assertTrue(img.animated && img.defaultImageIsFirstFrame);
    assertEquals(0, img.numPlays);
    byte[] bytes = Files.readAllBytes(Paths.get(out));
    // Offset 24 is the 8 signature bytes plus IHDR's 4-byte length, type, width and height; the
    // colour type byte follows.
    assertEquals(8, bytes[24]); // IHDR bit depth
    assertEquals(6, bytes[25]); // IHDR colour type RGBA
  }

  @Test
  public void missingInputAndEmptyListReject() throws Exception {
    App app = App.start("localhost:1");

    // app.call returns the Call itself so the rejection and its exact message can be checked.
    ReactBridge.Call missing = app.call(M, "combine_apng_for_art", "file:///" + DIR + "no.png",
        List.of(part(DIR + "missing.png", 0, 0, 0, 1)), true, false);
    assertTrue(missing.isRejected());
    assertEquals("can not open or save¥n", missing.getMessage());

    // An empty input list is rejected as well.
    ReactBridge.Call empty = app.call(M, "create_apng_for_sh", "file:///" + DIR + "no.png",
        List.of());
    assertTrue(empty.isRejected());
    assertEquals("unknown error 2¥n", empty.getMessage());
  }

  @Test
  public void decoderReadsEachColourType() throws Exception {
    // Colour type 0 with rows of two grey samples; tRNS sets the two-byte key 0x0040, so only the
    // 0x40 sample at (0,0) turns transparent.
    Png.Image grey = Png.read(png("grey.png", 2, 2, 0, chunk("tRNS", bytes(0, 0x40)),
        chunk("IDAT", z(2, 0x40, 0xC0, 0x10, 0x20))));
    assertEquals(0x00404040, grey.argb(0, 0, 0)); // the tRNS grey key
    assertEquals(0xFF202020, grey.argb(0, 1, 1));
    // A file without acTL reads as one frame of 100 ms.
    assertEquals(100, grey.delays[0]);
    // Palette entry 0 is red and entry 1 green; the index rows are 0,1 then 1,0, so (0,0) is index
    // 0 and (0,1) is index 1.
    Png.Image palette = Png.read(png("palette.png", 2, 2, 3,
        chunk("PLTE", bytes(255, 0, 0, 0, 255, 0)), chunk("tRNS", bytes(0x80)),
        chunk("IDAT", z(2, 0, 1, 1, 0))));
    assertEquals(HALF_RED, palette.argb(0, 0, 0));
    assertEquals(GREEN, palette.argb(0, 0, 1)); // past the tRNS entries: opaque
    // One-pixel-wide RGB rows 1,2,3 and 4,5,6; the second row is (0,1).
    Png.Image rgb = Png.read(png("rgb.png", 1, 2, 2, chunk("IDAT", z(3, 1, 2, 3, 4, 5, 6))));
    assertEquals(0xFF040506, rgb.argb(0, 0, 1));
    Png.Image greyAlpha = Png.read(png("grey-alpha.png", 1, 1, 4, chunk("IDAT", z(2, 0x30, 0x90))));
    assertEquals(0x90303030, greyAlpha.argb(0, 0, 0));
    // In RGBA the alpha is the fourth sample, so 1,2,3,4 reads as 0x04010203.
    Png.Image rgba = Png.read(png("rgba.png", 1, 1, 6, chunk("IDAT", z(4, 1, 2, 3, 4))));
    assertEquals(0x04010203, rgba.argb(0, 0, 0));
  }

  @Test
  public void decoderComposesApngFramesByOffsetDisposeAndBlend() throws Exception {
    // fctl takes sequence, width, height, x, y, delay numerator and denominator, dispose and
    // blend; acTL asks for 4 frames and 2 plays, and the fcTL and fdAT sequence numbers run
    // together from 0 to 6.
    Png.Image img = Png.read(png("anim.png", 4, 4, 6, chunk("acTL", ints(4, 2)),
        fctl(0, 4, 4, 0, 0, 5, 100, 0, 0), chunk("IDAT", rgba(4, fill(16, RED))),
        // blended over, then put back to the canvas before it
        fctl(1, 2, 2, 1, 1, 7, 0, 2, 1), chunk("fdAT", ints(2), rgba(2, 0, BLUE, BLUE, BLUE)),
        // written as is, then cleared to transparent
        fctl(3, 2, 2, 2, 2, 1, 10, 1, 0), chunk("fdAT", ints(4), rgba(2, 0, GREEN, GREEN, GREEN)),
        fctl(5, 1, 1, 0, 0, 3, 10, 0, 0), chunk("fdAT", ints(6), rgba(1, WHITE))));

    assertEquals(2, img.numPlays);
    // Delays are numerator/denominator seconds: 5/100 is 50 ms, 7/0 takes the APNG default
    // denominator of 100 for 70 ms, 1/10 is 100 ms and 3/10 is 300 ms.
    assertArrayEquals(new int[] {50, 70, 100, 300}, img.delays);
    assertEquals(RED, img.argb(1, 1, 1)); // a transparent pixel blended over
    assertEquals(BLUE, img.argb(1, 2, 1));
    assertEquals(RED, img.argb(1, 3, 3));
    assertEquals(RED, img.argb(2, 2, 1)); // frame 1 disposed to the previous canvas
    assertEquals(0, img.argb(2, 2, 2)); // a transparent pixel written as is
    assertEquals(GREEN, img.argb(2, 3, 3));
    assertEquals(0, img.argb(3, 3, 3)); // frame 2 disposed to transparent
    assertEquals(RED, img.argb(3, 1, 1));
    assertEquals(WHITE, img.argb(3, 0, 0));
  }

  private static Map<String, Object> part(String path, int x, int y, int rotation, int scale) {
    return Map.of("path", "file:///" + path, "offsetX", x, "offsetY", y, "rotation", rotation,
        "scale", scale);
  }

  private static int[] fill(int n, int argb) {
    int[] pixels = new int[n];
    Arrays.fill(pixels, argb);
    return pixels;
  }

  /** A still RGBA PNG (no acTL) of the given ARGB pixels; returns its path. */
  private static String still(String name, int w, int h, int... argb) throws IOException {
    // Colour type 6 matches the four samples per pixel that rgba() writes.
    return png(name, w, h, 6, chunk("IDAT", rgba(w, argb)));
  }

  /** Writes IHDR (8-bit, the colour type given), the chunks and IEND; returns the path. */
  private static String png(String name, int w, int h, int type, byte[]... chunks)
      throws IOException {
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    b.write(bytes(137, 'P', 'N', 'G', '\r', '\n', 26, '\n'));
    // IHDR data: 4-byte width and height, then bit depth 8, the colour type and zero compression,
    // filter and interlace methods.
    b.write(chunk("IHDR", ints(w, h), bytes(8, type, 0, 0, 0)));
    for (byte[] c : chunks) {
      b.write(c);
    }
    b.write(chunk("IEND"));
    new File(DIR).mkdirs();
    Files.write(Paths.get(DIR + name), b.toByteArray());
    return DIR + name;
  }

  private static byte[] chunk(String type, byte[]... parts) throws IOException {
    ByteArrayOutputStream d = new ByteArrayOutputStream();
    for (byte[] p : parts) {
      d.write(p);
    }
    // The PNG CRC covers the type and data but not the length field.
    CRC32 crc = new CRC32();
    crc.update(type.getBytes(ISO_8859_1));
    crc.update(d.toByteArray());
    // The 12 extra bytes hold length, type and CRC; ByteBuffer is big-endian, and the int cast
    // keeps the CRC's 32 bits.
    return ByteBuffer.allocate(12 + d.size()).putInt(d.size()).put(type.getBytes(ISO_8859_1))
        .put(d.toByteArray()).putInt((int) crc.getValue()).array();
  }

  private static byte[] fctl(int seq, int w, int h, int x, int y, int num, int den, int dispose,
      int blend) throws IOException {
    // Numerator and denominator go out as two bytes each, high byte first; bytes() keeps the low
    // eight bits, so 300 would split into 1 and 44.
    return chunk("fcTL", ints(seq, w, h, x, y), bytes(num >> 8, num, den >> 8, den, dispose, blend));
  }

  /** Rows of rowBytes samples, each after filter byte 0, deflated. */
  private static byte[] z(int rowBytes, int... samples) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // Closing the stream finishes the deflate data before toByteArray reads it; read inside the
    // try block it would be incomplete.
    try (DeflaterOutputStream d = new DeflaterOutputStream(out)) {
      for (int i = 0; i < samples.length; i++) {
        // A filter byte 0 starts every row of rowBytes samples; rowBytes 2 with six samples makes
        // three rows.
        if (i % rowBytes == 0) {
          d.write(0);
        }
        d.write(samples[i]);
      }
    }
    return out.toByteArray();
  }

  /** ARGB pixels as deflated RGBA rows of w pixels. */
  private static byte[] rgba(int w, int... argb) throws IOException {
    int[] samples = new int[argb.length * 4];
    for (int i = 0; i < samples.length; i++) {
      // Shifts 16, 8, 0, 24 pick R, G, B, then A; >>> binds before &, so BLUE 0xFF0000FF gives 0,
      // 0, 255, 255.
      samples[i] = argb[i / 4] >>> new int[] {16, 8, 0, 24}[i % 4] & 0xFF;
    }
    return z(w * 4, samples);
  }

  private static byte[] ints(int... values) {
    ByteBuffer b = ByteBuffer.allocate(values.length * 4);
    for (int v : values) {
      b.putInt(v);
    }
    return b.array();
  }

  private static byte[] bytes(int... values) {
    byte[] b = new byte[values.length];
    for (int i = 0; i < b.length; i++) {
      // The cast keeps the low eight bits, so 137 and 255 are stored as negative bytes with the
      // same bit pattern.
      b[i] = (byte) values[i];
    }
    return b;
  }
}
