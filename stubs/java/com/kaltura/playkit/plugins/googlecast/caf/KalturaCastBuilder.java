/*
 * Stand-in for Kaltura's googlecast plugin's KalturaCastBuilder (served by no registry): the Cast
 * MediaInfo that asks the receiver for an entry, with the ks and the default languages in its
 * custom data.
 */
package com.kaltura.playkit.plugins.googlecast.caf;

import com.google.android.gms.cast.MediaInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class KalturaCastBuilder extends CAFCastBuilder {
    private String ks;
    private String mediaEntryId;
    private String defaultTextLanguageCode;
    private String defaultAudioLanguageCode;
    private StreamType streamType = StreamType.VOD;

    public KalturaCastBuilder setKs(String ks) {
        this.ks = ks;
        return this;
    }

    public KalturaCastBuilder setMediaEntryId(String mediaEntryId) {
        this.mediaEntryId = mediaEntryId;
        return this;
    }

    public KalturaCastBuilder setDefaultTextLangaugeCode(String languageCode) {
        this.defaultTextLanguageCode = languageCode;
        return this;
    }

    public KalturaCastBuilder setDefaultAudioLangaugeCode(String languageCode) {
        this.defaultAudioLanguageCode = languageCode;
        return this;
    }

    public KalturaCastBuilder setStreamType(StreamType streamType) {
        this.streamType = streamType;
        return this;
    }

    public MediaInfo build() {
        JSONObject customData = new JSONObject();
        try {
            customData.put("ks", ks);
            customData.put("textLanguage", defaultTextLanguageCode);
            customData.put("audioLanguage", defaultAudioLanguageCode);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return new MediaInfo.Builder(mediaEntryId)
                .setStreamType(streamType == StreamType.LIVE ? MediaInfo.STREAM_TYPE_LIVE : MediaInfo.STREAM_TYPE_BUFFERED)
                .setCustomData(customData)
                .build();
    }
}
