/*
 * Stand-in for Kaltura's download-to-go library (served by no registry): a download's states.
 */
package com.kaltura.dtg;

public enum DownloadState {
    NEW, INFO_LOADED, IN_PROGRESS, PAUSED, COMPLETED, FAILED
}
