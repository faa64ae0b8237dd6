/*
 * The app's start: under Robolectric it starts MainApplication and MainActivity from the manifest,
 * prints the native modules and view managers that the app registered, then plays each line of
 * the calls file (-Dcalls=FILE, default start.calls) as the JavaScript side and prints the result
 * and the events sent. The offer-wall SDK talks to -Dcap.host (default localhost:8443). Lines:
 *   MODULE METHOD [JSON array of arguments]   a module call (its promise is added)
 *   view MANAGER [JSON object of props]       creates a view and prints its tag
 *   view TAG JSON-object-of-props             sets props on that view
 *   # ...                                     a comment
 * Run: mvn -q test -Dtest=AppStart -Dcalls=start.calls
 */
package jp.ralvinia.purenista;

import com.facebook.react.bridge.ReactBridge;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStart {

  @Test
  @SuppressWarnings("unchecked")
  public void start() throws Exception {
    String calls = System.getProperty("calls", "");
    String host = System.getProperty("cap.host", "");
    App app = App.start(host.isEmpty() ? "localhost:8443" : host);
    System.out.println("modules: " + app.bridge.getModuleNames());
    System.out.println("view managers: " + app.bridge.getViewManagerNames());
    int seen = 0;
    for (String line : Files.readAllLines(Paths.get(calls.isEmpty() ? "start.calls" : calls))) {
      line = line.trim();
      if (line.isEmpty() || line.startsWith("#")) continue;
      System.out.println("> " + line);
      String[] parts = line.split("\\s+", 3);
      if (parts[0].equals("view")) {
        boolean isTag = parts[1].matches("\\d+");
        int tag = isTag ? Integer.parseInt(parts[1]) : app.bridge.createView(parts[1]);
        if (!isTag) System.out.println("  view tag " + tag);
        if (parts.length > 2) app.bridge.setProps(tag, App.JSON.readValue(parts[2], Map.class));
        App.pump(500);
      } else {
        List<Object> args = parts.length > 2 ? App.JSON.readValue(parts[2], List.class) : Collections.emptyList();
        ReactBridge.Call call = app.call(parts[0], parts[1], args.toArray());
        if (call == null) App.pump(2500); // a call without a promise: let its work finish
        System.out.println(call == null ? "  done" : "  " + call);
      }
      List<ReactBridge.Event> events = app.bridge.getEvents();
      for (ReactBridge.Event event : events.subList(seen, events.size())) {
        System.out.println("  " + event);
      }
      seen = events.size();
    }
  }
}
