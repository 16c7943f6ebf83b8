/*
 * Stand-in for Kaltura Playkit's PKDrmParams: a DRM licence for a source, usable when the device's
 * DRM supports its scheme.
 */
package com.kaltura.playkit;

import android.media.MediaDrm;

import java.util.UUID;

public class PKDrmParams {
    private static final UUID WIDEVINE_UUID = new UUID(0xEDEF8BA979D64ACEL, 0xA3C827DCD51D21EDL);

    public enum Scheme {
        WidevineCENC, PlayReadyCENC, WidevineClassic, FairPlay
    }

    private final Scheme scheme;

    public PKDrmParams(Scheme scheme) {
        this.scheme = scheme;
    }

    public boolean isSchemeSupported() {
        return scheme == Scheme.WidevineCENC && MediaDrm.isCryptoSchemeSupported(WIDEVINE_UUID);
    }
}
