/*
 * Fixed error codes sent to JS in errorOccurred events, each pairing the numeric errorId with a
 * string resource id for its customMessage.
 */
package com.galterel.kalturaplayer;

enum ErrorData {
    ERROR_DOWNLOAD_ALREADY_COMPLETED(1, R.string.error_download_already_completed),
    ERROR_DOWNLOAD_IN_PROGRESS(2, R.string.error_download_in_progress),
    ERROR_DOWNLOAD_WITH_ERROR(3, R.string.error_download_with_error),
    ERROR_REMOVING_NOT_EXISTING_ITEM(4, R.string.error_removing_not_existing_item),
    ERROR_LOW_DISK_SPACE(5, R.string.error_low_disc_space),
    ERROR_TRYING_TO_DOWNLOAD_LIVE_STREAM(6, R.string.error_trying_to_download_live_stream);

    /**
     * The numbers 1 to 6 are the values JS sees; customMessage is a resource id that the sender
     * resolves to text.
     */
    private int id;
    private int customMessage;

    ErrorData(int id, int customMessage) {
        this.id = id;
        this.customMessage = customMessage;
    }

    public int getId() {
        return id;
    }

    public int getCustomMessage() {
        return customMessage;
    }
}
