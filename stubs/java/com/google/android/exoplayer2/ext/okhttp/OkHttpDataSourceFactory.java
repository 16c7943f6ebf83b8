/*
 * Stand-in for ExoPlayer's OkHttp extension (extension-okhttp), which no registry serves at
 * 2.14.2: the factory hands on to the real DefaultHttpDataSource of ExoPlayer 2.14.2, with the
 * same user agent, transfer listener and request properties; the OkHttp client is not used.
 */
package com.google.android.exoplayer2.ext.okhttp;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.TransferListener;

import okhttp3.Call;

public final class OkHttpDataSourceFactory extends HttpDataSource.BaseFactory {
    private final String userAgent;
    @Nullable private final TransferListener listener;

    public OkHttpDataSourceFactory(Call.Factory callFactory, String userAgent, @Nullable TransferListener listener) {
        this.userAgent = userAgent;
        this.listener = listener;
    }

    @Override
    protected HttpDataSource createDataSourceInternal(HttpDataSource.RequestProperties defaultRequestProperties) {
        return new DefaultHttpDataSource.Factory()
                .setUserAgent(userAgent)
                .setTransferListener(listener)
                .setDefaultRequestProperties(defaultRequestProperties.getSnapshot())
                .createDataSource();
    }
}
