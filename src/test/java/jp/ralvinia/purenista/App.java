/*
 * Starts the app as Android does (MainApplication from the manifest, then MainActivity) under
 * Robolectric, with a fresh offer-wall SDK pointed at the given host, and plays the JavaScript side
 * through the React Native stand-in's bridge while it pumps the main looper.
 */
package jp.ralvinia.purenista;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.facebook.react.bridge.ReactBridge;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import jp.elbeza.cap.CapConfig;
import jp.elbeza.cap.client.CapClient;
import jp.elbeza.cap.client.CapClientConnector;
import jp.elbeza.cap.client.CapDeviceUtil;
import jp.elbeza.cap.client.ServerTimeClock;
import jp.elbeza.cap.request.HttpUtil;
import jp.elbeza.cap.request.RequestQueue;
import jp.elbeza.cap.request.RequestScheduler;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

final class App {
  static final ObjectMapper JSON = new ObjectMapper();

  final ActivityController<MainActivity> controller;
  final MainActivity activity;
  final ReactBridge bridge;

  private App(ActivityController<MainActivity> controller) {
    this.controller = controller;
    this.activity = controller.get();
    this.bridge = activity.getBridge();
  }

  static App start(String capHost) throws Exception {
    // The SDK keeps process-wide singletons; each start gets new ones, as a new process would.
    for (Class<?> c : Arrays.asList(CapClient.class, CapClientConnector.class, CapDeviceUtil.class,
        ServerTimeClock.class, HttpUtil.class, RequestQueue.class, RequestScheduler.class)) {
      setStatic(c, "instance", null);
    }
    setStatic(CapClient.class, "lastActiveTime", 0L);
    CapConfig.alphaHost = capHost;
    CapConfig.host = capHost;
    return new App(Robolectric.buildActivity(MainActivity.class).setup());
  }

  static void setStatic(Class<?> c, String name, Object value) throws Exception {
    Field field = c.getDeclaredField(name);
    field.setAccessible(true);
    field.set(null, value);
  }

  /** Calls a module method; waits for its promise, or a while for a method without one. */
  ReactBridge.Call call(String module, String method, Object... args) throws Exception {
    ReactBridge.Call call = bridge.call(module, method, Arrays.asList(args));
    if (call == null) {
      pump(500);
    } else {
      pumpUntil(call::isSettled, 10000);
    }
    return call;
  }

  Object result(String module, String method, Object... args) throws Exception {
    return call(module, method, args).getValue();
  }

  static void pump(long millis) {
    pumpUntil(() -> false, millis);
  }

  /** Runs the main looper, its clock going with real time, until done or the time is up. */
  static boolean pumpUntil(BooleanSupplier done, long millis) {
    long end = System.currentTimeMillis() + millis;
    while (true) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
      if (done.getAsBoolean()) return true;
      if (System.currentTimeMillis() > end) return false;
      try {
        Thread.sleep(20);
      } catch (InterruptedException e) {
        return false;
      }
    }
  }
}
