/*
 * Stand-in for Kaltura Playkit's PKError.
 */
package com.kaltura.playkit;

public class PKError {
    public final Enum errorType;
    public final String message;

    public PKError(Enum errorType, String message) {
        this.errorType = errorType;
        this.message = message;
    }
}
