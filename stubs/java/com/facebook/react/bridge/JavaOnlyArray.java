/*
 * Stand-in for React Native, whose runtime (Android native libraries) cannot run here: a JavaScript array held as a Java list of parsed JSON values.
 */
package com.facebook.react.bridge;

import java.util.List;
import java.util.Map;

public class JavaOnlyArray implements ReadableArray {
    private final List<Object> values;

    public JavaOnlyArray(List<Object> values) {
        this.values = values;
    }

    @Override
    public int size() {
        return values.size();
    }

    @Override
    @SuppressWarnings("unchecked")
    public ReadableMap getMap(int index) {
        return new JavaOnlyMap((Map<String, Object>) values.get(index));
    }
}
