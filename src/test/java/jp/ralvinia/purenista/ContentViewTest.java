package jp.ralvinia.purenista;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.webkit.WebView;

import com.facebook.react.bridge.ReactBridge;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import jp.elbeza.cap.client.CapClient;
import jp.elbeza.cap.client.CapDeviceUtil;
import jp.elbeza.cap.webview.ContentView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/** The SDK's web content dialog, opened through RNCapSDK from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class ContentViewTest {
  private CapServerProcess server;
  private App app;
  /**
   * Server line count taken after App.start, so posts() ignores requests from earlier tests and
   * from the app's own start-up.
   */
  private int mark;

  @Before
  public void startApp() throws Exception {
    server = CapServerProcess.get();
    app = App.start(server.host());
    mark = server.lineCount();
  }

  /** Starts the SDK and opens the content view; returns the pending showContentView call. */
  private ReactBridge.Call open() throws Exception {
    CapSdkTest.startService(app);
    ReactBridge.Call call = app.bridge.call("RNCapSDK", "showContentView", Collections.emptyList());
    // The null check must come first: web() dereferences view(), which stays null until the SDK
    // creates the dialog.
    assertTrue(App.pumpUntil(() -> view() != null && web().getLastLoadedUrl() != null, 5000));
    return call;
  }

  private static ContentView view() {
    return CapClient.getInstance().getContentView();
  }

  private static ShadowWebView web() {
    return shadowOf(view().getWebView());
  }

  /** Hands a URL to the page's WebViewClient as the page would when it navigates. */
  private static boolean navigate(String url) {
    WebView webView = view().getWebView();
    return web().getWebViewClient().shouldOverrideUrlLoading(webView, url);
  }

  /** The reply the page's function gets, once the JavaScript calling it has been evaluated. */
  private static String reply(String function, long reqid) throws Exception {
    // For example, reply("onWebRpcCompleted", 7) waits for JavaScript starting
    // "javascript:if(typeof onWebRpcCompleted == 'function') { onWebRpcCompleted(7,".
    String start = "javascript:if(typeof " + function + " == 'function') { " + function + "(" + reqid + ",";
    // String.valueOf turns "nothing evaluated yet" (null) into "null", so startsWith never throws
    // while polling.
    assertTrue(App.pumpUntil(() -> String.valueOf(web().getLastEvaluatedJavascript()).startsWith(start), 5000));
    String js = web().getLastEvaluatedJavascript();
    // The argument runs from the end of the prefix to the last ')'; it is then trimmed, one pair
    // of surrounding single quotes is dropped, and it is URL-decoded.
    String quoted = js.substring(start.length(), js.lastIndexOf(')'));
    return URLDecoder.decode(quoted.trim().replaceAll("^'|'$", ""), "UTF-8");
  }

  private static String page(String path, long reqid, String parameter) {
    return "capclient://" + path + "?reqid=" + reqid + "&parameter=" + URLEncoder.encode(parameter, StandardCharsets.UTF_8);
  }

  private List<String> posts(String path) {
    // Matches by prefix on the stub's "METHOD path" log line, so "webpage" also counts any longer
    // path beginning with it.
    return server.linesFrom(mark).stream().filter(l -> l.startsWith("POST /cap/rpc/client/" + path)).toList();
  }

  @Test
  public void showContentViewLoadsTheWebUrlAndResolvesWhenClosed() throws Exception {
    // Before startService the SDK refuses and the promise resolves at once.
    assertEquals("SUCCESS", app.result("RNCapSDK", "showContentView"));
    assertNull(view());

    ReactBridge.Call call = open();

    assertTrue(view().isShowing());
    assertTrue(view().getWebView().getSettings().getJavaScriptEnabled());
    String url = web().getLastLoadedUrl();
    // The page URL must point at the stub server and carry appid 1234, integer width and height, a
    // density with two decimals and a timestamp.
    assertTrue(url, url.matches("https://" + server.host()
        + "/web/index\\.html\\?appid=1234&devwidth=\\d+&devheight=\\d+&density=\\d+\\.\\d\\d&t=\\d+"));
    // The promise stays pending while the dialog is open and settles only once it is closed.
    assertFalse(call.isSettled());

    view().cancel();
    assertTrue(App.pumpUntil(call::isSettled, 5000));
    assertEquals("SUCCESS", call.getValue());
    assertNull(view());
  }

  @Test
  public void pageCallsReachTheServerThePackageManagerAndOtherApps() throws Exception {
    open();
    PackageInfo installed = new PackageInfo();
    installed.packageName = "com.example.installed";
    // Only this package is installed, so the check below must report com.example.installed as
    // present and com.example.missing as absent.
    shadowOf(app.activity.getPackageManager()).installPackage(installed);

    // The ruri parameter names the server path of the RPC, and exactly one POST there is expected.
    assertTrue(navigate(page("webrpc/call", 7, "{\"rparam\":{\"item\":\"gold\"},\"order\":[\"item\"],\"option\":{}}")
        + "&ruri=/rpc/client/webpage"));
    Map<String, Object> rpc = App.JSON.readValue(reply("onWebRpcCompleted", 7), Map.class);
    assertEquals(true, ((Map<?, ?>) rpc.get("response")).get("success"));
    assertEquals(1, posts("webpage").size());

    assertTrue(navigate(page("util/appinstallcheck", 8, "{\"appinfos\":["
        + "{\"pkgname\":\"com.example.installed\",\"urlscheme\":\"installed://\"},"
        + "{\"pkgname\":\"com.example.missing\",\"urlscheme\":\"missing://\"}]}")));
    Map<?, ?> checked = (Map<?, ?>) App.JSON.readValue(reply("onAppInstallChecked", 8), Map.class).get("response");
    assertEquals(true, checked.get("success"));
    List<Map<?, ?>> apps = (List<Map<?, ?>>) checked.get("appcheckresults");
    assertEquals("com.example.installed", apps.get(0).get("pkgname"));
    assertEquals(true, apps.get(0).get("installed"));
    assertEquals("com.example.missing", apps.get(1).get("pkgname"));
    assertEquals(false, apps.get(1).get("installed"));

    // The fingerprint call is handled in-app: it returns true and stores the uuid, with no reply
    // to the page.
    assertTrue(navigate("capclient://func/fingerprint?uuid=fp-42"));
    assertEquals("fp-42", CapDeviceUtil.getInstance().getUuid());

    ComponentName opener = new ComponentName("com.example.installed", "com.example.installed.Open");
    IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    filter.addCategory(Intent.CATEGORY_BROWSABLE);
    filter.addDataScheme("example");
    // Without an activity that accepts VIEW with scheme "example", the intent: URL would have
    // nothing to resolve to.
    shadowOf(app.activity.getPackageManager()).addActivityIfNotPresent(opener);
    shadowOf(app.activity.getPackageManager()).addIntentFilterForActivity(opener, filter);
    assertTrue(navigate("intent://open/7#Intent;scheme=example;package=com.example.installed;end"));
    // A fixed pump gives the SDK time to start the activity before the started intent is read.
    App.pump(200);
    Intent started = shadowOf(app.activity).getNextStartedActivity();
    assertEquals(Uri.parse("example://open/7"), started.getData());
    assertEquals("com.example.installed", started.getPackage());
  }

  @Test
  public void backgroundAndForegroundReachThePage() throws Exception {
    open();

    app.bridge.call("RNCapSDK", "onApplicationDidEnterBackground", Collections.emptyList());
    // Each lifecycle call must reach the page as evaluated JavaScript calling the handler of the
    // same name.
    assertTrue(App.pumpUntil(() -> String.valueOf(web().getLastEvaluatedJavascript())
        .contains("{ onApplicationDidEnterBackground() }"), 5000));

    app.bridge.call("RNCapSDK", "onApplicationWillEnterForeground", Collections.emptyList());
    assertTrue(App.pumpUntil(() -> String.valueOf(web().getLastEvaluatedJavascript())
        .contains("{ onApplicationWillEnterForeground() }"), 5000));
  }

  @Test
  public void malformedPageCallsTakeTheHelpersOwnPaths() throws Exception {
    open();

    // Another host is none of the helper's calls: the page loads it and nothing is sent or run.
    assertFalse(navigate(page("other/call", 5, "{}")));
    // There is no event to wait for here, so a fixed pump followed by "nothing evaluated" stands
    // for "nothing ran".
    App.pump(300);
    assertNull(web().getLastEvaluatedJavascript());

    // A parameter that is not JSON: the install check answers failure, the RPC posts without it.
    assertTrue(navigate(page("util/appinstallcheck", 6, "not json")));
    Map<?, ?> failed = (Map<?, ?>) App.JSON.readValue(reply("onAppInstallChecked", 6), Map.class).get("response");
    assertEquals(false, failed.get("success"));
    // The failure reply still carries an empty appcheckresults list rather than omitting it.
    assertEquals(List.of(), failed.get("appcheckresults"));
    assertTrue(navigate(page("webrpc/call", 9, "not json") + "&ruri=/rpc/client/webpage"));
    assertTrue(reply("onWebRpcCompleted", 9).contains("\"success\":true"));
    // Bad JSON does not stop the RPC: it is still posted once and answered with success.
    assertEquals(1, posts("webpage").size());
  }
}
