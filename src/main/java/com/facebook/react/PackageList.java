/*
 * Supplies the React Native packages that the host registers. Each getPackages call returns a new
 * mutable list, with the core package first and the video conference package second.
 */
package com.facebook.react;

import com.facebook.react.shell.MainReactPackage;
import com.galterel.videoconference.VideoConferencePackage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The autolinked packages, as React Native's autolinking generates this list.
 */
public class PackageList {
    private final ReactNativeHost reactNativeHost;

    public PackageList(ReactNativeHost reactNativeHost) {
        this.reactNativeHost = reactNativeHost;
    }

    public ArrayList<ReactPackage> getPackages() {
        return new ArrayList<>(Arrays.<ReactPackage>asList(
                new MainReactPackage(),
                new VideoConferencePackage()
        ));
    }
}
