/*
 * Stand-in for React Native, whose runtime (Android native libraries) cannot run here: makes the native views of one JavaScript component, found by its name.
 */
package com.facebook.react.uimanager;

import android.view.View;

import java.util.Map;

public abstract class ViewManager<T extends View> {
    public abstract String getName();

    protected abstract T createViewInstance(ThemedReactContext reactContext);

    public Map<String, Object> getExportedCustomDirectEventTypeConstants() {
        return null;
    }

    public T createView(ThemedReactContext reactContext) {
        return createViewInstance(reactContext);
    }
}
