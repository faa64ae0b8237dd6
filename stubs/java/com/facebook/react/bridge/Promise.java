/*
 * Stand-in for React Native, whose runtime (Android native libraries) cannot run here: the JavaScript promise that a module method settles.
 */
package com.facebook.react.bridge;

public interface Promise {
    void resolve(Object value);

    void reject(String code, String message);
}
