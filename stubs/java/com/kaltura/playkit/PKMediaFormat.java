/*
 * Stand-in for Kaltura Playkit's PKMediaFormat (Playkit is served by no registry).
 */
package com.kaltura.playkit;

public enum PKMediaFormat {
    dash("mpd"),
    hls("m3u8"),
    mp4("mp4"),
    mp3("mp3"),
    wvm("wvm");

    public final String pathExt;

    PKMediaFormat(String pathExt) {
        this.pathExt = pathExt;
    }

    /** The format a URL's file extension names, or null. */
    public static PKMediaFormat valueOfUrl(String url) {
        String path = url.split("[?#]")[0];
        for (PKMediaFormat format : values()) {
            if (path.endsWith("." + format.pathExt)) {
                return format;
            }
        }
        return null;
    }
}
