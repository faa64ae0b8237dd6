/*
 * Stand-in for React Native, whose runtime (Android native libraries) cannot run here: an object that native code fills and sends to JavaScript.
 */
package com.facebook.react.bridge;

public interface WritableMap {
    void putInt(String key, int value);
}
