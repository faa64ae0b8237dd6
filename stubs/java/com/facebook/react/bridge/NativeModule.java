/*
 * Stand-in for React Native, whose runtime (Android native libraries) cannot run here: a native module that the JavaScript side finds by its name.
 */
package com.facebook.react.bridge;

public interface NativeModule {
    String getName();
}
