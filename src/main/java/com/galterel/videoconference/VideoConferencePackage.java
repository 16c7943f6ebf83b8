/*
 * Registers video conferencing with React Native: one native module and one view manager. Each
 * call creates fresh instances, so a recreated React context does not reuse the objects built for
 * an earlier one.
 */
package com.galterel.videoconference;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Collections;
import java.util.List;

/**
 * Registers the VideoConference view and the VideoConferenceManager module.
 */
public class VideoConferencePackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // The module is bound to the context passed in; the returned singleton list cannot be
        // modified by the caller.
        return Collections.<NativeModule>singletonList(new VideoConferenceManager(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.<ViewManager>singletonList(new VideoConferenceViewManager());
    }
}
