/*
 * Stand-in for React Native's native side on the JVM (Robolectric shadow): there are no native
 * libraries to load, so SoLoader runs in its test mode and every load succeeds.
 */
package com.galterel.attevents.jsruntime;

import android.content.Context;

import com.facebook.soloader.SoLoader;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = SoLoader.class, isInAndroidSdk = false)
public class ShadowSoLoader {

    @Implementation
    public static void init(Context context, boolean nativeExopackage) {
        SoLoader.setInTestMode();
    }

    @Implementation
    public static boolean loadLibrary(String shortName) {
        return true;
    }
}
