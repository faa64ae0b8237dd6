/*
 * Stand-in for React Native, whose runtime (Android native libraries) cannot run here: makes the maps that native code sends to JavaScript.
 */
package com.facebook.react.bridge;

public class Arguments {
    public static WritableMap createMap() {
        return new JavaOnlyMap(new java.util.LinkedHashMap<>());
    }
}
