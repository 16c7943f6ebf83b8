/*
 * Stand-in for Google Cast's RemoteMediaClient, playing the receiver's part (no Cast device is
 * here): it loads the media at the position asked, plays on the main looper's clock, pauses,
 * seeks and stops, tells its listeners of each change and its progress listeners of position and
 * duration at their period, and goes idle (finished) at the end of the media.
 */
package com.google.android.gms.cast.framework.media;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadOptions;
import com.google.android.gms.cast.MediaStatus;

import java.util.ArrayList;
import java.util.List;

public class RemoteMediaClient {

    public interface ProgressListener {
        void onProgressUpdated(long progressMs, long durationMs);
    }

    public interface Listener {
        void onStatusUpdated();

        void onMetadataUpdated();

        void onQueueStatusUpdated();

        void onPreloadStatusUpdated();

        void onSendingRemoteMediaRequest();

        void onAdBreakStatusUpdated();
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final long mediaDurationMillis;
    private final List<Listener> listeners = new ArrayList<>();
    private MediaInfo mediaInfo;
    private MediaStatus mediaStatus;
    private long positionMillis;
    private long playingSinceUptime;

    private final Runnable end = new Runnable() {
        @Override
        public void run() {
            positionMillis = mediaDurationMillis;
            setStatus(MediaStatus.PLAYER_STATE_IDLE, MediaStatus.IDLE_REASON_FINISHED);
        }
    };

    public RemoteMediaClient(long mediaDurationMillis) {
        this.mediaDurationMillis = mediaDurationMillis;
    }

    /**
     * Unlike Cast, where load sends a request and returns a PendingResult, this stub returns
     * nothing. It changes the status at once and calls every listener before returning.
     */
    public void load(MediaInfo mediaInfo, MediaLoadOptions options) {
        this.mediaInfo = mediaInfo;
        positionMillis = options.getPlayPosition();
        if (options.getAutoplay()) {
            startPlaying();
        } else {
            setStatus(MediaStatus.PLAYER_STATE_PAUSED, MediaStatus.IDLE_REASON_NONE);
        }
    }

    public MediaInfo getMediaInfo() {
        return mediaInfo;
    }

    public MediaStatus getMediaStatus() {
        return mediaStatus;
    }

    public boolean isPlaying() {
        return mediaStatus != null && mediaStatus.getPlayerState() == MediaStatus.PLAYER_STATE_PLAYING;
    }

    public void play() {
        if (mediaStatus != null && !isPlaying()) {
            startPlaying();
        }
    }

    public void pause() {
        if (isPlaying()) {
            positionMillis = getApproximateStreamPosition();
            handler.removeCallbacks(end);
            setStatus(MediaStatus.PLAYER_STATE_PAUSED, MediaStatus.IDLE_REASON_NONE);
        }
    }

    public void seek(long position) {
        if (mediaStatus == null) {
            return;
        }
        positionMillis = Math.max(0, Math.min(position, mediaDurationMillis));
        if (isPlaying()) {
            startPlaying();
        } else {
            setStatus(mediaStatus.getPlayerState(), mediaStatus.getIdleReason());
        }
    }

    public void stop() {
        if (mediaStatus != null) {
            positionMillis = getApproximateStreamPosition();
            handler.removeCallbacks(end);
            setStatus(MediaStatus.PLAYER_STATE_IDLE, MediaStatus.IDLE_REASON_CANCELED);
        }
    }

    public long getApproximateStreamPosition() {
        if (!isPlaying()) {
            return positionMillis;
        }
        return Math.min(mediaDurationMillis, positionMillis + SystemClock.uptimeMillis() - playingSinceUptime);
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    /**
     * Unlike Cast, whose addProgressListener returns a boolean and has a matching
     * removeProgressListener, this one returns nothing. Its updates can never be removed and
     * repeat for as long as the main looper runs.
     */
    public void addProgressListener(final ProgressListener listener, final long periodMillis) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mediaStatus != null && mediaStatus.getPlayerState() != MediaStatus.PLAYER_STATE_IDLE) {
                    listener.onProgressUpdated(getApproximateStreamPosition(), mediaDurationMillis);
                }
                handler.postDelayed(this, periodMillis);
            }
        }, periodMillis);
    }

    private void startPlaying() {
        playingSinceUptime = SystemClock.uptimeMillis();
        handler.removeCallbacks(end);
        handler.postDelayed(end, mediaDurationMillis - positionMillis);
        setStatus(MediaStatus.PLAYER_STATE_PLAYING, MediaStatus.IDLE_REASON_NONE);
    }

    private void setStatus(int playerState, int idleReason) {
        mediaStatus = new MediaStatus(playerState, idleReason);
        for (Listener listener : new ArrayList<>(listeners)) {
            listener.onStatusUpdated();
        }
    }
}
