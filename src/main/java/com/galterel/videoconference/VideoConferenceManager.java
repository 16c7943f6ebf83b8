/*
 * Registers an empty React Native native module under the name VideoConferenceManager; it exposes
 * no methods, only its name through getName.
 */
package com.galterel.videoconference;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

public class VideoConferenceManager extends ReactContextBaseJavaModule {
    static final String REACT_PACKAGE = "VideoConferenceManager";

    VideoConferenceManager(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return REACT_PACKAGE;
    }
}
