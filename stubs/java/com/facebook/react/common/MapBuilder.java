/*
 * Stand-in for React Native, whose runtime (Android native libraries) cannot run here: builds the small constant maps that view managers export.
 */
package com.facebook.react.common;

import java.util.HashMap;
import java.util.Map;

public class MapBuilder {
    public static <K, V> Map<K, V> of(K key, V value) {
        Map<K, V> map = new HashMap<>();
        map.put(key, value);
        return map;
    }
}
