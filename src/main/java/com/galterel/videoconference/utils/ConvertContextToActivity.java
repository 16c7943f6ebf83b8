package com.galterel.videoconference.utils;

import android.app.Activity;

import com.facebook.react.bridge.ReactContext;

/**
 * The Activity that hosts a React context's views.
 */
public class ConvertContextToActivity {
    public static Activity getActivity(ReactContext context) {
        return context.getCurrentActivity();
    }
}
