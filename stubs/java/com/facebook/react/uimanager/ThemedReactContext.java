/*
 * Stand-in for React Native, whose runtime (Android native libraries) cannot run here: the context that views are made with; it shares the app context's activity and modules.
 */
package com.facebook.react.uimanager;

import com.facebook.react.bridge.ReactApplicationContext;

public class ThemedReactContext extends ReactApplicationContext {
    public ThemedReactContext(ReactApplicationContext base) {
        super(base);
    }
}
