/*
 * Stand-in for React Native, whose runtime (Android native libraries) cannot run here: a JavaScript object held as a Java map (parsed JSON on the way in, an event on the way out).
 */
package com.facebook.react.bridge;

import java.util.Map;

public class JavaOnlyMap implements ReadableMap, WritableMap {
    private final Map<String, Object> values;

    public JavaOnlyMap(Map<String, Object> values) {
        this.values = values;
    }

    @Override
    public String getString(String name) {
        return (String) values.get(name);
    }

    @Override
    public double getDouble(String name) {
        return ((Number) values.get(name)).doubleValue();
    }

    @Override
    public int getInt(String name) {
        return ((Number) values.get(name)).intValue();
    }

    @Override
    public boolean getBoolean(String name) {
        return (Boolean) values.get(name);
    }

    @Override
    public void putInt(String key, int value) {
        values.put(key, value);
    }

    public Map<String, Object> toHashMap() {
        return values;
    }
}
