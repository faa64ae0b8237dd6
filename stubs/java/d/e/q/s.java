/*
 * Stand-in for React Native, whose runtime (Android native libraries) cannot run here: a package of native modules and view managers.
 */
package d.e.q;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.List;

public interface s {
    List<ViewManager> a(ReactApplicationContext reactContext);

    List<NativeModule> d(ReactApplicationContext reactContext);
}
