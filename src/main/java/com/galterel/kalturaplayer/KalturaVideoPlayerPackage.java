/*
 * Registers the video player with React Native: one native module for downloads and one view
 * manager for the player view. Each call builds new instances for the context it is given.
 */
package com.galterel.kalturaplayer;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Collections;
import java.util.List;

/**
 * Registers the KalturaVideoPlayer view and the DownloadToGoManager module.
 */
public class KalturaVideoPlayerPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // The singleton list is immutable, so a second module would need a different list type
        // here.
        return Collections.<NativeModule>singletonList(new DownloadToGoManager(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        // The manager takes no context; React Native supplies one later when it creates the view
        // instances.
        return Collections.<ViewManager>singletonList(new KalturaVideoPlayerManager());
    }
}
