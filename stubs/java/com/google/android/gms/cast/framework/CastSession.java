/*
 * Stand-in for Google Cast's CastSession: a session with a Cast device, whose receiver plays media
 * through its RemoteMediaClient.
 */
package com.google.android.gms.cast.framework;

import com.google.android.gms.cast.framework.media.RemoteMediaClient;

public class CastSession extends Session {
    private final RemoteMediaClient remoteMediaClient;

    CastSession(String sessionId, long mediaDurationMillis) {
        super(sessionId);
        remoteMediaClient = new RemoteMediaClient(mediaDurationMillis);
    }

    public RemoteMediaClient getRemoteMediaClient() {
        return remoteMediaClient;
    }
}
