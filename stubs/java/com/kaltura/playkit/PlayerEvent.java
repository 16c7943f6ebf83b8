/*
 * Stand-in for Kaltura Playkit's PlayerEvent. Plain events are listened to by their type; events
 * that carry data, by their class.
 */
package com.kaltura.playkit;

import com.kaltura.playkit.player.AudioTrack;
import com.kaltura.playkit.player.PKTracks;
import com.kaltura.playkit.player.TextTrack;

public class PlayerEvent implements PKEvent {

    /**
     * Only these types exist here, while Playkit's PlayerEvent.Type also lists others such as
     * CAN_PLAY and LOADED_METADATA.
     */
    public enum Type {
        PLAY, PLAYING, PAUSE, SEEKING, SEEKED, ENDED, STOPPED, STATE_CHANGED, DURATION_CHANGE,
        TRACKS_AVAILABLE, PLAYHEAD_UPDATED, AUDIO_TRACK_CHANGED, TEXT_TRACK_CHANGED, ERROR
    }

    public static final Type play = Type.PLAY;
    public static final Type playing = Type.PLAYING;
    public static final Type pause = Type.PAUSE;
    public static final Type seeked = Type.SEEKED;
    public static final Type ended = Type.ENDED;
    public static final Type stopped = Type.STOPPED;
    public static final Class<Seeking> seeking = Seeking.class;
    public static final Class<StateChanged> stateChanged = StateChanged.class;
    public static final Class<DurationChanged> durationChanged = DurationChanged.class;
    public static final Class<TracksAvailable> tracksAvailable = TracksAvailable.class;
    public static final Class<PlayheadUpdated> playheadUpdated = PlayheadUpdated.class;
    public static final Class<AudioTrackChanged> audioTrackChanged = AudioTrackChanged.class;
    public static final Class<TextTrackChanged> textTrackChanged = TextTrackChanged.class;
    public static final Class<Error> error = Error.class;

    public final Type type;

    public PlayerEvent(Type type) {
        this.type = type;
    }

    @Override
    public Enum eventType() {
        return type;
    }

    public static class Seeking extends PlayerEvent {
        public final long targetPosition;

        public Seeking(long targetPosition) {
            super(Type.SEEKING);
            this.targetPosition = targetPosition;
        }
    }

    public static class StateChanged extends PlayerEvent {
        public final PlayerState newState;
        public final PlayerState oldState;

        public StateChanged(PlayerState newState, PlayerState oldState) {
            super(Type.STATE_CHANGED);
            this.newState = newState;
            this.oldState = oldState;
        }
    }

    public static class DurationChanged extends PlayerEvent {
        public final long duration;

        public DurationChanged(long duration) {
            super(Type.DURATION_CHANGE);
            this.duration = duration;
        }
    }

    public static class TracksAvailable extends PlayerEvent {
        public final PKTracks tracksInfo;

        public TracksAvailable(PKTracks tracksInfo) {
            super(Type.TRACKS_AVAILABLE);
            this.tracksInfo = tracksInfo;
        }
    }

    public static class PlayheadUpdated extends PlayerEvent {
        public final long position;
        public final long duration;

        public PlayheadUpdated(long position, long duration) {
            super(Type.PLAYHEAD_UPDATED);
            this.position = position;
            this.duration = duration;
        }
    }

    public static class AudioTrackChanged extends PlayerEvent {
        public final AudioTrack newTrack;

        public AudioTrackChanged(AudioTrack newTrack) {
            super(Type.AUDIO_TRACK_CHANGED);
            this.newTrack = newTrack;
        }
    }

    public static class TextTrackChanged extends PlayerEvent {
        public final TextTrack newTrack;

        public TextTrackChanged(TextTrack newTrack) {
            super(Type.TEXT_TRACK_CHANGED);
            this.newTrack = newTrack;
        }
    }

    public static class Error extends PlayerEvent {
        public final PKError error;

        public Error(PKError error) {
            super(Type.ERROR);
            this.error = error;
        }
    }
}
