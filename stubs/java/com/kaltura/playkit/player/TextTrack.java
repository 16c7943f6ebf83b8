/*
 * Stand-in for Kaltura Playkit's TextTrack.
 */
package com.kaltura.playkit.player;

public class TextTrack extends BaseTrack {
    public TextTrack(String uniqueId, String label, String language) {
        super(uniqueId, label, language);
    }
}
