/*
 * Stand-in for Kaltura Playkit's AudioTrack.
 */
package com.kaltura.playkit.player;

public class AudioTrack extends BaseTrack {
    public AudioTrack(String uniqueId, String label, String language) {
        super(uniqueId, label, language);
    }
}
