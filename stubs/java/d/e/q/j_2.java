/*
 * Stand-in for React Native, whose runtime (Android native libraries) cannot run here: the activity base, which asks N() for its delegate and O() for the main component's name, and hands on create and destroy to it.
 */
package d.e.q;

import android.app.Activity;
import android.os.Bundle;

import com.facebook.react.bridge.ReactBridge;

public abstract class j_2 extends Activity {
    private k_2 delegate;

    protected k_2 N() {
        return new k_2(this, O());
    }

    protected String O() {
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        delegate = N();
        delegate.onCreate();
    }

    @Override
    protected void onDestroy() {
        delegate.onDestroy();
        super.onDestroy();
    }

    public ReactBridge getBridge() {
        return delegate.getBridge();
    }
}
