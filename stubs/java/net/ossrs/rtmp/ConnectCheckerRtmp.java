/*
 * Stand-in for the RTMP client library's connection callbacks (not served by any registry).
 */
package net.ossrs.rtmp;

public interface ConnectCheckerRtmp {
    void onConnectionSuccessRtmp();

    void onConnectionFailedRtmp(String reason);

    /** Bits sent in the last second. */
    void onNewBitrateRtmp(long bitrate);

    void onDisconnectRtmp();

    void onAuthErrorRtmp();

    void onAuthSuccessRtmp();
}
