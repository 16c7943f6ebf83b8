/*
 * Lists the broadcasting and streaming states of an event, each pairing a number from 1 to 10 with
 * a text label.
 */
package com.galterel.videoconference.Events.Status;

public enum EventStatus {

    EVENT_IDLE(1, "IDLE"),
    EVENT_BROADCASTING(2, "BROADCASTING"),
    EVENT_BROADCASTING_PAUSED(3, "BROADCASTING_PAUSED"),
    EVENT_BROADCASTING_ERROR(4, "BROADCASTING_ERROR"),
    EVENT_BROADCASTING_ENDED(5, "BROADCASTING_ENDED"),
    EVENT_BROADCASTING_DROPPING_FRAMES(6, "BROADCASTING_DROPPING_FRAMES"),

    EVENT_STREAMING(7, "STREAMING"),
    EVENT_STREAMING_PAUSED(8, "STREAMING_PAUSED"),
    EVENT_STREAMING_ERROR(9, "STREAMING_ERROR"),
    EVENT_STREAMING_ENDED(10, "STREAMING_ENDED");

    /**
     * Numbers follow declaration order, so target is ordinal() plus one; for example,
     * EVENT_STREAMING has target 7.
     */
    public final int target;
    public final String status;

    EventStatus(int t, String s) {
        target = t;
        status = s;
    }

    @Override
    public String toString() {
        return this.status;
    }
}
