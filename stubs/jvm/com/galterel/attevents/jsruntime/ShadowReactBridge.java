/*
 * Stand-in for React Native's native side on the JVM (Robolectric shadow): the JNI bridge needs
 * no initialisation.
 */
package com.galterel.attevents.jsruntime;

import com.facebook.react.bridge.ReactBridge;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = ReactBridge.class, isInAndroidSdk = false)
public class ShadowReactBridge {

    @Implementation
    public static void staticInit() {
    }
}
