/*
 * Snapshot of one download item's size, downloaded bytes and status, taken at construction and
 * turned into a JS map for getDownloadItems().
 */
package com.galterel.kalturaplayer;

import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.kaltura.dtg.DownloadItem;

class ItemDownloadInformation {

    private long fileSizeBytes;
    private long fileDownloadedBytes;
    private String status;

    ItemDownloadInformation(DownloadItem downloadItem) {
        this.fileSizeBytes = downloadItem.getEstimatedSizeBytes();
        this.fileDownloadedBytes = downloadItem.getDownloadedSizeBytes();
        // Collapses download states into the labels JS knows: NEW, INFO_LOADED and IN_PROGRESS all
        // read as IN_PROGRESS, FAILED reads as ERROR, and any state not listed reads as UNKNOWN.
        switch (downloadItem.getState()) {
            case NEW:
            case IN_PROGRESS:
            case INFO_LOADED:
                this.status = "IN_PROGRESS";
                break;
            case PAUSED:
                this.status = "PAUSED";
                break;
            case COMPLETED:
                this.status = "COMPLETED";
                break;
            case FAILED:
                this.status = "ERROR";
                break;
            default:
                this.status = "UNKNOWN";

        }
    }

    public WritableMap getAsWritableMap(){
        WritableMap userMap = new WritableNativeMap();
        // Sizes go out as doubles because WritableMap has no long type.
        userMap.putDouble("fileSizeBytes", fileSizeBytes);
        userMap.putDouble("fileDownloadedBytes", fileDownloadedBytes);
        userMap.putString("status", status);
        return userMap;
    }
}
