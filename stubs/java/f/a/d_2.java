/*
 * Stand-in for React Native, whose runtime (Android native libraries) cannot run here: a delegate that wraps another and hands each call on to it.
 */
package f.a;

import android.app.Activity;

import com.facebook.react.bridge.ReactBridge;

import d.e.q.k_2;

public class d_2 extends k_2 {
    private final k_2 delegate;

    public d_2(Activity activity, k_2 delegate) {
        super(activity, null);
        this.delegate = delegate;
    }

    @Override
    public void onCreate() {
        delegate.onCreate();
    }

    @Override
    public void onDestroy() {
        delegate.onDestroy();
    }

    @Override
    public ReactBridge getBridge() {
        return delegate.getBridge();
    }
}
