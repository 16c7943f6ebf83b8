/*
 * Stand-in for React Native's native side on the JVM (Robolectric shadow): what is put into a
 * writable map is stored in the Java map its shadow holds (numbers as doubles, as JS has them),
 * and the map's read caches are dropped on each write.
 */
package com.galterel.attevents.jsruntime;

import com.facebook.react.bridge.ReadableNativeMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

@Implements(value = WritableNativeMap.class, isInAndroidSdk = false)
public class ShadowWritableNativeMap extends ShadowReadableNativeMap {
    @RealObject
    private WritableNativeMap realMap;

    private void put(String key, Object value) {
        values.put(key, value);
        for (String cache : new String[]{"mKeys", "mLocalMap", "mLocalTypeMap"}) {
            ReflectionHelpers.setField(ReadableNativeMap.class, realMap, cache, null);
        }
    }

    @Implementation
    public void putBoolean(String key, boolean value) {
        put(key, value);
    }

    @Implementation
    public void putDouble(String key, double value) {
        put(key, value);
    }

    @Implementation
    public void putInt(String key, int value) {
        put(key, (double) value);
    }

    @Implementation
    public void putNull(String key) {
        put(key, null);
    }

    @Implementation
    public void putString(String key, String value) {
        put(key, value);
    }

    @Implementation
    protected void putNativeMap(String key, WritableNativeMap value) {
        put(key, value);
    }

    @Implementation
    protected void putNativeArray(String key, WritableNativeArray value) {
        put(key, value);
    }

    @Implementation
    protected void mergeNativeMap(ReadableNativeMap source) {
        ShadowNativeMap sourceShadow = Shadow.extract(source);
        for (java.util.Map.Entry<String, Object> entry : sourceShadow.values.entrySet()) {
            put(entry.getKey(), entry.getValue());
        }
    }
}
