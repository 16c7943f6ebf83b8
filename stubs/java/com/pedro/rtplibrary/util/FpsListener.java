/*
 * Stand-in for the RTMP camera library's frame-rate listener.
 */
package com.pedro.rtplibrary.util;

public class FpsListener {

    public interface Callback {
        void onFps(int fps);
    }
}
