/*
 * String command names that JavaScript passes to the video conference view. The view manager maps
 * each name to an integer id in its commands map, so renaming a value here changes what callers
 * must send.
 */
package com.galterel.videoconference.Events;

public class Events {

    public static final String PAUSE = "pause";
    public static final String START = "start";
    public static final String PLAY = "play";
    public static final String GET_STATUS = "getStatus";
    public static final String STOP = "stop";
    public static final String TOGGLE_MUTE = "toggleMute";
    public static final String TOGGLE_CAMERA = "toggleCamera";
    public static final String GET_CAMERA_POSITION = "getCameraPosition";
    public static final String DISABLE_BROADCAST_CAMERA_TOGGLE = "disableBroadcastCameraToggle";
    public static final String SET_STREAM_SEEK_TO_SECOND = "setStreamSeekToSecond";
    public static final String SET_STREAM_VOLUME = "setStreamVolume";
    public static final String GET_AUDIO_STATUS = "getAudioStatus";
}
