/*
 * Receives the sampler's alerts: a detected frame drop, or an interrupted sleep.
 */
package com.galterel.videoconference.Events.Listener.bitrateListener;

public interface BroadcastFrameDropCallback {
    void emitBroadcastFrameDropAlert();
    void emitBroadcastFrameDropError();
}
