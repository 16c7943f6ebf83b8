/*
 * Reports errors to React Native as EVENT_ON_ERROR events targeted at the wrapped view, while
 * console logging does nothing. The three logErrorToReactNative overloads build the same map of
 * error code under target and description. They add details, and then cause, when those are given,
 * so callers pick the overload that matches how much context they have.
 */
package com.galterel.videoconference.utils;

import android.view.ViewGroup;

import com.galterel.videoconference.Events.EventsEnum;
import com.galterel.videoconference.JsPromise.JsPromise;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.events.RCTEventEmitter;

public class Logger {
    private final ViewGroup view;
    private final RCTEventEmitter eventEmitter;

    public Logger(RCTEventEmitter emitter, ViewGroup v) {
        eventEmitter = emitter;
        view = v;
    }

    // Console logging is disabled.
    public void logToConsole(final String tag, final String msg) {
    }

    /**
     * The numeric code goes under TARGET; for example, NO_CAMERA sends target 9 with description
     * "No camera".
     */
    public void logErrorToReactNative(JsPromise.ERROR error){
        WritableMap data = Arguments.createMap();
        data.putInt(Constants.TARGET, error.code);
        data.putString(Constants.DESCRIPTION, error.description);

        eventEmitter.receiveEvent(view.getId(),
                EventsEnum.EVENT_ON_ERROR.toString(), data);
    }

    public void logErrorToReactNative(JsPromise.ERROR error, String dets){
        WritableMap data = Arguments.createMap();
        data.putInt(Constants.TARGET, error.code);
        data.putString(Constants.DESCRIPTION, error.description);
        data.putString(Constants.DETAILS, dets);

        eventEmitter.receiveEvent(view.getId(),
                EventsEnum.EVENT_ON_ERROR.toString(), data);
    }

    /**
     * Builds the same map as the two-argument overload, with cause added on top.
     */
    public void logErrorToReactNative(JsPromise.ERROR error, String dets, String cause){
        WritableMap data = Arguments.createMap();
        data.putInt(Constants.TARGET, error.code);
        data.putString(Constants.DESCRIPTION, error.description);
        data.putString(Constants.DETAILS, dets);
        data.putString(Constants.CAUSE, cause);

        eventEmitter.receiveEvent(view.getId(),
                EventsEnum.EVENT_ON_ERROR.toString(), data);
    }
}
