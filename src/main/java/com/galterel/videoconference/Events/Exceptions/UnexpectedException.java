/*
 * Checked exception that carries only a message, thrown by view cleanup on teardown.
 */
package com.galterel.videoconference.Events.Exceptions;

public class UnexpectedException extends Exception {
    public UnexpectedException(String message) {
        super(message);
    }
}
