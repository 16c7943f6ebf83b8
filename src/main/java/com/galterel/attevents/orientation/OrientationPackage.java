/*
 * Exposes the screen-orientation native module to React Native. It adds no view managers, so this
 * package contributes no native UI components.
 */
package com.galterel.attevents.orientation;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.github.yamill.orientation.OrientationModule;

import java.util.Collections;
import java.util.List;

/**
 * Registers react-native-orientation's "Orientation" module.
 */
public class OrientationPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // A new module is built for each React context passed in, so a recreated context never
        // shares the old module; the singleton list cannot be changed by the caller.
        return Collections.<NativeModule>singletonList(new OrientationModule(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        // Returning an empty list rather than null means React Native can iterate the result
        // without a special case.
        return Collections.emptyList();
    }
}
