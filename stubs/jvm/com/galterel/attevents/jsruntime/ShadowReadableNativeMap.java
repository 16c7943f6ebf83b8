/*
 * Stand-in for React Native's native side on the JVM (Robolectric shadow): a readable map's keys,
 * values and types come from the Java map its shadow holds.
 */
package com.galterel.attevents.jsruntime;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableNativeMap;
import com.facebook.react.bridge.ReadableType;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = ReadableNativeMap.class, isInAndroidSdk = false)
public class ShadowReadableNativeMap extends ShadowNativeMap {

    @Implementation
    protected String[] importKeys() {
        return values.keySet().toArray(new String[0]);
    }

    @Implementation
    protected Object[] importValues() {
        return values.values().toArray();
    }

    @Implementation
    protected Object[] importTypes() {
        Object[] types = new Object[values.size()];
        int i = 0;
        for (Object value : values.values()) {
            // A value of any other class gets a null type here, whereas a native map reports one
            // of the ReadableType constants for each value.
            types[i++] = value == null ? ReadableType.Null
                    : value instanceof Boolean ? ReadableType.Boolean
                    : value instanceof Number ? ReadableType.Number
                    : value instanceof String ? ReadableType.String
                    : value instanceof ReadableMap ? ReadableType.Map
                    : value instanceof ReadableArray ? ReadableType.Array
                    : null;
        }
        return types;
    }
}
