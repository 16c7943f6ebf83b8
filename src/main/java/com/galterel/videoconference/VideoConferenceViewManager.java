/*
 * Exposes the video conference view to React Native: it creates views, passes each JavaScript prop
 * to a matching setter on the view, and declares the events the view may send. A command travels
 * from its JavaScript name to an id in the commands map, then through the switch in receiveCommand
 * to a view method, and every branch reads at least one integer argument. When React Native drops
 * a view, its cleanup is run here.
 */
package com.galterel.videoconference;

import android.util.Log;

import com.galterel.videoconference.Events.Events;
import com.galterel.videoconference.Events.EventsEnum;
import com.galterel.videoconference.Events.Exceptions.UnexpectedException;
import com.galterel.videoconference.utils.Constants;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;

import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class VideoConferenceViewManager extends SimpleViewManager<VideoConferenceView> {

    /**
     * Name under which the view is registered with React Native, also used as the tag for log
     * lines.
     */
    private static final String CLASS_NAME = "VideoConference";

    /**
     * Prop names that JavaScript sets on the view; each is bound to a setter below through
     * ReactProp.
     */
    public static final String PROP_BROADCAST_URL = "broadcastUrl";
    public static final String PROP_STREAM_URL = "streamUrl";
    public static final String PROP_STREAM_AWAITING_IMAGE = "streamAwaitingImage";
    public static final String PROP_VIDEO_URL = "videoUrl";

    public static final String PROP_BROADCAST_WIDTH = "broadcastWidth";
    public static final String PROP_BROADCAST_HEIGHT = "broadcastHeight";
    public static final String PROP_BROADCAST_BITRATE = "broadcastBitrate";
    public static final String PROP_STREAM_VOLUME = "streamVolume";


    public static final String PROP_BROADCAST_IS_FRONT_CAMERA = "broadcastIsFrontCamera";
    public static final String PROP_BROADCAST_IS_MUTED = "broadcastIsMuted";
    public static final String PROP_BROADCAST_IS_CAMERA_DISABLED = "broadcastIsCameraDisabled";
    public static final String PROP_BANDWIDTH_LOG_REPORTING_INTERVAL = "bandwidthLogReportingInterval";

    /**
     * Command ids are compile-time constants, which lets receiveCommand use them as switch labels;
     * each must be unique and match its entry in getCommandsMap.
     */
    private final int COMMAND_PAUSE = 0;
    private final int COMMAND_START = 1;
    private final int COMMAND_PLAY = 2;
    private final int COMMAND_GET_STATUS = 3;
    private final int COMMAND_TOGGLE_MUTE = 4;
    private final int COMMAND_STOP = 5;
    private final int COMMAND_TOGGLE_CAMERA = 6;
    private final int COMMAND_GET_CAMERA_POSITION = 7;
    private final int COMMAND_DISABLE_BROADCAST_CAMERA_TOGGLE = 8;
    private final int COMMAND_SET_STREAM_SEEK_TO_SECOND = 9;
    private final int COMMAND_SET_STREAM_VOLUME = 10;
    private final int COMMAND_GET_AUDIO_STATUS = 11;

    @Override
    public String getName() {
        return CLASS_NAME;
    }

    @Override
    public VideoConferenceView createViewInstance(ThemedReactContext context) {
        // React Native calls this once for each mounted component and later passes the same
        // instance to every setter, to every command and to onDropViewInstance.
        return new VideoConferenceView(context);
    }

    @Override
    public void onDropViewInstance(@Nonnull VideoConferenceView view) {
        super.onDropViewInstance(view);
        try {
            view.cleanAtDestroy();
        } catch (UnexpectedException e) {
            e.printStackTrace();
        }
    }

    @Nullable
    @Override
    public Map getExportedCustomDirectEventTypeConstants() {
        // Each event name maps to a registration name equal to itself, so JavaScript receives an
        // event such as onError through a prop of that same name.
        MapBuilder.Builder builder = MapBuilder.builder();
        for(EventsEnum ee : EventsEnum.values())
        {
            builder.put(ee.toString(), MapBuilder.of("registrationName", ee.toString()));
        }
        Log.d(CLASS_NAME, builder.toString());
        return builder.build();
    }

    @Nullable
    @Override
    public Map<String, Integer> getCommandsMap() {
        // Keys are the names JavaScript uses to dispatch a command, and values are the ids
        // receiveCommand switches on; for example, stop sends 5, which calls view.stop.
        MapBuilder.Builder builder = MapBuilder.builder();
        builder.put(Events.PAUSE, COMMAND_PAUSE);
        builder.put(Events.START, COMMAND_START);
        builder.put(Events.PLAY, COMMAND_PLAY);
        builder.put(Events.GET_STATUS, COMMAND_GET_STATUS);
        builder.put(Events.STOP, COMMAND_STOP);
        builder.put(Events.TOGGLE_MUTE, COMMAND_TOGGLE_MUTE);
        builder.put(Events.TOGGLE_CAMERA, COMMAND_TOGGLE_CAMERA);
        builder.put(Events.GET_CAMERA_POSITION, COMMAND_GET_CAMERA_POSITION);
        builder.put(Events.DISABLE_BROADCAST_CAMERA_TOGGLE, COMMAND_DISABLE_BROADCAST_CAMERA_TOGGLE);
        builder.put(Events.SET_STREAM_SEEK_TO_SECOND, COMMAND_SET_STREAM_SEEK_TO_SECOND);
        builder.put(Events.SET_STREAM_VOLUME, COMMAND_SET_STREAM_VOLUME);
        builder.put(Events.GET_AUDIO_STATUS, COMMAND_GET_AUDIO_STATUS);
        return builder.build();
    }

    @Override
    public void receiveCommand(VideoConferenceView view, int commandId, @Nullable ReadableArray args) {
        // args is read for every command, so callers must always pass an array, and index 0 holds
        // an integer that is handed to every view method.
        Log.d(CLASS_NAME,"receiveCommand: " + args.toString() );
        Log.d(CLASS_NAME,"receiveCommand: commandId " + commandId );
        switch (commandId) {
            case COMMAND_PAUSE:
                view.pause(args.getInt(0));
                break;
            case COMMAND_START:
                view.start(args.getInt(0));
                break;
            case COMMAND_PLAY:
                view.play(args.getInt(0));
                break;
            case COMMAND_GET_STATUS:
                view.getPlayerStatus(args.getInt(0));
                break;
            case COMMAND_TOGGLE_MUTE:
                view.toggleMute(args.getInt(0));
                break;
            case COMMAND_STOP:
                view.stop(args.getInt(0));
                break;
            case COMMAND_TOGGLE_CAMERA:
                view.toggleCamera(args.getInt(0));
                break;
            case COMMAND_GET_CAMERA_POSITION:
                view.getCameraPosition(args.getInt(0));
                break;
            case COMMAND_DISABLE_BROADCAST_CAMERA_TOGGLE:
                view.disableBroadcastCameraToggle(args.getInt(0));
                break;
            case COMMAND_SET_STREAM_SEEK_TO_SECOND:
                // Seek and volume also take a second integer at index 1.
                view.setStreamSeekToSecond(args.getInt(0), args.getInt(1));
                break;
            case COMMAND_SET_STREAM_VOLUME:
                view.setStreamVolume(args.getInt(0), args.getInt(1));
                break;
            case COMMAND_GET_AUDIO_STATUS:
                view.getAudioStatus(args.getInt(0));
                break;
            // An id that is not in the map still reads index 0 and reports the failure to the view
            // through commandFailed.
            default:
                logToConsole(Constants.WRONG_COMMAND_RECEIVED);
                view.commandFailed(args.getInt(0));
        }
    }

    /**
     * String props are passed through as received, and nothing here checks for empty or null URLs.
     */
    @ReactProp(name = PROP_BROADCAST_URL)
    public void setBroadcastUrl(VideoConferenceView view, String broadcastUrl) {
        view.setBroadcastUrl(broadcastUrl);
    }

    @ReactProp(name = PROP_STREAM_URL)
    public void setStreamUrl(VideoConferenceView view, String streamUrl) {
        view.setStreamUrl(streamUrl);
    }

    @ReactProp(name = PROP_VIDEO_URL)
    public void setVideoUrl(VideoConferenceView view, String videoUrl) {
        view.setVideoUrl(videoUrl);
    }

    @ReactProp(name = PROP_BROADCAST_WIDTH, defaultInt = 720)
    public void setBroadcastWidth(VideoConferenceView view, Integer broadcastWidth) {
        view.setBroadcastWidth(broadcastWidth);
    }

    @ReactProp(name = PROP_BROADCAST_HEIGHT, defaultInt = 1280)
    public void setBroadcastHeight(VideoConferenceView view, Integer broadcastHeight) {
        view.setBroadcastHeight(broadcastHeight);
    }

    /**
     * Bitrate and volume are primitive floats, so when the prop is removed React Native passes the
     * declared default, 3000 or 1.
     */
    @ReactProp(name = PROP_BROADCAST_BITRATE, defaultFloat = 3000)
    public void setBroadcastBitrate(VideoConferenceView view, float broadcastBitrate) {
        view.setBroadcastBitrate(broadcastBitrate);
    }

    @ReactProp(name = PROP_STREAM_VOLUME, defaultFloat = 1)
    public void setStreamVolume(VideoConferenceView view, float streamVolume) {
        view.setStreamVolume(streamVolume);
    }

    /**
     * Flag props are primitive booleans, so a removed prop arrives as false.
     */
    @ReactProp(name = PROP_BROADCAST_IS_FRONT_CAMERA)
    public void broadcastIsFrontCamera(VideoConferenceView view, boolean broadcastIsFrontCamera) {
        view.setIsBroadcastFrontCamera(broadcastIsFrontCamera);
    }

    @ReactProp(name = PROP_BROADCAST_IS_MUTED)
    public void broadcastIsMuted(VideoConferenceView view, boolean broadcastIsMuted) {
        view.setBroadcastIsMuted(broadcastIsMuted);
    }

    @ReactProp(name = PROP_BROADCAST_IS_CAMERA_DISABLED)
    public void broadcastIsCameraDisabled(VideoConferenceView view, boolean broadcastIsCameraDisabled) {
        view.setBroadcastIsCameraDisabled(broadcastIsCameraDisabled);
    }

    @ReactProp(name = PROP_BANDWIDTH_LOG_REPORTING_INTERVAL)
    public void setBandwidthLogReportingInterval(VideoConferenceView view, Integer bandwidthLogReportingInterval) {
        view.setBandwidthLogReportingInterval(bandwidthLogReportingInterval);
    }

    @ReactProp(name = PROP_STREAM_AWAITING_IMAGE)
    public void setStreamAwaitingImage(VideoConferenceView view, String streamAwaitingImage) {
        logToConsole("setStreamAwaitingImage " + streamAwaitingImage);
        view.setStreamAwaitingImage(streamAwaitingImage);
    }

    private void logToConsole(String message){
    }
}
