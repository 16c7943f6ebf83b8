/*
 * Stand-in for the RTMP camera library's exception for a camera that cannot be opened.
 */
package com.pedro.encoder.input.video;

public class CameraOpenException extends RuntimeException {
    public CameraOpenException(String message) {
        super(message);
    }
}
