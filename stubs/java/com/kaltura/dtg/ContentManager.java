/*
 * Stand-in for Kaltura's download-to-go ContentManager (served by no registry), doing the work:
 * one per process, it keeps each download in a folder of its own under the app's files folder,
 * with the item's state and sizes in item.json there, and tells its listeners what happens.
 */
package com.kaltura.dtg;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class ContentManager {
    private static ContentManager instance;

    public static class Settings {
        public int defaultHlsAudioBitrateEstimation = 64000;
        public String applicationName = "";
        public int maxConcurrentDownloads = 1;
        public boolean createNoMediaFileInDownloadsDir;
    }

    public interface OnStartedListener {
        void onStarted();
    }

    private final Settings settings = new Settings();
    private final File itemsDir;
    private final Map<String, DownloadItem> items = new LinkedHashMap<>();
    final List<DownloadStateListener> listeners = new CopyOnWriteArrayList<>();
    private volatile boolean started;

    private ContentManager(Context context) {
        itemsDir = new File(context.getFilesDir(), "dtg/items");
        File[] dirs = itemsDir.listFiles();
        if (dirs != null) {
            Arrays.sort(dirs);
            for (File dir : dirs) {
                DownloadItem item = DownloadItem.read(this, dir);
                if (item != null) {
                    items.put(item.getItemId(), item);
                }
            }
        }
    }

    public static synchronized ContentManager getInstance(Context context) {
        if (instance == null) {
            instance = new ContentManager(context.getApplicationContext());
        }
        return instance;
    }

    public Settings getSettings() {
        return settings;
    }

    public boolean isStarted() {
        return started;
    }

    public void start(OnStartedListener listener) throws IOException {
        if (!itemsDir.isDirectory() && !itemsDir.mkdirs()) {
            throw new IOException("Cannot create " + itemsDir);
        }
        if (settings.createNoMediaFileInDownloadsDir) {
            new File(itemsDir, ".nomedia").createNewFile();
        }
        started = true;
        // Unlike Kaltura's manager, which starts a background service and calls onStarted later,
        // this one calls it on the caller's thread before start returns.
        listener.onStarted();
    }

    public void addDownloadStateListener(DownloadStateListener listener) {
        listeners.add(listener);
    }

    public synchronized DownloadItem createItem(String itemId, String contentURL) throws IOException {
        if (items.containsKey(itemId)) {
            return null;
        }
        DownloadItem item = new DownloadItem(this, new File(itemsDir, itemId), itemId, contentURL);
        item.save();
        items.put(itemId, item);
        return item;
    }

    public synchronized DownloadItem findItem(String itemId) {
        return items.get(itemId);
    }

    public synchronized List<DownloadItem> getDownloads(DownloadState... states) {
        if (!started) {
            throw new IllegalStateException("ContentManager is not started");
        }
        List<DownloadState> wanted = Arrays.asList(states);
        List<DownloadItem> downloads = new ArrayList<>();
        for (DownloadItem item : items.values()) {
            if (wanted.contains(item.getState())) {
                downloads.add(item);
            }
        }
        return downloads;
    }

    public void removeItem(String itemId) {
        DownloadItem item;
        synchronized (this) {
            item = items.remove(itemId);
        }
        if (item == null) {
            throw new IllegalStateException("No download item " + itemId);
        }
        item.delete();
    }

    /** The item's folder once it is downloaded, else null. */
    public synchronized File getLocalFile(String itemId) {
        DownloadItem item = items.get(itemId);
        return item != null && item.getState() == DownloadState.COMPLETED ? item.getDataDir() : null;
    }
}
