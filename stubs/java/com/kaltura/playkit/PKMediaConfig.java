/*
 * Stand-in for Kaltura Playkit's PKMediaConfig: the entry to prepare and where to start.
 */
package com.kaltura.playkit;

public class PKMediaConfig {
    private PKMediaEntry mediaEntry;
    private Long startPosition;

    public PKMediaEntry getMediaEntry() {
        return mediaEntry;
    }

    public PKMediaConfig setMediaEntry(PKMediaEntry mediaEntry) {
        this.mediaEntry = mediaEntry;
        return this;
    }

    /** In seconds. */
    public Long getStartPosition() {
        return startPosition;
    }

    public PKMediaConfig setStartPosition(Long startPosition) {
        this.startPosition = startPosition;
        return this;
    }
}
