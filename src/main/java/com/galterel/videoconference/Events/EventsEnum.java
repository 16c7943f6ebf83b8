/*
 * Names of the events the native view sends to JavaScript. The view manager exports every constant
 * here as a direct event type.
 */
package com.galterel.videoconference.Events;

public enum EventsEnum {

    // Stream and broadcast events
    EVENT_ON_DATA_RETURNED("onDataReturned"),
    EVENT_ON_BROADCAST_CONNECTED("onBroadcastConnected"),
    EVENT_ON_BROADCAST_PUBLISHED("onBroadcastPublished"),
    EVENT_ON_BROADCAST_ENDED("onBroadcastEnded"),
    EVENT_ON_ERROR("onError"),
    EVENT_ON_STREAM_PLAYBACK_DURATION_TIME_CHANGED("onStreamPlaybackDurationTimeChanged"),
    EVENT_ON_STREAM_PLAYBACK_TIME_CHANGED("onStreamPlaybackTimeChanged"),
    EVENT_ON_PLAYER_STATUS_CHANGED("onPlayerStatusChanged"),
    EVENT_ON_BANDWIDTH_LOG_REPORTED_BROADCAST("onBandwidthLogReportedBroadcast"),
    EVENT_ON_BANDWIDTH_LOG_REPORTED_STREAM("onBandwidthLogReportedStream");


    private final String mName;

    EventsEnum(final String name) {
        mName = name;
    }

    /**
     * Returns the event name rather than the constant name, and the exported event map uses that
     * name as its key.
     */
    @Override
    public String toString() {
        return mName;
    }
}
