/*
 * Robolectric tests that drive the download module through JavaScript calls and check the device
 * events it emits, the files it leaves on disk and the toasts it shows. setUp serves two HLS
 * streams from a local server and writes a JSON catalogue of four entries, which the media
 * provider reads through a system property. It then resets the content manager singleton before
 * starting a new runtime. Each test calls download, polls for events, and reads the errorId of the
 * latest errorOccurred event. tearDown closes the runtime and the server and clears the property,
 * so tests do not leak into one another.
 */
package com.galterel.kalturaplayer;

import android.content.Intent;

import com.facebook.react.bridge.ReadableMap;
import com.galterel.attevents.jsruntime.JsApp;
import com.galterel.testing.LocalServer;
import com.kaltura.dtg.ContentManager;
import com.kaltura.playkit.Player;
import com.kaltura.playkit.providers.ovp.KalturaOvpMediaProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DownloadToGoManagerTest {
    /**
     * The master playlist has two video variants, at bandwidth 800000 and 200000, which share one
     * audio and one subtitle rendition. The tests expect only the 200000 variant to be kept,
     * together with both renditions.
     */
    private static final String MASTER = "#EXTM3U\n"
            + "#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"aud\",LANGUAGE=\"en\",NAME=\"English\",DEFAULT=YES,URI=\"audio/index.m3u8\"\n"
            + "#EXT-X-MEDIA:TYPE=SUBTITLES,GROUP-ID=\"subs\",LANGUAGE=\"de\",NAME=\"Deutsch\",URI=\"subs/index.m3u8\"\n"
            + "#EXT-X-STREAM-INF:BANDWIDTH=800000,AUDIO=\"aud\",SUBTITLES=\"subs\"\n"
            + "high/index.m3u8\n"
            + "#EXT-X-STREAM-INF:BANDWIDTH=200000,AUDIO=\"aud\",SUBTITLES=\"subs\"\n"
            + "low/index.m3u8\n";
    /**
     * Every media playlist, whether video, audio or subtitle, lists the same two segments. Each
     * segment is served as 100 KiB of zeros, so one rendition comes to 200 KiB.
     */
    private static final String MEDIA = "#EXTM3U\n#EXT-X-TARGETDURATION:4\n"
            + "#EXTINF:4.0,\nseg0.ts\n#EXTINF:4.0,\nseg1.ts\n#EXT-X-ENDLIST\n";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private LocalServer server;
    private JsApp js;

    @Before
    public void setUp() throws Exception {
        // Clears the static singleton so the runtime started below builds a content manager for
        // this test's application and does not reuse one from an earlier test.
        ReflectionHelpers.setStaticField(ContentManager.class, "instance", null);
        server = new LocalServer();
        server.files.put("/hls/master.m3u8", MASTER.getBytes(StandardCharsets.UTF_8));
        // Prefixing the digits turns the bandwidths into 90000000800000 and 90000000200000. The
        // size estimate then becomes far larger than any free space, which is what the test for
        // error 5 relies on.
        server.files.put("/huge/master.m3u8", MASTER.replace("BANDWIDTH=", "BANDWIDTH=90000000").getBytes(StandardCharsets.UTF_8));
        // The same playlist and segments are served under both roots for every rendition
        // directory, so the two streams differ only in their master playlists.
        for (String dir : new String[]{"high", "low", "audio", "subs"}) {
            for (String media : new String[]{"/hls/", "/huge/"}) {
                server.files.put(media + dir + "/index.m3u8", MEDIA.getBytes(StandardCharsets.UTF_8));
                server.files.put(media + dir + "/seg0.ts", new byte[100 * 1024]);
                server.files.put(media + dir + "/seg1.ts", new byte[100 * 1024]);
            }
        }
        // The entry 1_gone points at a path the server never stores, and 1_live reuses the VOD
        // stream but is typed Live, so only its type can make it fail.
        File catalogue = folder.newFile("catalogue.json");
        Files.write(catalogue.toPath(), ("{"
                + "\"1_vod\": {\"type\": \"Vod\", \"sources\": [{\"format\": \"hls\", \"url\": \"" + server.url("/hls/master.m3u8") + "\"}]},"
                + "\"1_huge\": {\"type\": \"Vod\", \"sources\": [{\"format\": \"hls\", \"url\": \"" + server.url("/huge/master.m3u8") + "\"}]},"
                + "\"1_gone\": {\"type\": \"Vod\", \"sources\": [{\"format\": \"hls\", \"url\": \"" + server.url("/gone/master.m3u8") + "\"}]},"
                + "\"1_live\": {\"type\": \"Live\", \"sources\": [{\"format\": \"hls\", \"url\": \"" + server.url("/hls/master.m3u8") + "\"}]}"
                + "}").getBytes(StandardCharsets.UTF_8));
        System.setProperty(KalturaOvpMediaProvider.CATALOGUE_PROPERTY, catalogue.getPath());
        // The runtime starts last, after the server and the catalogue property are in place.
        js = new JsApp(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        js.close();
        server.close();
        System.clearProperty(KalturaOvpMediaProvider.CATALOGUE_PROPERTY);
    }

    private void download(String entryId) throws Exception {
        // Every test uses the same partner id and session arguments; only the entry id varies.
        js.call("DownloadToGoManager", "download", "42", "ks-1", entryId);
    }

    /**
     * Polls for up to 10 seconds until at least count events have arrived. It returns every event
     * with that name so far, which can be more than count.
     */
    private List<ReadableMap> awaitEvents(final String name, final int count) throws Exception {
        JsApp.await(() -> js.deviceEvents(name).size() >= count, 10000);
        return js.deviceEvents(name);
    }

    private int lastError() throws Exception {
        // Reads the most recent error. With no error events the list is empty, and get(-1) throws
        // IndexOutOfBoundsException.
        List<ReadableMap> errors = js.deviceEvents("errorOccurred");
        return errors.get(errors.size() - 1).getInt("errorId");
    }

    @Test
    public void downloadsTheLowestVideoWithAllAudioAndText() throws Exception {
        download("1_vod");
        ReadableMap done = awaitEvents("downloadedSuccessfully", 1).get(0);
        assertEquals("1_vod", done.getString("entryId"));
        // Three renditions (low video, audio, subtitles) times two segments of 100 KiB each gives
        // 3 * 200 * 1024 = 614400 bytes.
        assertEquals(3 * 200 * 1024, done.getDouble("fileDownloadedBytes"), 0);
        // (200000 + 64000) * 8 / 8 comes to 264000, the same estimated size that the paused test
        // expects.
        assertEquals((200000 + 64000) * 8 / 8, done.getDouble("fileSizeBytes"), 0);
        assertFalse(js.deviceEvents("progressChanged").isEmpty());

        // The rewritten master playlist is read from the download's local directory, to prove that
        // the 800000 variant was dropped from the stored copy.
        File dir = ContentManager.getInstance(RuntimeEnvironment.getApplication()).getLocalFile("1_vod");
        String master = new String(Files.readAllBytes(new File(dir, "master.m3u8").toPath()), StandardCharsets.UTF_8);
        assertTrue(master.contains("BANDWIDTH=200000"));
        assertFalse(master.contains("BANDWIDTH=800000"));
        assertTrue(master.contains("TYPE=AUDIO") && master.contains("TYPE=SUBTITLES"));

        // Asking again for an entry that has already finished must report error 1, not start a
        // second download.
        download("1_vod");
        awaitEvents("errorOccurred", 1);
        assertEquals(1, lastError());
    }

    @Test
    public void aLiveEntryIsRefused() throws Exception {
        download("1_live");
        awaitEvents("errorOccurred", 1);
        // A live entry is refused with error 6 before any download starts.
        assertEquals(6, lastError());
    }

    @Test
    public void aRunningDownloadPausesAndIsReportedInProgressAndPaused() throws Exception {
        CountDownLatch gate = new CountDownLatch(1);
        // The latch holds the request for the low variant's second segment, so the download stalls
        // partway through and stays in progress.
        server.gates.put("/hls/low/seg1.ts", gate);
        download("1_vod");
        awaitEvents("progressChanged", 2);
        // A second request while the first is still running reports error 2.
        download("1_vod");
        awaitEvents("errorOccurred", 1);
        assertEquals(2, lastError());

        js.call("DownloadToGoManager", "pause", "1_vod");
        // The latch is released only after the pause call, so the stalled segment finishes into a
        // paused download.
        gate.countDown();
        final JsApp.JsCallback callback = new JsApp.JsCallback();
        // getDownloadItems answers through the callback with a map keyed by entry id. The loop
        // re-queries until this entry's status reads PAUSED.
        JsApp.await(() -> {
            js.call("DownloadToGoManager", "getDownloadItems", callback);
            return "PAUSED".equals(((ReadableMap) callback.args[0]).getMap("1_vod").getString("status"));
        }, 10000);
        ReadableMap info = ((ReadableMap) callback.args[0]).getMap("1_vod");
        assertEquals(264000, info.getDouble("fileSizeBytes"), 0);
        // 100 * 1024 = 102400 bytes, the size of one segment, is the amount expected to be counted
        // once paused.
        assertEquals(100 * 1024, info.getDouble("fileDownloadedBytes"), 0);
    }

    @Test
    public void aFailedDownloadIsReportedAndNotRestarted() throws Exception {
        // With one audio segment missing from the server, the download cannot complete.
        server.files.remove("/hls/audio/seg1.ts");
        download("1_vod");
        awaitEvents("errorOccurred", 1);
        assertEquals(3, lastError());
        // Retrying a failed entry reports error 3 again rather than restarting the download.
        download("1_vod");
        awaitEvents("errorOccurred", 2);
        assertEquals(3, lastError());
    }

    @Test
    public void unreadableMetadataShowsTheToastAndRemovesTheItem() throws Exception {
        // The master playlist for 1_gone is never served, so its metadata cannot be read. That
        // yields error 3, a toast, and no stored item.
        download("1_gone");
        awaitEvents("errorOccurred", 1);
        assertEquals(3, lastError());
        JsApp.await(() -> ShadowToast.getLatestToast() != null, 5000);
        assertEquals("Unable to download content file", ShadowToast.getTextOfLatestToast());
        assertNull(ContentManager.getInstance(RuntimeEnvironment.getApplication()).findItem("1_gone"));
    }

    @Test
    public void tooLittleSpaceFailsTheDownload() throws Exception {
        download("1_huge");
        awaitEvents("errorOccurred", 1);
        // The huge bandwidths from setUp make the estimate exceed free space, which fails with
        // error 5.
        assertEquals(5, lastError());
    }

    @Test
    public void removingDeletesTheDownloadAndAnUnknownOneIsError4() throws Exception {
        download("1_vod");
        awaitEvents("downloadedSuccessfully", 1);
        ContentManager contentManager = ContentManager.getInstance(RuntimeEnvironment.getApplication());
        File dir = contentManager.getLocalFile("1_vod");
        // remove deletes both the files on disk and the stored item.
        js.call("DownloadToGoManager", "remove", "1_vod");
        assertFalse(dir.exists());
        assertNull(contentManager.findItem("1_vod"));

        // removeDownload for an entry that no longer exists reports error 4.
        js.call("DownloadToGoManager", "removeDownload", "1_vod");
        assertEquals(4, lastError());
    }

    @Test
    public void afterARestartPauseAndRemoveFindTheStoredDownload() throws Exception {
        download("1_vod");
        awaitEvents("downloadedSuccessfully", 1);
        File dir = ContentManager.getInstance(RuntimeEnvironment.getApplication()).getLocalFile("1_vod");
        // Closing the runtime and clearing the singleton simulates an app restart, so pause and
        // remove must find the download from what was stored on disk.
        js.close();
        ReflectionHelpers.setStaticField(ContentManager.class, "instance", null);
        js = new JsApp(RuntimeEnvironment.getApplication());

        js.call("DownloadToGoManager", "pause", "1_vod");
        js.call("DownloadToGoManager", "remove", "1_vod");
        assertFalse(dir.exists());
        assertNull(ContentManager.getInstance(RuntimeEnvironment.getApplication()).findItem("1_vod"));
    }

    @Test
    public void anItemThatCannotBeStoredIsReportedAsFailed() throws Exception {
        File items = new File(RuntimeEnvironment.getApplication().getFilesDir(), "dtg/items");
        // File.delete fails on a non-empty directory, so the marker file is removed first. A plain
        // file then takes the directory's place, which makes storing the item fail.
        new File(items, ".nomedia").delete();
        assertTrue(items.delete() && items.createNewFile());
        download("1_vod");
        awaitEvents("errorOccurred", 1);
        assertEquals(3, lastError());
        JsApp.await(() -> ShadowToast.getLatestToast() != null, 5000);
        // The storage failure shows up both as error 3 and as a toast that starts with the fixed
        // prefix.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Failed to add item"));
    }

    /**
     * setup() runs the activity through create, start and resume, so the offline load has already
     * begun when this returns.
     */
    private KalturaPlayerActivity startOffline(String entryId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), KalturaPlayerActivity.class)
                .putExtra("KEY_ENTRY_ID", entryId)
                .putExtra("KEY_LOAD_OFFLINE", true);
        return Robolectric.buildActivity(KalturaPlayerActivity.class, intent).setup().get();
    }

    @Test
    public void offlinePlayPlaysTheDownloadedEntry() throws Exception {
        download("1_vod");
        awaitEvents("downloadedSuccessfully", 1);
        // Closing the server proves that playback comes from the downloaded files, not from the
        // network.
        server.close();
        final KalturaPlayerActivity activity = startOffline("1_vod");
        JsApp.await(() -> {
            Player player = ReflectionHelpers.getField(activity, "player");
            return player != null && player.isPlaying();
        }, 5000);
    }

    @Test
    public void offlinePlayWithoutADownloadShowsTheError() throws Exception {
        KalturaPlayerActivity activity = startOffline("1_vod");
        // With nothing downloaded, the activity shows the not-existing toast during setup and
        // never creates a player.
        assertEquals(activity.getString(R.string.error_file_not_existing), ShadowToast.getTextOfLatestToast());
        assertNull(ReflectionHelpers.getField(activity, "player"));
    }
}
