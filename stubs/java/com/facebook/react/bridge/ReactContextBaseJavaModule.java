/*
 * Stand-in for React Native, whose runtime (Android native libraries) cannot run here: the base of the app's native modules, made from the application's React context.
 */
package com.facebook.react.bridge;

public abstract class ReactContextBaseJavaModule implements NativeModule {
    public ReactContextBaseJavaModule(ReactApplicationContext reactContext) {
    }
}
