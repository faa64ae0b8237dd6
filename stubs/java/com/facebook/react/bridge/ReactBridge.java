/*
 * Stand-in for React Native's bridge, whose runtime cannot run here. It plays the JavaScript side:
 * it makes every package's native modules and view managers with one ReactApplicationContext,
 * calls a module's @ReactMethod by module and method name with a Promise that keeps how it was
 * settled, creates views with a view manager found by name, sets their props through the
 * @ReactProp setters, and records every event sent through RCTEventEmitter.receiveEvent.
 */
package com.facebook.react.bridge;

import android.app.Activity;
import android.view.View;

import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManager;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.facebook.react.uimanager.events.RCTEventEmitter;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import d.e.q.s;

public class ReactBridge {

    /** A promise as JavaScript sees it: pending, resolved with a value, or rejected. */
    public static class Call implements Promise {
        private boolean settled;
        private Object value;
        private String code;
        private String message;

        @Override
        public synchronized void resolve(Object value) {
            settled = true;
            this.value = value;
        }

        @Override
        public synchronized void reject(String code, String message) {
            settled = true;
            this.code = code;
            this.message = message;
        }

        public synchronized boolean isSettled() {
            return settled;
        }

        public synchronized Object getValue() {
            return value;
        }

        public synchronized boolean isRejected() {
            return code != null;
        }

        public synchronized String getMessage() {
            return message;
        }

        @Override
        public synchronized String toString() {
            if (!settled) return "pending";
            return code != null ? "rejected " + code + ": " + message : "resolved " + value;
        }
    }

    /** An event sent to the JavaScript view with this tag. */
    public static class Event {
        public final int tag;
        public final String name;
        public final Map<String, Object> payload;

        Event(int tag, String name, Map<String, Object> payload) {
            this.tag = tag;
            this.name = name;
            this.payload = payload;
        }

        @Override
        public String toString() {
            return "event " + name + " to " + tag + " " + payload;
        }
    }

    private final ReactApplicationContext context;
    private final ThemedReactContext themedContext;
    private final Map<String, NativeModule> modules = new LinkedHashMap<>();
    private final Map<String, ViewManager> viewManagers = new LinkedHashMap<>();
    private final Map<Integer, View> views = new HashMap<>();
    private final Map<Integer, ViewManager> viewOwners = new HashMap<>();
    private final List<Event> events = new ArrayList<>();
    private int nextTag = 1;

    public ReactBridge(Activity activity, List<s> packages) {
        context = new ReactApplicationContext(activity);
        context.setJSModule(RCTEventEmitter.class, (tag, name, event) -> {
            synchronized (events) {
                events.add(new Event(tag, name, ((JavaOnlyMap) event).toHashMap()));
            }
        });
        themedContext = new ThemedReactContext(context);
        for (s reactPackage : packages) {
            for (NativeModule module : reactPackage.d(context)) {
                modules.put(module.getName(), module);
            }
            for (ViewManager manager : reactPackage.a(context)) {
                viewManagers.put(manager.getName(), manager);
            }
        }
    }

    /** The activity is gone: the context has no current activity from now on. */
    public void onHostDestroy() {
        context.onHostDestroy();
    }

    public List<String> getModuleNames() {
        return new ArrayList<>(modules.keySet());
    }

    public List<String> getViewManagerNames() {
        return new ArrayList<>(viewManagers.keySet());
    }

    /**
     * Calls module.method with the JSON-parsed arguments. The Promise that the method takes is
     * made here and returned; a method without one gives null.
     */
    public Call call(String module, String method, List<Object> args) throws Exception {
        NativeModule target = modules.get(module);
        if (target == null) throw new IllegalArgumentException("no module " + module);
        for (Method m : target.getClass().getMethods()) {
            if (!m.isAnnotationPresent(ReactMethod.class) || !m.getName().equals(method)) continue;
            Class<?>[] types = m.getParameterTypes();
            Object[] values = new Object[types.length];
            Call call = null;
            Iterator<Object> given = args.iterator();
            for (int i = 0; i < types.length; i++) {
                if (types[i] == Promise.class) {
                    values[i] = call = new Call();
                } else {
                    values[i] = convert(types[i], given.next());
                }
            }
            m.invoke(target, values);
            return call;
        }
        throw new IllegalArgumentException("no method " + module + "." + method);
    }

    /** Creates a view with the named view manager and returns its tag, which is also its id. */
    public int createView(String managerName) {
        ViewManager manager = viewManagers.get(managerName);
        if (manager == null) throw new IllegalArgumentException("no view manager " + managerName);
        View view = manager.createView(themedContext);
        int tag = nextTag++;
        view.setId(tag);
        views.put(tag, view);
        viewOwners.put(tag, manager);
        return tag;
    }

    public View getView(int tag) {
        return views.get(tag);
    }

    public void setProps(int tag, Map<String, Object> props) throws Exception {
        ViewManager manager = viewOwners.get(tag);
        for (Map.Entry<String, Object> prop : props.entrySet()) {
            boolean found = false;
            for (Method m : manager.getClass().getMethods()) {
                ReactProp annotation = m.getAnnotation(ReactProp.class);
                if (annotation != null && annotation.name().equals(prop.getKey())) {
                    m.invoke(manager, views.get(tag), convert(m.getParameterTypes()[1], prop.getValue()));
                    found = true;
                }
            }
            if (!found) throw new IllegalArgumentException("no prop " + prop.getKey());
        }
    }

    public List<Event> getEvents() {
        synchronized (events) {
            return new ArrayList<>(events);
        }
    }

    @SuppressWarnings("unchecked")
    private static Object convert(Class<?> type, Object value) {
        if (type == int.class || type == Integer.class) return ((Number) value).intValue();
        if (type == double.class || type == Double.class) return ((Number) value).doubleValue();
        if (type == ReadableMap.class) return new JavaOnlyMap((Map<String, Object>) value);
        if (type == ReadableArray.class) return new JavaOnlyArray((List<Object>) value);
        return value;
    }
}
