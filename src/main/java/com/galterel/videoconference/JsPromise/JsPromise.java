/*
 * Sends replies to numbered requests from React Native back to JavaScript as events on the given
 * view. Each reply builds a map with the request id and either a success description (with an
 * optional data string) or an error description. sendData then emits the map under
 * EVENT_ON_DATA_RETURNED, targeted at the view's id, so the script side can match each reply to
 * its request by requestId.
 */
package com.galterel.videoconference.JsPromise;

import android.view.ViewGroup;

import com.galterel.videoconference.Events.EventsEnum;
import com.galterel.videoconference.utils.Constants;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.events.RCTEventEmitter;

public final class JsPromise {

    private final ViewGroup view;
    private final RCTEventEmitter eventEmitter;

    public JsPromise(RCTEventEmitter emitter, ViewGroup v) {
        eventEmitter = emitter;
        view = v;
    }
    /**
     * Outcome labels for resolved requests; only the description is put in the map, and the code
     * is not sent.
     */
    public enum SUCCESS {
        SUCCESS(0, "Success"),
        STARTED(1, "Started"),
        RESUMED(2, "Resumed"),
        PAUSED(3,"Paused"),
        STOPPED(4, "Stopped");

        SUCCESS(int code, String description) {
            this.code = code;
            this.description = description;
        }

        public int code;
        public String description;
    }

    /**
     * Failure reasons; rejectPromise sends only the description, while Logger also sends the code
     * under the target key.
     */
    public enum ERROR {

        COMMAND_FAILED(0, "Command failed"),
        PLAYER_NOT_FOUND(1, "Player instance is null"),
        UNABLE_TO_CONNECT(2, "Unable to connect"),
        UNEXPECTED_PLAYBACK_ERROR(3, "Unexpected playback error"),
        CANNOT_STOP_DURATION_LISTENER(4, "Unable to stop duration listener"),
        CONNECTION_FAILED(5, "Connection failed"),
        RETRYING_CONNECTION_FAILED(6, "Retrying connection failed"),
        ALREADY_PLAYING(7, "Already playing"),
        ALREADY_PAUSED(8, "Already paused"),
        NO_CAMERA(9, "No camera"),
        INVALID_URL(10, "Invalid url"),
        INVALID_PROP(11, "Invalid prop"),
        GENERAL_ERROR(12, "General error");


        ERROR(int code, String description) {
            this.code = code;
            this.description = description;
        }

        public int code;
        public String description;
    }

    /**
     * The Integer id is unboxed by putInt, so a null id throws NullPointerException before
     * anything is sent.
     */
    public void resolvePromise(final Integer id, SUCCESS state) {
        WritableMap data = Arguments.createMap();
        data.putInt(Constants.REQUEST_ID, id);
        data.putString(Constants.SUCCESS, state.description);

        sendData(data);
    }

    public void resolvePromise(final Integer id, SUCCESS state, String args) {
        WritableMap data = Arguments.createMap();
        data.putInt(Constants.REQUEST_ID, id);
        data.putString(Constants.SUCCESS, state.description);
        data.putString(Constants.DATA, args);

        sendData(data);
    }

    /**
     * A rejection differs from a success only by carrying description instead of success, and it
     * goes out under the same event name.
     */
    public void rejectPromise(final Integer reqId, ERROR errorMessage) {
        WritableMap data = Arguments.createMap();
        data.putInt(Constants.REQUEST_ID, reqId);
        data.putString(Constants.DESCRIPTION, errorMessage.description);

        sendData(data);
    }

    private void sendData(WritableMap data) {
        eventEmitter.receiveEvent(view.getId(), EventsEnum.EVENT_ON_DATA_RETURNED.toString(), data);
    }
}
