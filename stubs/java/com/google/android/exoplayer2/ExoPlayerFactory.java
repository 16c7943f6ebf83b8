/*
 * Stand-in for ExoPlayer's ExoPlayerFactory, which ExoPlayer 2.14.2 no longer has: it hands on to
 * SimpleExoPlayer.Builder of the real 2.14.2.
 */
package com.google.android.exoplayer2;

import android.content.Context;

public final class ExoPlayerFactory {

    private ExoPlayerFactory() {
    }

    public static SimpleExoPlayer newSimpleInstance(Context context) {
        return new SimpleExoPlayer.Builder(context).build();
    }
}
