/*
 * Stand-in for React Native, whose runtime (Android native libraries) cannot run here: the activity's delegate. On create it takes the host from the application, makes every
 * package's native modules and view managers through ReactBridge, and shows the root view; on destroy it tells the bridge.
 */
package d.e.q;

import android.app.Activity;

import com.facebook.react.bridge.ReactBridge;

public class k_2 {
    private final Activity activity;
    private ReactBridge bridge;

    public k_2(Activity activity, String mainComponentName) {
        this.activity = activity;
    }

    protected w createRootView() {
        return new w(activity);
    }

    public void onCreate() {
        bridge = new ReactBridge(activity, ((m) activity.getApplication()).a().getPackages());
        activity.setContentView(createRootView());
    }

    public void onDestroy() {
        bridge.onHostDestroy();
    }

    public ReactBridge getBridge() {
        return bridge;
    }
}
