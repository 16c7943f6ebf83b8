/*
 * Stand-in for Kaltura Playkit's player (Playkit is served by no registry; the player is a
 * renderer, so nothing is decoded or drawn). It prepares the media entry it is given: it opens
 * the chosen source (http, or a local file) and reports the entry's duration and tracks, moving
 * LOADING to READY, or reports a SOURCE_ERROR. While playing, a main-looper tick moves the
 * position on and reports it, up to the end of the media; a live entry whose source can no
 * longer be opened goes IDLE.
 */
package com.kaltura.playkit;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.kaltura.playkit.player.AudioTrack;
import com.kaltura.playkit.player.PKPlayerErrorType;
import com.kaltura.playkit.player.PKTracks;
import com.kaltura.playkit.player.PlayerView;
import com.kaltura.playkit.player.TextTrack;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Player {
    private static final long TICK_MILLIS = 500;

    public static class Settings {
        private PKMediaFormat preferredMediaFormat;

        public Settings setPreferredMediaFormat(PKMediaFormat preferredMediaFormat) {
            this.preferredMediaFormat = preferredMediaFormat;
            return this;
        }
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final PlayerView view;
    private final Map<String, Object> pluginConfigs;
    private final Settings settings = new Settings();
    private final Map<Object, List<PKEvent.Listener>> listeners = new HashMap<>();
    private PKMediaEntry mediaEntry;
    private PKMediaSource source;
    private PKTracks tracks;
    private PlayerState state = PlayerState.IDLE;
    private long position;
    private long duration;
    private long lastTickUptime;
    private boolean playing;
    private boolean playWhenReady;
    private boolean checkingSource;
    /** Counts preparations, so that what an earlier media's source check finds is dropped. */
    private int preparation;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            onTick();
        }
    };

    Player(Context context, Map<String, Object> pluginConfigs) {
        this.view = new PlayerView(context);
        this.pluginConfigs = pluginConfigs;
    }

    public PlayerView getView() {
        return view;
    }

    public Settings getSettings() {
        return settings;
    }

    /**
     * Both overloads ignore the groupId, unlike Playkit, which keeps it so that a group's
     * listeners can be removed together.
     */
    public <E extends PKEvent> void addListener(Object groupId, Class<E> type, PKEvent.Listener<E> listener) {
        listen(type, listener);
    }

    public void addListener(Object groupId, Enum type, PKEvent.Listener listener) {
        listen(type, listener);
    }

    private void listen(Object type, PKEvent.Listener listener) {
        if (!listeners.containsKey(type)) {
            listeners.put(type, new ArrayList<PKEvent.Listener>());
        }
        listeners.get(type).add(listener);
    }

    /**
     * Only the stored config map changes and no plugin is told, unlike Playkit, which passes the
     * new config on to the loaded plugin.
     */
    public void updatePluginConfig(String pluginName, Object config) {
        if (config == null) {
            pluginConfigs.remove(pluginName);
        } else {
            pluginConfigs.put(pluginName, config);
        }
    }

    public void prepare(PKMediaConfig mediaConfig) {
        final int thisPreparation = ++preparation;
        stopPlaying();
        playWhenReady = false;
        mediaEntry = mediaConfig.getMediaEntry();
        source = chooseSource(mediaEntry.getSources());
        tracks = mediaEntry.getTracks() != null ? mediaEntry.getTracks()
                : new PKTracks(Collections.<AudioTrack>emptyList(), Collections.<TextTrack>emptyList(), 0, 0);
        position = mediaConfig.getStartPosition() == null ? 0 : mediaConfig.getStartPosition() * 1000;
        duration = mediaEntry.getDuration();
        changeState(PlayerState.LOADING);
        checkSource(new SourceCheck() {
            @Override
            public void onChecked(IOException error) {
                if (thisPreparation != preparation) {
                    return;
                }
                if (error != null) {
                    emit(new PlayerEvent.Error(new PKError(PKPlayerErrorType.SOURCE_ERROR, error.getMessage())));
                    return;
                }
                emit(new PlayerEvent.DurationChanged(duration));
                emit(new PlayerEvent.TracksAvailable(tracks));
                changeState(PlayerState.READY);
                if (playWhenReady) {
                    startPlaying();
                }
            }
        });
    }

    /**
     * Takes the preferred format, else the first source, and ignores DRM support, unlike Playkit,
     * whose source selection also weighs formats and DRM.
     */
    private PKMediaSource chooseSource(List<PKMediaSource> sources) {
        for (PKMediaSource candidate : sources) {
            if (candidate.getMediaFormat() == settings.preferredMediaFormat) {
                return candidate;
            }
        }
        return sources.isEmpty() ? null : sources.get(0);
    }

    public void play() {
        playWhenReady = true;
        if (state == PlayerState.READY && !playing) {
            startPlaying();
        }
    }

    public void pause() {
        playWhenReady = false;
        if (playing) {
            stopPlaying();
            emit(new PlayerEvent(PlayerEvent.Type.PAUSE));
        }
    }

    public void replay() {
        seekTo(0);
        play();
    }

    public void seekTo(long target) {
        if (mediaEntry == null) {
            return;
        }
        final long seekTarget = Math.max(0, duration > 0 ? Math.min(target, duration) : target);
        final int thisPreparation = preparation;
        emit(new PlayerEvent.Seeking(seekTarget));
        changeState(PlayerState.BUFFERING);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (thisPreparation != preparation) {
                    return;
                }
                position = seekTarget;
                lastTickUptime = SystemClock.uptimeMillis();
                changeState(PlayerState.READY);
                emit(new PlayerEvent(PlayerEvent.Type.SEEKED));
                if (playing) {
                    emit(new PlayerEvent(PlayerEvent.Type.PLAYING));
                } else if (playWhenReady) {
                    startPlaying();
                }
            }
        });
    }

    public void stop() {
        preparation++;
        playWhenReady = false;
        stopPlaying();
        emit(new PlayerEvent(PlayerEvent.Type.STOPPED));
        changeState(PlayerState.IDLE);
    }

    public void destroy() {
        preparation++;
        stopPlaying();
        listeners.clear();
    }

    /**
     * Only events are emitted and nothing is switched, unlike Playkit, where the playing track
     * selection actually changes.
     */
    public void changeTrack(String uniqueId) {
        for (AudioTrack audioTrack : tracks.getAudioTracks()) {
            if (audioTrack.getUniqueId().equals(uniqueId)) {
                emit(new PlayerEvent.AudioTrackChanged(audioTrack));
            }
        }
        for (TextTrack textTrack : tracks.getTextTracks()) {
            if (textTrack.getUniqueId().equals(uniqueId)) {
                emit(new PlayerEvent.TextTrackChanged(textTrack));
            }
        }
    }

    public long getCurrentPosition() {
        return position;
    }

    public long getDuration() {
        return duration;
    }

    public boolean isPlaying() {
        return playing;
    }

    public boolean isLive() {
        return mediaEntry != null && mediaEntry.getMediaType() == PKMediaEntry.MediaEntryType.Live;
    }

    private void startPlaying() {
        playing = true;
        lastTickUptime = SystemClock.uptimeMillis();
        emit(new PlayerEvent(PlayerEvent.Type.PLAY));
        emit(new PlayerEvent(PlayerEvent.Type.PLAYING));
        handler.postDelayed(tick, TICK_MILLIS);
    }

    private void stopPlaying() {
        playing = false;
        handler.removeCallbacks(tick);
    }

    private void onTick() {
        long now = SystemClock.uptimeMillis();
        position += now - lastTickUptime;
        lastTickUptime = now;
        if (!isLive() && duration > 0 && position >= duration) {
            position = duration;
            emit(new PlayerEvent.PlayheadUpdated(position, duration));
            stopPlaying();
            emit(new PlayerEvent(PlayerEvent.Type.ENDED));
            return;
        }
        emit(new PlayerEvent.PlayheadUpdated(position, duration));
        handler.postDelayed(tick, TICK_MILLIS);
        if (isLive() && !checkingSource) {
            final int thisPreparation = preparation;
            checkingSource = true;
            checkSource(new SourceCheck() {
                @Override
                public void onChecked(IOException error) {
                    checkingSource = false;
                    if (error != null && thisPreparation == preparation && playing) {
                        stopPlaying();
                        changeState(PlayerState.IDLE);
                    }
                }
            });
        }
    }

    private void changeState(PlayerState newState) {
        PlayerState oldState = state;
        state = newState;
        emit(new PlayerEvent.StateChanged(newState, oldState));
    }

    private void emit(PlayerEvent event) {
        for (Object key : new Object[]{event.getClass(), event.type}) {
            List<PKEvent.Listener> registered = listeners.get(key);
            if (registered != null) {
                for (PKEvent.Listener listener : new ArrayList<>(registered)) {
                    listener.onEvent(event);
                }
            }
        }
    }

    private interface SourceCheck {
        void onChecked(IOException error);
    }

    /** Opens the source off the main thread; the outcome reaches the main looper. */
    private void checkSource(final SourceCheck check) {
        final PKMediaSource checked = source;
        new Thread(new Runnable() {
            @Override
            public void run() {
                IOException error = null;
                try {
                    open(checked);
                } catch (IOException e) {
                    error = e;
                }
                final IOException outcome = error;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        check.onChecked(outcome);
                    }
                });
            }
        }, "player-source").start();
    }

    private static void open(PKMediaSource source) throws IOException {
        if (source == null || source.getUrl() == null) {
            throw new IOException("No playable source");
        }
        String url = source.getUrl();
        if (url.startsWith("http://") || url.startsWith("https://")) {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                if (connection.getResponseCode() >= 400) {
                    throw new IOException("Source answered " + connection.getResponseCode() + ": " + url);
                }
                InputStream in = connection.getInputStream();
                in.read();
                in.close();
            } finally {
                connection.disconnect();
            }
        } else if (!new File(url.startsWith("file://") ? url.substring(7) : url).canRead()) {
            throw new IOException("Cannot read " + url);
        }
    }
}
