/*
 * Gives JavaScript offline download of media entries as a React Native module named
 * DownloadToGoManager, built on the Kaltura download-to-go ContentManager. Construction configures
 * and starts the ContentManager and registers one state listener, whose callbacks turn progress,
 * completion and failure into device events emitted to JS. download() loads items on a background
 * task, records them in itemMap, and either reports an error for an existing or live item or
 * creates the download item and loads its metadata. Listener callbacks and itemStateChanged then
 * start the transfer once metadata or item info is ready, while pause and remove act on items by
 * id.
 */
package com.galterel.kalturaplayer;

import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.UiThreadUtil;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.kaltura.dtg.ContentManager;
import com.kaltura.dtg.DownloadItem;
import com.kaltura.dtg.DownloadState;
import com.kaltura.dtg.DownloadStateListener;
import com.kaltura.dtg.Utils;
import com.kaltura.playkit.LocalAssetsManager;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DownloadToGoManager extends ReactContextBaseJavaModule {


    private static final String TAG = "DownloadToGoManager";

    /**
     * Static, so it holds the context of the most recently constructed module; the event senders
     * read this field rather than mContext.
     */
    private static ReactApplicationContext reactContext;
    private ReactApplicationContext mContext;

    /**
     * Set once by prepareContentManager(); the methods below dereference it without a null check.
     */
    private ContentManager contentManager;

    /**
     * Keyed by item id and filled only by download(); remove and state updates look items up
     * here. It is written on download()'s background task and read from listener and JS threads,
     * so it is synchronized.
     */
    private Map<String, Item> itemMap = Collections.synchronizedMap(new HashMap<String, Item>());
    private String applicationName = "MyApplication";
    private LocalAssetsManager localAssetsManager;


    /**
     * prepareContentManager() runs during construction, so the listener is registered and start()
     * requested before JS can call any method of this module.
     */
    DownloadToGoManager(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
        this.mContext = reactContext;
        prepareContentManager();

        localAssetsManager = new LocalAssetsManager(mContext);
    }

    @Override
    public String getName() {
        return "DownloadToGoManager";
    }

    @ReactMethod
    public void setApplicationName(String name) {
        this.applicationName = name;
    }

    @ReactMethod
    public void download(final String partnerId, final String ks, final String entryId) {
        Log.d(TAG, "download called");
                    AsyncTask.execute(new Runnable() {
                        @Override
                        public void run() {
                            // partnerId must be a decimal integer string; otherwise
                            // Integer.valueOf throws NumberFormatException inside the background
                            // task.
                            for (final Item item : ItemLoader.loadItems(Integer.valueOf(partnerId), ks, entryId)) {
                              if (item != null){
                                  // The media source id is set to entryId before the item is
                                  // stored under item.getId().
                                  item.getMediaSource().setId(entryId);
                                  itemMap.put(item.getId(), item);
                                  if (item.isLive){
                                      sendDownloadErrorEvent(item.getId(), ErrorData.ERROR_TRYING_TO_DOWNLOAD_LIVE_STREAM);
                                      // Returning ends the whole task, so items after a live one
                                      // in the loaded list are not processed.
                                      return;
                                  }

                                  DownloadItem downloadItem = getDownloadItem(item);
                                  // An existing download item is never restarted here: COMPLETED
                                  // gives error 1, FAILED gives error 3, and any other state, such
                                  // as PAUSED or IN_PROGRESS, gives error 2.
                                  if (downloadItem != null) {
                                      if (downloadItem.getState() == DownloadState.COMPLETED){
                                          sendDownloadErrorEvent(item.getId(), ErrorData.ERROR_DOWNLOAD_ALREADY_COMPLETED);
                                      } else if(downloadItem.getState() == DownloadState.FAILED){
                                          sendDownloadErrorEvent(item.getId(), ErrorData.ERROR_DOWNLOAD_WITH_ERROR);
                                      } else {
                                          sendDownloadErrorEvent(item.getId(), ErrorData.ERROR_DOWNLOAD_IN_PROGRESS);
                                      }
                                  } else {
                                      // Only items with no download item yet reach addAndLoad().
                                      addAndLoad(item);
                                  }
                              }
                            }
                        }
                    });
    }

    @ReactMethod
    public void removeDownload(final String entryId) {
        Log.d(TAG, "removeDownload");
        // An IllegalStateException from removeItem is reported as error 4 with the exception's
        // message instead of reaching JS as a failed call.
        try {
            contentManager.removeItem(entryId);
        } catch (IllegalStateException e){
            sendDownloadErrorEvent(entryId, ErrorData.ERROR_REMOVING_NOT_EXISTING_ITEM, e);
        }
    }

    @ReactMethod
    public void getDownloadItems(final Callback callback) {
        // Builds one map keyed by item id, each value the size, downloaded bytes and status
        // summary from ItemDownloadInformation, and passes it as the callback's single argument.
        WritableMap userMap = new WritableNativeMap();
        try {
            // Passing every DownloadState value asks for downloads in all states, finished and
            // failed included.
            List<DownloadItem> downloads = contentManager.getDownloads(DownloadState.values());
            for(DownloadItem downloadItem : downloads){
                ItemDownloadInformation info = new ItemDownloadInformation(downloadItem);
                userMap.putMap(downloadItem.getItemId(), info.getAsWritableMap());
            }
            callback.invoke(userMap);
        } catch (IllegalStateException e){
            // On IllegalStateException the callback is invoked with no arguments, so JS receives
            // undefined instead of a map.
            callback.invoke();
        }
    }

    /**
     * Configures, listens to and starts the ContentManager; its settings are written only while
     * isStarted() is false, so an already started manager keeps the settings it has.
     */
    private void prepareContentManager() {
        // protection from double initializing ContentManager
        if (contentManager != null) {
            return;
        }
        contentManager = ContentManager.getInstance(mContext);

        // First let's check if this is the first time we're using ContentManager.
        if (!contentManager.isStarted()) {
                //Initialize ContentManager settings.
                contentManager.getSettings().defaultHlsAudioBitrateEstimation = DemoParams.defaultHlsAudioBitrateEstimation;
                contentManager.getSettings().applicationName = mContext.getString(R.string.app_name);
                // Set maximum concurrent downloads to 4
                contentManager.getSettings().maxConcurrentDownloads = 4;
                // Set to not show downloaded items in media apps
                contentManager.getSettings().createNoMediaFileInDownloadsDir = true;
        }

        // add listeners
        contentManager.addDownloadStateListener(new DownloadStateListener() {

            @Override
            public void onDownloadComplete(DownloadItem item) {
                Log.d(TAG, "complete: " + item);
                sendDownloadCompletedEvent(item);
            }

            @Override
            public void onProgressChange(DownloadItem item, long downloadedBytes) {
                Log.d(TAG, "progress: " + downloadedBytes);
                // Start and progress callbacks both emit progressChanged with the current byte
                // counts; pause emits nothing to JS.
                sendProgressEvent(item);
            }

            @Override
            public void onDownloadStart(DownloadItem item) {
                Log.d(TAG, "start: " + item);
                sendProgressEvent(item);
            }

            @Override
            public void onDownloadPause(DownloadItem item) {
                Log.d(TAG, "pause: " + item);
            }

            @Override
            public void onDownloadFailure(DownloadItem item, Exception error) {
                Log.d(TAG, "failure: " + item);
                // Low disk space is told apart from other failures: it maps to error 5, anything
                // else to error 3, both with the exception message.
                if (error instanceof Utils.LowDiskSpaceException) {
                    sendDownloadErrorEvent(item.getItemId(), ErrorData.ERROR_LOW_DISK_SPACE, error);
                } else {
                    sendDownloadErrorEvent(item.getItemId(), ErrorData.ERROR_DOWNLOAD_WITH_ERROR, error);
                }
            }

            @Override
            public void onDownloadMetadata(DownloadItem item, Exception error) {
                Log.d(TAG, "meta: " + item);
                if (error == null) {
                    // No errors, lets start the download.
                    item.startDownload();
                } else {
                    // If there was an error, display a Toast.
                    UiThreadUtil.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(mContext, "Unable to download content file", Toast.LENGTH_SHORT).show();
                        }
                    });
                    // A metadata failure is reported with error id 3, and then the item is removed
                    // so a later download() creates it again.
                    sendDownloadErrorEvent(item.getItemId(), ErrorData.ERROR_DOWNLOAD_WITH_ERROR, error);
                    Log.e(TAG, "onDownloadMetadata failure: " + error.getMessage());
                    // Also, let's remove it from the download queue.
                    contentManager.removeItem(item.getItemId());
                }
            }

            @Override
            public void onTracksAvailable(DownloadItem item, DownloadItem.TrackSelector trackSelector) {
                Log.d(TAG, "tracks: " + item);

                List<DownloadItem.Track> availableVideoTracks = trackSelector.getAvailableTracks(DownloadItem.TrackType.VIDEO);

                // Pick the video track with the lowest bitrate, if any
                if (availableVideoTracks.size() != 0) {
                    // Collections.min with the bitrate comparator picks the lowest bitrate: for
                    // video tracks of 800000, 400000 and 1200000 bits per second, only the 400000
                    // track is selected. With no video tracks the video selection is left as the
                    // selector had it.
                    DownloadItem.Track lowestQualityTrack = Collections.min(availableVideoTracks, DownloadItem.Track.bitrateComparator);
                    trackSelector.setSelectedTracks(DownloadItem.TrackType.VIDEO,
                            Collections.singletonList(lowestQualityTrack)
                    );
                }

                // Audio tracks: select all available
                List<DownloadItem.Track> matchingAudioTracks = trackSelector.getAvailableTracks(DownloadItem.TrackType.AUDIO);
                trackSelector.setSelectedTracks(DownloadItem.TrackType.AUDIO, matchingAudioTracks);

                // Text tracks: select all available
                List<DownloadItem.Track> matchingTextTracks = trackSelector.getAvailableTracks(DownloadItem.TrackType.TEXT);
                trackSelector.setSelectedTracks(DownloadItem.TrackType.TEXT, matchingTextTracks);

            }
        });

        // Initialize downloadManager. Must be called to resume pending downloads.
        try {
            // onStarted replays each stored download through itemStateChanged, which only updates
            // entries already in itemMap, so downloads from an earlier run are not tracked as
            // Items until download() adds them.
            contentManager.start(new ContentManager.OnStartedListener() {
                @Override
                public void onStarted() {
                    // DownloadManager started, you can now query for the downloads.
                    List<DownloadItem> downloads = contentManager.getDownloads(DownloadState.values());
                    for (DownloadItem downloadItem : downloads) {
                        itemStateChanged(downloadItem);
                    }
                    Log.e(TAG, "Download list items = " + contentManager.getDownloads(DownloadState.values()).size());
                    Log.e(TAG, "Download list items " + contentManager.getDownloads(DownloadState.values()));
                }
            });
        } catch (IOException e) {
            // Failed to start() ContentManager.
            e.printStackTrace();
            // A start failure is reported only through the stack trace and a Toast; contentManager
            // stays assigned, so later calls still use it.
            Toast.makeText(mContext, "Failed to get ContentManager", Toast.LENGTH_LONG).show();
        }
    }

    @ReactMethod
    public void pause(String itemId) {
        Log.d(TAG, "pause called");
        // Precondition: itemId has a download item, from this process or a stored one.
        DownloadItem dlItem = contentManager.findItem(itemId);
        dlItem.pauseDownload();
    }

    @ReactMethod
    public void remove(String itemId) {
        Log.d(TAG, "remove called");
        Item item = itemMap.get(itemId);
        // A stored download from an earlier run has no Item. An Item stays in itemMap with its
        // sizes and state cleared, so download() can add it again.
        contentManager.removeItem(itemId);
        if (item != null) {
            item.downloadedSize = 0;
            item.estimatedSize = 0;
            item.downloadState = null;
        }
    }

    /**
     * Copies state and sizes from the download item onto the matching Item; a download item whose
     * id is not in itemMap is ignored. For an INFO_LOADED item it looks the download item up again
     * and starts it.
     */
    private void itemStateChanged(DownloadItem dlItem) {
        Item item = itemMap.get(dlItem.getItemId());
        if (item != null) {
            item.downloadState = dlItem.getState();
            item.estimatedSize = dlItem.getEstimatedSizeBytes();
            item.downloadedSize = dlItem.getDownloadedSizeBytes();

            // Start downloading as soon as the item info has been loaded
            if (item.downloadState == DownloadState.INFO_LOADED) {
                DownloadItem downloadItem = getDownloadItem(item);
                downloadItem.startDownload();
            }
        }
    }

    private boolean isItemCreated(Item item) {
        DownloadItem downloadItem = getDownloadItem(item);
        return downloadItem != null;
    }

    /**
     * Returns null when the ContentManager finds no item with this Item's id; download() relies on
     * that null to decide whether to create one.
     */
    private DownloadItem getDownloadItem(Item item) {
        return contentManager.findItem(item.getId());
    }

    void addAndLoad(Item item) {
        try {
            // creating the minimal item
            DownloadItem di = contentManager.createItem(item.getId(), item.getUrl());
            // Ask DownloadManager to load all info about the item.
            di.loadMetadata();
            // itemStateChanged runs right after loadMetadata() with the state the item has at that
            // moment, copying its sizes and starting it if its info is already loaded.
            itemStateChanged(di);
        } catch (final IOException e) {
            // This runs on download()'s background task, so the Toast is posted to the UI thread,
            // and JS gets error 3.
            UiThreadUtil.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(mContext, "Failed to add item: " + e.toString(), Toast.LENGTH_LONG).show();
                }
            });
            sendDownloadErrorEvent(item.getId(), ErrorData.ERROR_DOWNLOAD_WITH_ERROR, e);
            e.printStackTrace();
        }
    }

    private void sendProgressEvent(DownloadItem downloadItem) {
        // Events are dropped while no JS runtime is attached, so a listener callback firing
        // without an active bridge sends nothing.
        if (!reactContext.hasActiveCatalystInstance()) {
            return;
        }
        WritableMap params = Arguments.createMap();
        params.putString("entryId", downloadItem.getItemId());
        // Byte counts are longs but WritableMap takes doubles, so JS gets plain numbers; a double
        // holds every integer up to 2^53 exactly.
        params.putDouble("fileDownloadedBytes", downloadItem.getDownloadedSizeBytes());
        params.putDouble("fileSizeBytes", downloadItem.getEstimatedSizeBytes());

        if (reactContext != null) {
            reactContext
                    .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit("progressChanged", params);
        }
    }

    /**
     * Same payload as the progress event, sent under downloadedSuccessfully from
     * onDownloadComplete.
     */
    private void sendDownloadCompletedEvent(DownloadItem downloadItem) {
        if (!reactContext.hasActiveCatalystInstance()) {
            return;
        }
        WritableMap params = Arguments.createMap();
        params.putString("entryId", downloadItem.getItemId());
        params.putDouble("fileDownloadedBytes", downloadItem.getDownloadedSizeBytes());
        params.putDouble("fileSizeBytes", downloadItem.getEstimatedSizeBytes());

        if (reactContext != null) {
            reactContext
                    .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit("downloadedSuccessfully", params);
        }
    }


    /**
     * Resolves the ErrorData string resource through the context and sends it with the numeric id;
     * this variant adds the exception's message, so exception must not be null.
     */
    private void sendDownloadErrorEvent(String itemId, ErrorData errorData, Exception exception) {
        if (!reactContext.hasActiveCatalystInstance()) {
            return;
        }
        WritableMap params = Arguments.createMap();
        params.putString("message", exception.getMessage());
        params.putString("entryId", itemId);
        params.putString("customMessage", reactContext.getString(errorData.getCustomMessage()));
        params.putInt("errorId", errorData.getId());

        if (reactContext != null) {
            reactContext
                    .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit("errorOccurred", params);
        }
    }

    /**
     * Variant for errors this module finds itself, such as the state checks in download(); its
     * payload has no message key.
     */
    private void sendDownloadErrorEvent(String itemId, ErrorData errorData) {
        if (!reactContext.hasActiveCatalystInstance()) {
            return;
        }
        WritableMap params = Arguments.createMap();
        params.putString("entryId", itemId);
        params.putString("customMessage", reactContext.getString(errorData.getCustomMessage()));
        params.putInt("errorId", errorData.getId());

        if (reactContext != null) {
            reactContext
                    .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit("errorOccurred", params);
        }
    }

}
