package com.galterel.kalturaplayer;

import com.kaltura.dtg.DownloadState;
import com.kaltura.playkit.PKMediaSource;

/**
 * One loaded entry: the source chosen for it, its name and live flag, and the download state and
 * sizes that DownloadToGoManager copies onto it.
 */
class Item {
    private final PKMediaSource mediaSource;
    private final String name;
    final boolean isLive;

    DownloadState downloadState;
    long estimatedSize;
    long downloadedSize;

    Item(PKMediaSource mediaSource, String name, boolean isLive) {
        this.mediaSource = mediaSource;
        this.name = name;
        this.isLive = isLive;
    }

    PKMediaSource getMediaSource() {
        return mediaSource;
    }

    /**
     * The download is keyed by the media source id, which download() sets to the entry id.
     */
    String getId() {
        return mediaSource.getId();
    }

    String getUrl() {
        return mediaSource.getUrl();
    }

    @Override
    public String toString() {
        return name;
    }
}
