/*
 * Stand-in for Kaltura's googlecast plugin (served by no registry): the stream type a cast media
 * is built with.
 */
package com.kaltura.playkit.plugins.googlecast.caf;

public abstract class CAFCastBuilder {

    public enum StreamType {
        VOD, LIVE
    }
}
