/*
 * Stand-in for React Native, whose runtime (Android native libraries) cannot run here: a JavaScript object handed to a module method.
 */
package com.facebook.react.bridge;

public interface ReadableMap {
    String getString(String name);

    double getDouble(String name);

    int getInt(String name);

    boolean getBoolean(String name);
}
