package com.galterel.videoconference.Events.Status;

/**
 * The audio state; description is the text sent to JavaScript.
 */
public enum AudioStatus {

    AUDIO_ENABLED("AUDIO_ENABLED"),
    AUDIO_DISABLED("AUDIO_DISABLED"),
    NO_AUDIO("NO_AUDIO");

    public final String description;

    AudioStatus(String d) {
        description = d;
    }

    @Override
    public String toString() {
        return this.description;
    }
}
