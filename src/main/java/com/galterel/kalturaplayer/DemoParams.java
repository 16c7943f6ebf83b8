package com.galterel.kalturaplayer;

/**
 * Download settings used when initializing the ContentManager.
 */
class DemoParams {
    /**
     * HLS audio bitrate assumed for size estimates, in bits per second.
     */
    static int defaultHlsAudioBitrateEstimation = 64000;
}
