package com.galterel.videoconference.Events.Status;

/**
 * The broadcast camera's state; description is the text sent to JavaScript.
 */
public enum CameraStatus {

    CAMERA_ENABLED("CAMERA_ENABLED"),
    CAMERA_DISABLED("CAMERA_DISABLED"),
    CAMERA_FRONT("CAMERA_FRONT"),
    CAMERA_BACK("CAMERA_BACK"),
    NO_CAMERA("NO_CAMERA");

    public final String description;

    CameraStatus(String d) {
        description = d;
    }

    @Override
    public String toString() {
        return this.description;
    }
}
