/*
 * Stand-in for Kaltura Playkit's PKMediaEntry: an entry's id, name, type, sources and duration,
 * and the tracks that the media service listed for it (the stand-in player reports those).
 */
package com.kaltura.playkit;

import com.kaltura.playkit.player.PKTracks;

import java.util.List;

public class PKMediaEntry {

    /**
     * Real Playkit also has DvrLive; this stub has only these three, so a live entry with DVR
     * cannot be told apart here.
     */
    public enum MediaEntryType {
        Vod, Live, Unknown
    }

    private String id;
    private String name;
    private MediaEntryType mediaType = MediaEntryType.Unknown;
    private List<PKMediaSource> sources;
    private long duration;
    private PKTracks tracks;

    public String getId() {
        return id;
    }

    public PKMediaEntry setId(String id) {
        this.id = id;
        return this;
    }

    public String getName() {
        return name;
    }

    public PKMediaEntry setName(String name) {
        this.name = name;
        return this;
    }

    public MediaEntryType getMediaType() {
        return mediaType;
    }

    public PKMediaEntry setMediaType(MediaEntryType mediaType) {
        this.mediaType = mediaType;
        return this;
    }

    public List<PKMediaSource> getSources() {
        return sources;
    }

    public PKMediaEntry setSources(List<PKMediaSource> sources) {
        this.sources = sources;
        return this;
    }

    /** In milliseconds; 0 when unknown. */
    public long getDuration() {
        return duration;
    }

    public PKMediaEntry setDuration(long duration) {
        this.duration = duration;
        return this;
    }

    public PKTracks getTracks() {
        return tracks;
    }

    public PKMediaEntry setTracks(PKTracks tracks) {
        this.tracks = tracks;
        return this;
    }

    @Override
    public String toString() {
        return "PKMediaEntry{id=" + id + ", name=" + name + ", type=" + mediaType + "}";
    }
}
