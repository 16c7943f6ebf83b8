/*
 * Stand-in for React Native's native side on the JVM (Robolectric shadows): the data of a
 * JNI-backed map is held in a Java map, which the readable map's getters read back.
 */
package com.galterel.attevents.jsruntime;

import com.facebook.react.bridge.NativeMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.LinkedHashMap;
import java.util.Map;

@Implements(value = NativeMap.class, isInAndroidSdk = false)
public class ShadowNativeMap {
    final Map<String, Object> values = new LinkedHashMap<>();

    @Implementation
    public String toString() {
        return values.toString();
    }
}
