/*
 * Stand-in for React Native, whose runtime (Android native libraries) cannot run here: the app's React context, which knows the current activity (none once it is destroyed) and
 * hands out the JavaScript modules that native code calls (here the event emitter that ReactBridge records).
 */
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.ContextWrapper;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

public class ReactApplicationContext extends ContextWrapper {
    private final AtomicReference<Activity> currentActivity;
    private final Map<Class<?>, Object> jsModules;

    public ReactApplicationContext(Activity activity) {
        this(new AtomicReference<>(activity), new HashMap<>());
    }

    protected ReactApplicationContext(ReactApplicationContext base) {
        this(base.currentActivity, base.jsModules);
    }

    private ReactApplicationContext(AtomicReference<Activity> activity, Map<Class<?>, Object> jsModules) {
        super(activity.get().getApplicationContext());
        this.currentActivity = activity;
        this.jsModules = jsModules;
    }

    public Activity getCurrentActivity() {
        return currentActivity.get();
    }

    void onHostDestroy() {
        currentActivity.set(null);
    }

    public <T> T getJSModule(Class<T> type) {
        return type.cast(jsModules.get(type));
    }

    <T> void setJSModule(Class<T> type, T module) {
        jsModules.put(type, module);
    }
}
