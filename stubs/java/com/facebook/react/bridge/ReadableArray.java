/*
 * Stand-in for React Native, whose runtime (Android native libraries) cannot run here: a JavaScript array handed to a module method.
 */
package com.facebook.react.bridge;

public interface ReadableArray {
    int size();

    ReadableMap getMap(int index);
}
