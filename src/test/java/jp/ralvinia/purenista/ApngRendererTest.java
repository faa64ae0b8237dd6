/*
 * Checks the RNAPNGRenderer view through the bridge: setup writes an animated and a still PNG into
 * target/apng-view before starting the app. view() creates a view and applies props, and the tests
 * read back the ImageView's drawable and the events the bridge recorded. idle() advances looper
 * time where playback has to run.
 */
package jp.ralvinia.purenista;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.widget.ImageView;

import com.linecorp.apng.ApngDrawable;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import jp.ralvinia.purenista.apngassembler.Png;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The RNAPNGRenderer view's props and events, from the app's start through the bridge. */
@RunWith(RobolectricTestRunner.class)
public class ApngRendererTest {
  // ApngManager strips "file:///" and "/data/user/0": these become target/apng-view/*.png.
  static final String ANIM = "file:///target/apng-view/data/user/0/anim.png";
  static final String STILL = "file:///target/apng-view/data/user/0/still.png";

  /**
   * A new App per test, started only after both files exist.
   */
  private App app;

  @Before
  public void startApp() throws Exception {
    new File("target/apng-view").mkdirs();
    // Four zero pixels make a fully transparent 2x2 frame.
    int[] px = new int[4];
    // 3 frames of 2x2 at 20 ms each.
    Png.write("target/apng-view/anim.png", 2, 2, new int[][] {px, px, px}, new int[] {20, 20, 20});
    // A still PNG: a 1-frame APNG without its acTL (20 bytes) and fcTL (38 bytes) after IHDR.
    byte[] b = Png.encode(2, 2, new int[][] {px}, new int[] {100});
    // 33 is the 8 signature bytes plus the 25-byte IHDR chunk, and 58 is the two dropped chunks;
    // copyOf keeps the head and a length 58 short, then arraycopy moves everything after the
    // dropped chunks back to offset 33.
    byte[] still = Arrays.copyOf(b, b.length - 58);
    System.arraycopy(b, 33 + 58, still, 33, b.length - 33 - 58);
    Files.write(new File("target/apng-view/still.png").toPath(), still);
    app = App.start("localhost:1");
  }

  /**
   * Props come as name, value pairs and are set one pair per setProps call in the order given, so
   * a test can put a prop before or after source.
   */
  private int view(Object... props) throws Exception {
    int tag = app.bridge.createView("RNAPNGRenderer");
    for (int k = 0; k < props.length; k += 2) {
      app.bridge.setProps(tag, Map.of((String) props[k], props[k + 1]));
    }
    return tag;
  }

  private Drawable drawable(int tag) {
    return ((ImageView) app.bridge.getView(tag)).getDrawable();
  }

  private List<String> events(String name) {
    // Events of every view since the app started, as "tag payload" strings for comparison.
    return app.bridge.getEvents().stream().filter(e -> e.name.equals(name))
        .map(e -> e.tag + " " + e.payload).collect(Collectors.toList());
  }

  private static void idle(long ms) {
    // Advances the main looper's clock without waiting in real time.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
  }

  @Test
  public void sourceLoadsFilesAndAssetsIgnoresEmptyAndReportsAMissingOne() throws Exception {
    int anim = view("source", ANIM);
    ApngDrawable apng = (ApngDrawable) drawable(anim);
    assertTrue(apng.isRunning());
    assertEquals(3, apng.g());
    // An empty source leaves the loaded drawable in place.
    app.bridge.setProps(anim, Map.of("source", ""));
    assertSame(apng, drawable(anim));

    int still = view("source", STILL);
    assertNotNull(drawable(still));
    // A still PNG loads as a plain drawable, not an ApngDrawable, yet onLoaded reports one frame.
    assertFalse(drawable(still) instanceof ApngDrawable);
    int asset = view("source", "asset.png");
    assertEquals(2, ((ApngDrawable) drawable(asset)).g());
    // A file URI without the /data/user/0 part also loads.
    int outside = view("source", "file:///target/apng-view/anim.png");
    assertEquals(3, ((ApngDrawable) drawable(outside)).g());
    assertEquals(Arrays.asList(anim + " {frameCounts=3}", still + " {frameCounts=1}",
        asset + " {frameCounts=2}", outside + " {frameCounts=3}"), events("onLoaded"));

    int missing = view("source", "missing.png");
    // A missing file leaves no drawable and sends onError with an empty payload.
    assertNull(drawable(missing));
    assertEquals(Arrays.asList(missing + " {}"), events("onError"));
  }

  @Test
  public void autoLoopSetsTheLoopCountAndOnePlayReportsTheEndToItsView() throws Exception {
    // autoLoop is set before source on one view and after it on the other, and both orders take
    // effect.
    int looping = view("autoLoop", true, "source", ANIM);
    int once = view("source", ANIM, "autoLoop", false);
    assertEquals(200000000, ((ApngDrawable) drawable(looping)).i());
    assertEquals(1, ((ApngDrawable) drawable(once)).i());
    // One play of three 20 ms frames takes 60 ms, well within 1000 ms; only the view with autoLoop
    // false reports an end.
    idle(1000);
    assertEquals(Arrays.asList(once + " {}"), events("onAnimationDidFinish"));
    assertTrue(((ApngDrawable) drawable(looping)).isRunning());
  }

  @Test
  public void toggleStartStopsAndStartsTheAnimation() throws Exception {
    int tag = view("source", ANIM, "toggleStart", false);
    assertFalse(((ApngDrawable) drawable(tag)).isRunning());
    app.bridge.setProps(tag, Map.of("toggleStart", true));
    assertTrue(((ApngDrawable) drawable(tag)).isRunning());
  }

  @Test
  public void dispFrameSeeksModuloTheFrameCountAndIgnoresOutOfRange() throws Exception {
    // Only 29 yields an event, seeking frame 2 (29 mod 3); 30 and -1 send none.
    int anim = view("source", ANIM, "dispFrame", 29, "dispFrame", 30, "dispFrame", -1);
    int still = view("source", STILL, "dispFrame", 0);
    assertEquals(Arrays.asList(anim + " {currentFrame=2, frameCounts=3}",
        still + " {currentFrame=0, frameCounts=1}"), events("onUpdateDidFinish"));
  }

  @Test
  public void checkApngResendsOnLoaded() throws Exception {
    // Setting checkApng after the load sends onLoaded a second time.
    int tag = view("source", ANIM, "checkApng", true);
    assertEquals(Arrays.asList(tag + " {frameCounts=3}", tag + " {frameCounts=3}"),
        events("onLoaded"));
  }
}
