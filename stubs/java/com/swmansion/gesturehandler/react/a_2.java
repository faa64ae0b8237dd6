/*
 * Stand-in for the gesture-handler library's root view, which needs React Native's runtime: a plain
 * root view here.
 */
package com.swmansion.gesturehandler.react;

import android.content.Context;

import d.e.q.w;

public class a_2 extends w {
    public a_2(Context context) {
        super(context);
    }
}
