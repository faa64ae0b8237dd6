/*
 * Stand-in for SoLoader, React Native's native-library loader: there is no native library to load
 * here, so starting it does nothing.
 */
package com.facebook.soloader;

import android.content.Context;

public class SoLoader {
    public static void f(Context context, boolean nativeExopackage) {
    }
}
