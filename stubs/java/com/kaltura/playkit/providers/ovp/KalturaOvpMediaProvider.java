/*
 * Stand-in for Kaltura Playkit's OVP media provider. Kaltura's media service is a server that is
 * not here: the stand-in never calls the session's base URL, but answers, off the calling thread,
 * from a catalogue of entries in the JSON file that the system property "kaltura.ovp.catalogue"
 * names. The file maps each entry id to
 * {"name", "type": "Vod" or "Live", "duration" (ms), "sources": [{"id", "format", "url"}],
 *  "audioTracks" and "textTracks": [{"id", "label", "language", "default"}]}.
 * An entry that is not there, or no catalogue, gives a failed result with its message.
 */
package com.kaltura.playkit.providers.ovp;

import com.kaltura.netkit.connect.response.ResultElement;
import com.kaltura.netkit.utils.ErrorElement;
import com.kaltura.playkit.PKMediaEntry;
import com.kaltura.playkit.PKMediaFormat;
import com.kaltura.playkit.PKMediaSource;
import com.kaltura.playkit.player.AudioTrack;
import com.kaltura.playkit.player.PKTracks;
import com.kaltura.playkit.player.TextTrack;
import com.kaltura.playkit.providers.api.SimpleSessionProvider;
import com.kaltura.playkit.providers.base.OnMediaLoadCompletion;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class KalturaOvpMediaProvider {
    public static final String CATALOGUE_PROPERTY = "kaltura.ovp.catalogue";

    /**
     * Only stored: the partner id and ks go into no request here, while Playkit's provider uses
     * them to ask the media service.
     */
    private SimpleSessionProvider sessionProvider;
    private String entryId;
    /**
     * The referrer is kept but never read here, unlike Playkit's provider, which puts it into the
     * play URLs it builds.
     */
    private String referrer;

    public KalturaOvpMediaProvider setSessionProvider(SimpleSessionProvider sessionProvider) {
        this.sessionProvider = sessionProvider;
        return this;
    }

    public KalturaOvpMediaProvider setEntryId(String entryId) {
        this.entryId = entryId;
        return this;
    }

    public KalturaOvpMediaProvider setReferrer(String referrer) {
        this.referrer = referrer;
        return this;
    }

    public void load(final OnMediaLoadCompletion completion) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                ResultElement<PKMediaEntry> result;
                try {
                    result = new ResultElement<>(loadEntry(), null);
                } catch (IOException | JSONException e) {
                    result = new ResultElement<>(null, new ErrorElement(e.getMessage()));
                }
                completion.onComplete(result);
            }
        }, "ovp-provider").start();
    }

    private PKMediaEntry loadEntry() throws IOException, JSONException {
        String cataloguePath = System.getProperty(CATALOGUE_PROPERTY);
        if (cataloguePath == null) {
            throw new IOException("No media catalogue is set (" + CATALOGUE_PROPERTY + ")");
        }
        JSONObject catalogue = new JSONObject(new String(Files.readAllBytes(new File(cataloguePath).toPath()), StandardCharsets.UTF_8));
        JSONObject entry = catalogue.optJSONObject(String.valueOf(entryId));
        if (entry == null) {
            throw new IOException("Entry " + entryId + " was not found");
        }
        List<PKMediaSource> sources = new ArrayList<>();
        JSONArray sourceArray = entry.getJSONArray("sources");
        for (int i = 0; i < sourceArray.length(); i++) {
            JSONObject source = sourceArray.getJSONObject(i);
            sources.add(new PKMediaSource().setId(source.optString("id", entryId + "_" + i))
                    .setUrl(source.getString("url"))
                    .setMediaFormat(PKMediaFormat.valueOf(source.getString("format"))));
        }
        List<AudioTrack> audioTracks = new ArrayList<>();
        List<TextTrack> textTracks = new ArrayList<>();
        int defaultAudio = 0;
        int defaultText = 0;
        JSONArray audioArray = entry.optJSONArray("audioTracks");
        for (int i = 0; audioArray != null && i < audioArray.length(); i++) {
            JSONObject track = audioArray.getJSONObject(i);
            audioTracks.add(new AudioTrack(track.getString("id"), track.optString("label"), track.optString("language")));
            defaultAudio = track.optBoolean("default") ? i : defaultAudio;
        }
        JSONArray textArray = entry.optJSONArray("textTracks");
        for (int i = 0; textArray != null && i < textArray.length(); i++) {
            JSONObject track = textArray.getJSONObject(i);
            textTracks.add(new TextTrack(track.getString("id"), track.optString("label"), track.optString("language")));
            defaultText = track.optBoolean("default") ? i : defaultText;
        }
        return new PKMediaEntry().setId(entryId)
                .setName(entry.optString("name"))
                .setMediaType(PKMediaEntry.MediaEntryType.valueOf(entry.optString("type", "Vod")))
                .setDuration(entry.optLong("duration"))
                .setSources(sources)
                .setTracks(new PKTracks(audioTracks, textTracks, defaultAudio, defaultText));
    }
}
