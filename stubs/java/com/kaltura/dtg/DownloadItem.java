/*
 * Stand-in for Kaltura's download-to-go DownloadItem (served by no registry), doing the work.
 * loadMetadata reads the content URL (http, or a file): an HLS master playlist gives its variants
 * as video tracks and its audio and subtitle renditions as audio and text tracks, a media
 * playlist or a plain media file one video track. Once the listener has selected tracks, the
 * local playlists are written and the size is estimated (bitrate times duration for HLS, the
 * length of a plain file). startDownload fetches the selected files into the item's folder on a
 * background thread; pauseDownload stops it at PAUSED.
 */
package com.kaltura.dtg;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DownloadItem {
    private static final String ITEM_FILE = "item.json";
    private static final String MASTER_PLAYLIST = "master.m3u8";
    private static final int PROGRESS_STEP_BYTES = 64 * 1024;
    private static final Pattern ATTRIBUTE = Pattern.compile("([A-Z0-9-]+)=(\"[^\"]*\"|[^,]*)");

    public enum TrackType {
        VIDEO, AUDIO, TEXT
    }

    /**
     * Unlike Kaltura's Track, which offers getters such as getType and getBitrate, this one has
     * none. A listener can order tracks only with bitrateComparator and group them only by the
     * type it asked getAvailableTracks for.
     */
    public static class Track {
        public static final Comparator<Track> bitrateComparator = new Comparator<Track>() {
            @Override
            public int compare(Track a, Track b) {
                return Long.compare(a.bitrate, b.bitrate);
            }
        };

        private final TrackType type;
        private final long bitrate;
        private final String uri;
        /** The master playlist line that names the track, or -1. */
        private final int masterLine;

        Track(TrackType type, long bitrate, String uri, int masterLine) {
            this.type = type;
            this.bitrate = bitrate;
            this.uri = uri;
            this.masterLine = masterLine;
        }
    }

    /**
     * Unlike Kaltura's TrackSelector, this one offers no way to read back the current selection.
     * Choices made through setSelectedTracks take effect once every listener has returned from
     * onTracksAvailable.
     */
    public interface TrackSelector {
        List<Track> getAvailableTracks(TrackType type);

        void setSelectedTracks(TrackType type, List<Track> tracks);
    }

    private final ContentManager contentManager;
    private final File dataDir;
    private final String itemId;
    private final String contentURL;
    private volatile DownloadState state = DownloadState.NEW;
    private volatile long estimatedSizeBytes;
    private volatile long downloadedSizeBytes;
    /** What to fetch: pairs of remote URL and path in the item's folder. */
    private final List<String[]> files = new ArrayList<>();
    private int filesDone;
    private volatile boolean pauseRequested;
    private volatile boolean deleted;

    DownloadItem(ContentManager contentManager, File dataDir, String itemId, String contentURL) {
        this.contentManager = contentManager;
        this.dataDir = dataDir;
        this.itemId = itemId;
        this.contentURL = contentURL;
    }

    public String getItemId() {
        return itemId;
    }

    public DownloadState getState() {
        return state;
    }

    public long getEstimatedSizeBytes() {
        return estimatedSizeBytes;
    }

    public long getDownloadedSizeBytes() {
        return downloadedSizeBytes;
    }

    File getDataDir() {
        return dataDir;
    }

    public void loadMetadata() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    readMetadata();
                } catch (IOException | RuntimeException e) {
                    for (DownloadStateListener listener : contentManager.listeners) {
                        listener.onDownloadMetadata(DownloadItem.this, e);
                    }
                    return;
                }
                for (DownloadStateListener listener : contentManager.listeners) {
                    listener.onDownloadMetadata(DownloadItem.this, null);
                }
            }
        }, "dtg-metadata-" + itemId).start();
    }

    private void readMetadata() throws IOException {
        URLConnection connection = open(contentURL);
        byte[] head;
        try (InputStream in = connection.getInputStream()) {
            head = readUpTo(in, 7);
            if (!new String(head, StandardCharsets.UTF_8).equals("#EXTM3U")) {
                files.clear();
                files.add(new String[]{contentURL, fileName(contentURL, "media")});
                Track video = new Track(TrackType.VIDEO, 0, contentURL, -1);
                selectTracks(Arrays.asList(video), null);
                long length = connection.getContentLengthLong();
                if (length < 0) {
                    throw new IOException("The length of " + contentURL + " is unknown");
                }
                setInfoLoaded(length);
                return;
            }
            String master = "#EXTM3U" + new String(readUpTo(in, Integer.MAX_VALUE), StandardCharsets.UTF_8);
            loadHls(master.split("\r?\n"));
        }
    }

    private void loadHls(String[] lines) throws IOException {
        List<Track> tracks = new ArrayList<>();
        for (int i = 0; i < lines.length; i++) {
            Map<String, String> attributes = attributes(lines[i]);
            if (lines[i].startsWith("#EXT-X-STREAM-INF:") && i + 1 < lines.length) {
                tracks.add(new Track(TrackType.VIDEO, Long.parseLong(attributes.get("BANDWIDTH")),
                        resolve(contentURL, lines[i + 1].trim()), i));
            } else if (lines[i].startsWith("#EXT-X-MEDIA:") && attributes.containsKey("URI")) {
                boolean audio = "AUDIO".equals(attributes.get("TYPE"));
                if (audio || "SUBTITLES".equals(attributes.get("TYPE"))) {
                    tracks.add(new Track(audio ? TrackType.AUDIO : TrackType.TEXT,
                            audio ? contentManager.getSettings().defaultHlsAudioBitrateEstimation : 0,
                            resolve(contentURL, attributes.get("URI")), i));
                }
            }
        }
        if (tracks.isEmpty()) {
            tracks.add(new Track(TrackType.VIDEO, 0, contentURL, -1));
        }
        List<Track> selected = new ArrayList<>();
        selectTracks(tracks, selected);

        files.clear();
        long estimate = 0;
        String[] localMaster = lines.clone();
        boolean[] keep = new boolean[lines.length];
        Arrays.fill(keep, true);
        for (Track track : tracks) {
            if (track.masterLine >= 0) {
                keep[track.masterLine] = selected.contains(track);
                if (track.type == TrackType.VIDEO) {
                    keep[track.masterLine + 1] = keep[track.masterLine];
                }
            }
        }
        for (int t = 0; t < selected.size(); t++) {
            Track track = selected.get(t);
            String dir = track.type.name().toLowerCase() + "-" + t;
            estimate += track.bitrate * writeMediaPlaylist(track.uri, dir) / 8;
            String local = dir + "/index.m3u8";
            if (track.masterLine < 0) {
                localMaster = new String[]{"#EXTM3U", "#EXT-X-STREAM-INF:BANDWIDTH=" + track.bitrate, local};
                keep = new boolean[]{true, true, true};
            } else if (track.type == TrackType.VIDEO) {
                localMaster[track.masterLine + 1] = local;
            } else {
                localMaster[track.masterLine] = lines[track.masterLine].replaceFirst("URI=\"[^\"]*\"", "URI=\"" + local + "\"");
            }
        }
        StringBuilder master = new StringBuilder();
        for (int i = 0; i < localMaster.length; i++) {
            if (keep[i]) {
                master.append(localMaster[i]).append('\n');
            }
        }
        write(new File(dataDir, MASTER_PLAYLIST), master.toString());
        setInfoLoaded(estimate);
    }

    /** Writes the local copy of a media playlist and plans its segments; returns its seconds. */
    private double writeMediaPlaylist(String playlistUrl, String dir) throws IOException {
        String[] lines;
        try (InputStream in = open(playlistUrl).getInputStream()) {
            lines = new String(readUpTo(in, Integer.MAX_VALUE), StandardCharsets.UTF_8).split("\r?\n");
        }
        double seconds = 0;
        StringBuilder local = new StringBuilder();
        for (String line : lines) {
            if (line.startsWith("#EXTINF:")) {
                seconds += Double.parseDouble(line.substring(8).split(",")[0]);
            }
            if (line.startsWith("#EXT-X-MAP:")) {
                String name = "init-" + fileName(attributes(line).get("URI"), "init");
                files.add(new String[]{resolve(playlistUrl, attributes(line).get("URI")), dir + "/" + name});
                line = line.replaceFirst("URI=\"[^\"]*\"", "URI=\"" + name + "\"");
            } else if (!line.startsWith("#") && !line.trim().isEmpty()) {
                String name = files.size() + "-" + fileName(line.trim(), "segment");
                files.add(new String[]{resolve(playlistUrl, line.trim()), dir + "/" + name});
                line = name;
            }
            local.append(line).append('\n');
        }
        write(new File(dataDir, dir + "/index.m3u8"), local.toString());
        return seconds;
    }

    private void selectTracks(List<Track> tracks, final List<Track> selected) {
        final Map<TrackType, List<Track>> available = new EnumMap<>(TrackType.class);
        final Map<TrackType, List<Track>> chosen = new EnumMap<>(TrackType.class);
        for (TrackType type : TrackType.values()) {
            available.put(type, new ArrayList<Track>());
            chosen.put(type, new ArrayList<Track>());
        }
        for (Track track : tracks) {
            available.get(track.type).add(track);
        }
        // By default the first video track and every audio and text track.
        chosen.get(TrackType.VIDEO).add(tracks.get(0));
        chosen.get(TrackType.AUDIO).addAll(available.get(TrackType.AUDIO));
        chosen.get(TrackType.TEXT).addAll(available.get(TrackType.TEXT));
        TrackSelector selector = new TrackSelector() {
            @Override
            public List<Track> getAvailableTracks(TrackType type) {
                return new ArrayList<>(available.get(type));
            }

            @Override
            public void setSelectedTracks(TrackType type, List<Track> tracks) {
                chosen.put(type, new ArrayList<>(tracks));
            }
        };
        for (DownloadStateListener listener : contentManager.listeners) {
            listener.onTracksAvailable(this, selector);
        }
        if (selected != null) {
            for (TrackType type : TrackType.values()) {
                selected.addAll(chosen.get(type));
            }
        }
    }

    private void setInfoLoaded(long estimate) throws IOException {
        estimatedSizeBytes = estimate;
        filesDone = 0;
        downloadedSizeBytes = 0;
        state = DownloadState.INFO_LOADED;
        save();
    }

    public synchronized void startDownload() {
        if (state != DownloadState.INFO_LOADED && state != DownloadState.PAUSED) {
            return;
        }
        long needed = estimatedSizeBytes - downloadedSizeBytes;
        dataDir.mkdirs();
        long free = dataDir.getUsableSpace();
        if (needed > free) {
            fail(new Utils.LowDiskSpaceException(needed, free));
            return;
        }
        pauseRequested = false;
        state = DownloadState.IN_PROGRESS;
        saveQuietly();
        for (DownloadStateListener listener : contentManager.listeners) {
            listener.onDownloadStart(this);
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                download();
            }
        }, "dtg-download-" + itemId).start();
    }

    public synchronized void pauseDownload() {
        if (state == DownloadState.IN_PROGRESS) {
            pauseRequested = true;
        }
    }

    private void download() {
        long completedBytes = downloadedSizeBytes;
        try {
            while (filesDone < files.size()) {
                String[] file = files.get(filesDone);
                File target = new File(dataDir, file[1]);
                target.getParentFile().mkdirs();
                long fileBytes = 0;
                long reported = 0;
                try (InputStream in = open(file[0]).getInputStream(); OutputStream out = new FileOutputStream(target)) {
                    byte[] buffer = new byte[16 * 1024];
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        if (deleted) {
                            return;
                        }
                        if (pauseRequested) {
                            downloadedSizeBytes = completedBytes;
                            state = DownloadState.PAUSED;
                            saveQuietly();
                            for (DownloadStateListener listener : contentManager.listeners) {
                                listener.onDownloadPause(this);
                            }
                            return;
                        }
                        out.write(buffer, 0, n);
                        fileBytes += n;
                        downloadedSizeBytes = completedBytes + fileBytes;
                        if (fileBytes - reported >= PROGRESS_STEP_BYTES) {
                            reported = fileBytes;
                            progress();
                        }
                    }
                }
                completedBytes += fileBytes;
                filesDone++;
                saveQuietly();
                progress();
            }
            state = DownloadState.COMPLETED;
            save();
        } catch (IOException e) {
            if (!deleted) {
                downloadedSizeBytes = completedBytes;
                fail(e);
            }
            return;
        }
        for (DownloadStateListener listener : contentManager.listeners) {
            listener.onDownloadComplete(this);
        }
    }

    private void progress() {
        for (DownloadStateListener listener : contentManager.listeners) {
            listener.onProgressChange(this, downloadedSizeBytes);
        }
    }

    private void fail(Exception error) {
        state = DownloadState.FAILED;
        saveQuietly();
        for (DownloadStateListener listener : contentManager.listeners) {
            listener.onDownloadFailure(this, error);
        }
    }

    void delete() {
        deleted = true;
        pauseRequested = true;
        deleteRecursively(dataDir);
    }

    private static void deleteRecursively(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        file.delete();
    }

    void save() throws IOException {
        if (deleted) {
            return;
        }
        try {
            JSONArray plan = new JSONArray();
            for (String[] file : files) {
                plan.put(new JSONArray(Arrays.asList(file)));
            }
            JSONObject json = new JSONObject().put("id", itemId).put("url", contentURL).put("state", state.name())
                    .put("estimatedSize", estimatedSizeBytes).put("downloadedSize", downloadedSizeBytes)
                    .put("filesDone", filesDone).put("files", plan);
            write(new File(dataDir, ITEM_FILE), json.toString());
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private void saveQuietly() {
        try {
            save();
        } catch (IOException ignored) {
        }
    }

    static DownloadItem read(ContentManager contentManager, File dataDir) {
        try {
            JSONObject json = new JSONObject(new String(Files.readAllBytes(new File(dataDir, ITEM_FILE).toPath()), StandardCharsets.UTF_8));
            DownloadItem item = new DownloadItem(contentManager, dataDir, json.getString("id"), json.getString("url"));
            item.state = DownloadState.valueOf(json.getString("state"));
            // A download that was running when the process ended goes on when it is started again.
            if (item.state == DownloadState.IN_PROGRESS) {
                item.state = DownloadState.PAUSED;
            }
            item.estimatedSizeBytes = json.getLong("estimatedSize");
            item.downloadedSizeBytes = json.getLong("downloadedSize");
            item.filesDone = json.getInt("filesDone");
            JSONArray plan = json.getJSONArray("files");
            for (int i = 0; i < plan.length(); i++) {
                item.files.add(new String[]{plan.getJSONArray(i).getString(0), plan.getJSONArray(i).getString(1)});
            }
            return item;
        } catch (IOException | JSONException e) {
            return null;
        }
    }

    /** A URL as it is, or a file path as a file: URL. */
    private static String asUrl(String urlOrPath) {
        return urlOrPath.matches("^[a-zA-Z][a-zA-Z0-9+.-]*:.*") ? urlOrPath : new File(urlOrPath).toURI().toString();
    }

    private static URLConnection open(String url) throws IOException {
        url = asUrl(url);
        URLConnection connection = new URL(url).openConnection();
        if (connection instanceof HttpURLConnection && ((HttpURLConnection) connection).getResponseCode() >= 400) {
            throw new IOException(url + " answered " + ((HttpURLConnection) connection).getResponseCode());
        }
        return connection;
    }

    private static byte[] readUpTo(InputStream in, int limit) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; out.size() < limit && (n = in.read(buffer, 0, Math.min(buffer.length, limit - out.size()))) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    private static Map<String, String> attributes(String line) {
        Map<String, String> attributes = new java.util.HashMap<>();
        Matcher matcher = ATTRIBUTE.matcher(line.substring(line.indexOf(':') + 1));
        while (matcher.find()) {
            attributes.put(matcher.group(1), matcher.group(2).replace("\"", ""));
        }
        return attributes;
    }

    private static String resolve(String base, String uri) {
        return URI.create(asUrl(base)).resolve(uri).toString();
    }

    private static String fileName(String url, String fallback) {
        String path = url.split("[?#]")[0];
        String name = path.substring(path.lastIndexOf('/') + 1);
        return name.isEmpty() ? fallback : name;
    }

    @Override
    public String toString() {
        return "DownloadItem{" + itemId + ", " + state + "}";
    }
}
