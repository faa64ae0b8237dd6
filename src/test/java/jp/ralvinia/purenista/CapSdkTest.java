package jp.ralvinia.purenista;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import jp.elbeza.cap.CapConfig;
import jp.elbeza.cap.client.CapClient;
import jp.elbeza.cap.client.ServerTimeClock;
import jp.elbeza.cap.client.SharedDataStore;
import jp.elbeza.cap.request.Request;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The offer-wall SDK's jobs, called through RNCapSDK from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class CapSdkTest {
  private CapServerProcess server;
  private App app;
  private int mark;

  @Before
  public void startApp() throws Exception {
    server = CapServerProcess.get();
    app = App.start(server.host());
    mark = server.lineCount();
  }

  static Map<String, Object> config(boolean sandbox) {
    Map<String, Object> config = new HashMap<>();
    config.put("lang", "ja");
    config.put("appid", 1234);
    config.put("secret", "app-secret");
    config.put("sandbox", sandbox);
    config.put("logLevel", 3);
    return config;
  }

  private void startService() throws Exception {
    app.call("RNCapSDK", "startService", config(true));
    assertTrue(App.pumpUntil(() -> CapClient.getInstance().isInitialized() && SharedDataStore.loadLongValue() > 0, 10000));
  }

  /** The paths the server was asked for since the test began. */
  private List<String> posts(String path) {
    return server.linesFrom(mark).stream().filter(l -> l.startsWith("POST /cap/rpc/client/" + path))
        .collect(Collectors.toList());
  }

  @Test
  public void startServiceInitializesFromTheServer() throws Exception {
    assertEquals("FAILED", app.result("RNCapSDK", "isInstalled"));

    startService();

    assertEquals("SUCCESS", app.result("RNCapSDK", "isInstalled"));
    assertEquals(1234.0, app.result("RNCapSDK", "appid"));
    assertEquals("ja", app.result("RNCapSDK", "getLangCode"));
    assertEquals("SUCCESS", app.result("RNCapSDK", "isSandbox"));
    assertEquals("SUCCESS", app.result("RNCapSDK", "adSupportEnabled"));
    assertEquals("https://" + server.host() + "/web/index.html", app.result("RNCapSDK", "getWebUrl"));
    assertEquals(1, posts("servertime").size());
    assertTrue(posts("servertime").get(0).contains("\"lang\":\"ja\""));
    assertEquals(1, posts("install").size());

    // The app starts again on the same device: the install event is not sent twice.
    app = App.start(server.host());
    startService();
    assertEquals(2, posts("servertime").size());
    assertEquals(1, posts("install").size());
  }

  @Test
  public void sendActionQueuesWhileTheServerIsDownAndSendsWhenItIsBack() throws Exception {
    startService();
    app.call("RNCapSDK", "setUserID", "user-1");

    server.stop();
    try {
      app.bridge.call("RNCapSDK", "sendAction", java.util.Arrays.asList("tutorial", "T", 1, ""));
      assertTrue(App.pumpUntil(() -> SharedDataStore.loadItemList().size() == 1, 5000));
      Request saved = SharedDataStore.loadItemList().get(0);
      assertTrue(saved.getUrl().endsWith("/cap/rpc/client/action"));
    } finally {
      server.start();
    }
    mark = 0;
    assertTrue(App.pumpUntil(() -> posts("action").size() == 1, 15000));
    assertTrue(App.pumpUntil(() -> SharedDataStore.loadItemList().isEmpty(), 5000));
  }
}
