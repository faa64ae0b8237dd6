/*
 * Runs RNCapSDK's bridge methods against a local test server and reads back its request log. Each
 * test starts the app on the server's host and notes the log's line count in mark, so posts() sees
 * only requests made since then. startService starts the SDK in sandbox mode and waits until it is
 * initialized and has an install time. Calling App.start again inside a test resets the SDK's
 * singletons while its stored data stays, as a new process on the same device would; the restart
 * cases use this to check what persists.
 */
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
import jp.elbeza.cap.client.CapDeviceUtil;
import jp.elbeza.cap.client.ServerTimeClock;
import jp.elbeza.cap.client.SharedDataStore;
import jp.elbeza.cap.request.Request;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The offer-wall SDK's calls, made through RNCapSDK from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class CapSdkTest {
  private CapServerProcess server;
  private App app;
  /**
   * Log line index at the test's start; posts() reads from here.
   */
  private int mark;

  @Before
  public void startApp() throws Exception {
    server = CapServerProcess.get();
    app = App.start(server.host());
    mark = server.lineCount();
  }

  /**
   * appid goes in as an int, yet appid() returns it as 1234.0.
   */
  static Map<String, Object> config(boolean sandbox) {
    Map<String, Object> config = new HashMap<>();
    config.put("lang", "ja");
    config.put("appid", 1234);
    config.put("secret", "app-secret");
    config.put("sandbox", sandbox);
    config.put("logLevel", 3);
    return config;
  }

  /** Starts the SDK in sandbox mode and waits until it is initialized and installed. */
  static void startService(App app) throws Exception {
    app.call("RNCapSDK", "startService", config(true));
    // Waits up to 10 s for both conditions.
    assertTrue(App.pumpUntil(() -> CapClient.getInstance().isInitialized() && SharedDataStore.loadInstalledTime() > 0, 10000));
  }

  /** The paths the server was asked for since the test began. */
  private List<String> posts(String path) {
    // Matches request lines by prefix, so the argument selects one RPC path.
    return server.linesFrom(mark).stream().filter(l -> l.startsWith("POST /cap/rpc/client/" + path))
        .collect(Collectors.toList());
  }

  @Test
  public void startServiceInitializesFromTheServer() throws Exception {
    assertEquals("FAILED", app.result("RNCapSDK", "isInstalled"));

    startService(app);

    assertEquals("SUCCESS", app.result("RNCapSDK", "isInstalled"));
    assertEquals(1234.0, app.result("RNCapSDK", "appid"));
    assertEquals("ja", app.result("RNCapSDK", "getLangCode"));
    assertEquals("SUCCESS", app.result("RNCapSDK", "isSandbox"));
    assertEquals("SUCCESS", app.result("RNCapSDK", "adSupportEnabled"));
    // The web URL is built from the host the SDK was pointed at.
    assertEquals("https://" + server.host() + "/web/index.html", app.result("RNCapSDK", "getWebUrl"));
    assertEquals(1, posts("servertime").size());
    assertTrue(posts("servertime").get(0).contains("\"lang\":\"ja\""));
    assertEquals(1, posts("install").size());

    // The app starts again on the same device: the install event is not sent twice.
    app = App.start(server.host());
    startService(app);
    assertEquals(2, posts("servertime").size());
    assertEquals(1, posts("install").size());
  }

  @Test
  public void startServiceWithoutACurrentActivityDoesNothing() throws Exception {
    // With the activity destroyed, startService sends no request within a second.
    app.controller.destroy();
    app.call("RNCapSDK", "startService", config(true));
    App.pump(1000);
    assertFalse(CapClient.getInstance().isInitialized());
    assertEquals(0, posts("servertime").size());
  }

  @Test
  public void aReplyWithAContentEncodingHeaderIsReadAsUtf8() throws Exception {
    // A second server started with its own property; stopping it in finally keeps it from
    // outliving the test.
    CapServerProcess encoding = CapServerProcess.startWith("-Dcap.contentencoding=identity");
    try {
      app = App.start(encoding.host());
      startService(app);
      assertEquals("https://" + encoding.host() + "/web/index.html", app.result("RNCapSDK", "getWebUrl"));
    } finally {
      encoding.stop();
    }
  }

  @Test
  public void theUserIdIsKeptAndAChangeOfUserClearsThePreviousUsersQuests() throws Exception {
    startService(app);
    app.call("RNCapSDK", "setUserID", "user-1");
    // Setting a user id sends one uuid request.
    assertTrue(App.pumpUntil(() -> posts("uuid").size() == 1, 5000));
    app.call("RNCapSDK", "sendAction", "daily-login", "D", 2, "");
    // The quest is saved to stored data at once, so it is still there after the restart.
    assertTrue(SharedDataStore.loadQuestActionData().containsKey("daily-login"));

    app = App.start(server.host());
    startService(app);
    assertEquals("user-1", app.result("RNCapSDK", "getUserID"));
    assertTrue(CapClient.getInstance().getQuests().containsKey("daily-login"));

    // Changing user clears both the in-memory and the stored quests; together with the restart
    // this brings the uuid requests from 1 to 3.
    app.call("RNCapSDK", "setUserID", "user-2");
    assertEquals("user-2", app.result("RNCapSDK", "getUserID"));
    assertTrue(CapClient.getInstance().getQuests().isEmpty());
    assertTrue(SharedDataStore.loadQuestActionData().isEmpty());
    assertTrue(App.pumpUntil(() -> posts("uuid").size() == 3, 5000));
  }

  @Test
  public void sendActionFollowsTheDailyAndTaskRules() throws Exception {
    startService(app);
    app.call("RNCapSDK", "sendAction", "daily-login", "D", 3, "");
    App.pump(1000);
    assertEquals("no user id yet: nothing is sent", 0, posts("action").size());

    app.call("RNCapSDK", "setUserID", "user-1");
    app.call("RNCapSDK", "sendAction", "daily-login", "D", 3, "");
    app.call("RNCapSDK", "sendAction", "daily-login", "D", 3, "");
    App.pump(1000);
    // With "D" and 3, the first two calls send nothing and the third sends the action.
    assertEquals(0, posts("action").size());
    app.call("RNCapSDK", "sendAction", "daily-login", "D", 3, "");
    assertTrue(App.pumpUntil(() -> posts("action").size() == 1, 5000));
    // A fourth call in the same interval adds no request, as the count of 2 below shows.
    app.call("RNCapSDK", "sendAction", "daily-login", "D", 3, "");

    // A "T" action with 1 is sent on its first call and not again.
    app.call("RNCapSDK", "sendAction", "tutorial", "T", 1, "");
    assertTrue(App.pumpUntil(() -> posts("action").size() == 2, 5000));
    app.call("RNCapSDK", "sendAction", "tutorial", "T", 1, "");
    App.pump(1000);
    assertEquals(2, posts("action").size());
  }

  @Test
  public void sendActionQueuesWhileTheServerIsDownAndSendsWhenItIsBack() throws Exception {
    startService(app);
    app.call("RNCapSDK", "setUserID", "user-1");

    server.stop();
    try {
      // bridge.call does not pump the looper; pumpUntil then waits until the failed action sits in
      // the stored waiting queue.
      app.bridge.call("RNCapSDK", "sendAction", java.util.Arrays.asList("tutorial", "T", 1, ""));
      assertTrue(App.pumpUntil(() -> SharedDataStore.loadWaitingQueue().size() == 1, 5000));
      Request saved = SharedDataStore.loadWaitingQueue().get(0);
      assertTrue(saved.getUrl().endsWith("/cap/rpc/client/action"));
    } finally {
      // Restarted in finally so later steps can reach the server.
      server.start();
    }
    // mark goes back to 0 so posts() reads the log from its first line.
    mark = 0;
    // The queued action goes out once the server is back, within 15 s, and the queue then empties.
    assertTrue(App.pumpUntil(() -> posts("action").size() == 1, 15000));
    assertTrue(App.pumpUntil(() -> SharedDataStore.loadWaitingQueue().isEmpty(), 5000));
  }

  @Test
  public void installedCheckAndTheForegroundRefreshAtMostEveryThirtySeconds() throws Exception {
    startService(app);
    app.call("RNCapSDK", "setUserID", "user-1");
    assertTrue(App.pumpUntil(() -> posts("uuid").size() == 1, 5000));

    app.call("RNCapSDK", "checkAndSendInstalled");
    // checkAndSendInstalled sends a further uuid request.
    assertTrue(App.pumpUntil(() -> posts("uuid").size() == 2, 5000));

    app.call("RNCapSDK", "onApplicationDidEnterBackground");
    app.call("RNCapSDK", "onApplicationWillEnterForeground");
    // A foreground straight after the background sends no new servertime request.
    App.pump(1000);
    assertEquals(1, posts("servertime").size());

    // Moving the server clock 31 s past the current time lets the next foreground refresh, sending
    // servertime and uuid again.
    ServerTimeClock.getInstance().setServerTime(System.currentTimeMillis() + 31000);
    app.call("RNCapSDK", "onApplicationWillEnterForeground");
    assertTrue(App.pumpUntil(() -> posts("servertime").size() == 2 && posts("uuid").size() == 3, 5000));
  }

  @Test
  public void theForegroundRetriesAFailedInitialization() throws Exception {
    // Started on localhost:1, initialization fails and isInstalled stays FAILED.
    app = App.start("localhost:1");
    app.call("RNCapSDK", "startService", config(true));
    App.pump(2000);
    assertEquals("FAILED", app.result("RNCapSDK", "isInstalled"));

    // With sandbox set, repointing alphaHost alone lets the retry from the foreground reach the
    // server.
    CapConfig.alphaHost = server.host();
    app.call("RNCapSDK", "onApplicationWillEnterForeground");
    assertTrue(App.pumpUntil(() -> CapClient.getInstance().isInitialized(), 10000));
    assertEquals("SUCCESS", app.result("RNCapSDK", "isInstalled"));
  }

  @Test
  public void isInitializedNeedsTheSdkStartedAndADeviceId() throws Exception {
    assertEquals("FAILED", app.result("RNCapSDK", "isInitialized"));
    startService(app);
    assertEquals("SUCCESS", app.result("RNCapSDK", "isInitialized"));

    // An empty advertising id alone turns isInitialized back to FAILED.
    CapDeviceUtil.getInstance().setAdvertisingId("");
    assertEquals("FAILED", app.result("RNCapSDK", "isInitialized"));
  }
}
