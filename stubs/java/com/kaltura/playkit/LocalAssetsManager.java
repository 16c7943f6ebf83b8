/*
 * Stand-in for Kaltura Playkit's LocalAssetsManager: a media source on what was downloaded into a
 * folder, its local HLS master playlist or else the media file there.
 */
package com.kaltura.playkit;

import android.content.Context;

import java.io.File;
import java.util.Arrays;

public class LocalAssetsManager {
    private static final String MASTER_PLAYLIST = "master.m3u8";

    public LocalAssetsManager(Context context) {
    }

    public PKMediaSource getLocalMediaSource(String assetId, String localAssetPath) {
        File asset = new File(localAssetPath);
        if (asset.isDirectory()) {
            File[] files = asset.listFiles();
            Arrays.sort(files);
            File master = new File(asset, MASTER_PLAYLIST);
            asset = master.exists() ? master : null;
            for (File file : files) {
                if (asset == null && file.isFile() && PKMediaFormat.valueOfUrl(file.getName()) != null) {
                    asset = file;
                }
            }
        }
        String path = asset == null ? null : asset.getAbsolutePath();
        return new PKMediaSource().setId(assetId).setUrl(path)
                .setMediaFormat(path == null ? null : PKMediaFormat.valueOfUrl(path));
    }
}
