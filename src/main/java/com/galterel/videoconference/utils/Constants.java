/*
 * Holds the string keys used in maps sent to JavaScript, plus one log message. JsPromise and
 * Logger take REQUEST_ID, SUCCESS, DATA, DESCRIPTION, TARGET, DETAILS and CAUSE from here.
 */
package com.galterel.videoconference.utils;

public class Constants {

    public static final String WRONG_COMMAND_RECEIVED = "ReceiveCommand: Wrong command received";
    public static final String SECONDS = "seconds";
    public static final String STATUS = "status";

    public static final String ERROR = "error";
    public static final String TARGET = "target";
    public static final String DESCRIPTION = "description";
    public static final String CHUNK_SIZE = "chunkSize";
    public static final String CURRENT_BYTES_OUT_PER_SECOND = "currentBytesOutPerSecond";
    public static final String FPS = "fps";
    public static final String INDICATED_BITRATE = "indicatedBitrate";
    public static final String TOTAL_BYTES_OUT = "totalBytesOut";
    public static final String OBSERVED_BITRATE = "observedBitrate";

    /**
     * These values, like DESCRIPTION and TARGET above, become the field names of the maps sent
     * over the bridge, so changing a value changes what JavaScript receives.
     */
    public static final String REQUEST_ID = "requestId";
    public static final String SUCCESS = "success";
    public static final String DATA = "data";
    public static final String DETAILS = "details";
    public static final String CAUSE = "cause";
}
