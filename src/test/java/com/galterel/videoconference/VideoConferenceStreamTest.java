/*
 * Robolectric tests of a VideoConference view's playback side, fed by a LocalServer with a DASH
 * manifest, a subtitle file and two silent WAV files. Tests set streamUrl or videoUrl, send
 * numbered commands and check the replies and statuses through the base class helpers.
 * Robolectric's main looper runs only when told, so run and awaitStatus drive it, alongside short
 * real sleeps that let loading threads move on. The last tests check the manager's command ids and
 * event names, and that invalid props raise errors without replacing a valid stream URL.
 */
package com.galterel.videoconference;

import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.facebook.react.bridge.ReadableMap;
import com.galterel.attevents.jsruntime.JsApp;
import com.galterel.testing.LocalServer;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.squareup.picasso.PicassoProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VideoConferenceStreamTest extends VideoConferenceJsTest {
    /**
     * A static ten-second presentation with a single WebVTT text track, whose duration comes back
     * in the duration events.
     */
    private static final String MANIFEST = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<MPD xmlns=\"urn:mpeg:dash:schema:mpd:2011\" type=\"static\" mediaPresentationDuration=\"PT10S\""
            + " minBufferTime=\"PT1S\" profiles=\"urn:mpeg:dash:profile:isoff-on-demand:2011\">\n"
            + " <Period id=\"0\" start=\"PT0S\">\n"
            + "  <AdaptationSet mimeType=\"text/vtt\" lang=\"en\">\n"
            + "   <Representation id=\"sub\" bandwidth=\"256\"><BaseURL>subs.vtt</BaseURL></Representation>\n"
            + "  </AdaptationSet>\n"
            + " </Period>\n"
            + "</MPD>\n";
    private LocalServer server;

    @Before
    public void setUp() throws Exception {
        server = new LocalServer();
        // Stored with the suffix in the path: the tests set streamUrl without it and expect the
        // manifest to load, so the fetched path carries it.
        server.files.put("/stream/manifest.mpd(format=mpd-time-csf)", MANIFEST.getBytes(StandardCharsets.UTF_8));
        // Fetched by way of the BaseURL subs.vtt, relative to the manifest.
        server.files.put("/stream/subs.vtt", "WEBVTT\n\n00:00:00.000 --> 00:00:05.000\nHello\n".getBytes(StandardCharsets.UTF_8));
        // Two separate paths, so changing videoUrl loads a different source.
        server.files.put("/video.wav", wav(2));
        server.files.put("/video2.wav", wav(2));
        // The system creates the content providers the manifest declares; Robolectric does not.
        Robolectric.buildContentProvider(PicassoProvider.class).create();
        js = new JsApp(RuntimeEnvironment.getApplication());
        view = js.createView("VideoConference");
    }

    @After
    public void tearDown() {
        js.close();
        server.close();
    }

    private static byte[] wav(int seconds) {
        // Mono 16-bit PCM at 8000 Hz, two bytes a sample: wav(2) gives 32,000 data bytes and a
        // 32,044-byte file.
        int rate = 8000;
        int dataSize = rate * 2 * seconds;
        // The data bytes stay as allocated zeros, so the audio is silence.
        ByteBuffer b = ByteBuffer.allocate(44 + dataSize).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + dataSize).put("WAVE".getBytes());
        // fmt chunk: size 16, format 1 (PCM), 1 channel, sample rate, byte rate rate times 2,
        // block align 2, 16 bits a sample.
        b.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16);
        b.put("data".getBytes()).putInt(dataSize);
        return b.array();
    }

    private void run(long millis) throws Exception {
        // Steps of 100 ms: run(2000) makes 20 steps, each moving the looper clock 100 ms and
        // sleeping 20 ms of real time for background threads.
        for (long t = 0; t < millis; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    /**
     * Runs the main looper one task at a time, so that a status is seen before a later one
     * replaces it: Robolectric's audio track plays a whole file at once.
     */
    private void awaitStatus(String status) throws Exception {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long deadline = System.currentTimeMillis() + 10000;
        // When the looper is idle, the clock moves 10 ms so delayed tasks fall due, and a 2 ms
        // sleep lets other threads post; the 10-second real deadline fails with the statuses seen.
        while (!status.equals(lastStatus())) {
            assertTrue("No " + status + " in " + statuses(), System.currentTimeMillis() < deadline);
            if (looper.isIdle()) {
                ShadowSystemClock.advanceBy(Duration.ofMillis(10));
                Thread.sleep(2);
            } else {
                looper.runOneTask();
            }
        }
    }

    @Test
    public void streamCommandsAreAnsweredOnDataReturned() throws Exception {
        js.command(view, "pause", 1);
        // Before any start there is no player, so pause is rejected.
        assertRejected(1, "Player instance is null");

        js.setProps(view, "streamUrl", server.url("/stream/manifest.mpd"));
        js.command(view, "start", 2);
        // Stream start answers Started rather than Success.
        assertAnswer(2, "Started", null);
        awaitStatus("STREAMING");
        run(2000);
        List<ReadableMap> durations = js.viewEvents(view, "onStreamPlaybackDurationTimeChanged");
        // The last duration event gives the manifest's ten seconds.
        assertEquals(10, durations.get(durations.size() - 1).getInt("seconds"));
        List<ReadableMap> times = js.viewEvents(view, "onStreamPlaybackTimeChanged");
        // After two seconds of looper time, the position has passed one second.
        assertTrue(times.get(times.size() - 1).getInt("seconds") >= 1);

        js.command(view, "pause", 3);
        // Pause answers Paused and the status turns STREAMING_PAUSED.
        assertAnswer(3, "Paused", null);
        assertEquals("STREAMING_PAUSED", lastStatus());
        js.command(view, "pause", 4);
        assertRejected(4, "Already paused");
        js.command(view, "play", 5);
        assertAnswer(5, "Success", null);
        // Seek takes the second as an extra argument after the request id.
        js.command(view, "setStreamSeekToSecond", 6, 2);
        assertAnswer(6, "Success", null);
        js.command(view, "setStreamVolume", 7, 1);
        assertAnswer(7, "Success", null);
        js.command(view, "toggleMute", 8);
        assertAnswer(8, "Success", "AUDIO_DISABLED");
        js.command(view, "getAudioStatus", 9);
        assertAnswer(9, "Success", "AUDIO_DISABLED");
        js.command(view, "toggleMute", 10);
        assertAnswer(10, "Success", "AUDIO_ENABLED");
        js.command(view, "getStatus", 11);
        assertAnswer(11, "Success", "STREAMING_PAUSED");
        js.command(view, "stop", 12);
        // Stop answers Stopped and ends the stream.
        assertAnswer(12, "Stopped", null);
        assertEquals("STREAMING_ENDED", lastStatus());
    }

    @Test
    public void aStoppedStreamStartsOnANewPlayerWithTheVolumeSetBeforeIt() throws Exception {
        js.setProps(view, "streamVolume", 0);
        js.setProps(view, "streamUrl", server.url("/stream/manifest.mpd"));
        js.command(view, "start", 1);
        assertAnswer(1, "Started", null);
        awaitStatus("STREAMING");
        js.command(view, "toggleMute", 2);
        // Volume 0 set before the stream counts as muted, so the first toggle answers
        // AUDIO_ENABLED.
        assertAnswer(2, "Success", "AUDIO_ENABLED");

        js.command(view, "stop", 3);
        assertAnswer(3, "Stopped", null);
        // A second start after stop must play again on a new player.
        js.command(view, "start", 4);
        assertAnswer(4, "Started", null);
        awaitStatus("STREAMING");
    }

    @Test
    public void theAwaitingImageShowsWhileTheStreamHasNoDuration() throws Exception {
        // A zero duration replaces the ten seconds, the case in which the awaiting image is shown.
        server.files.put("/stream/manifest.mpd(format=mpd-time-csf)", MANIFEST.replace("PT10S", "PT0S").getBytes(StandardCharsets.UTF_8));
        server.files.put("/awaiting.png", LocalServer.png());
        js.setProps(view, "streamUrl", server.url("/stream/manifest.mpd"), "streamAwaitingImage", server.url("/awaiting.png"));
        js.command(view, "start", 1);
        final View awaitingLayout = view.findViewById(R.id.streamAwaitingLayout);
        final ImageView awaitingView = view.findViewById(R.id.streamAwaitingView);
        // Each poll runs the looper 100 ms so the image load and player callbacks get delivered.
        JsApp.await(() -> {
            run(100);
            return awaitingLayout.getVisibility() == View.VISIBLE && awaitingView.getDrawable() != null;
        }, 10000);
    }

    @Test
    public void aStreamThatCannotBeLoadedRaisesOnError() throws Exception {
        js.setProps(view, "streamUrl", server.url("/missing/manifest.mpd"));
        js.command(view, "start", 1);
        JsApp.await(() -> {
            run(100);
            return !js.viewEvents(view, "onError").isEmpty();
        }, 10000);
        ReadableMap error = js.viewEvents(view, "onError").get(0);
        assertEquals(1, error.getInt("target"));
        assertEquals("Player instance is null", error.getString("description"));
        // The first status recorded for a failed load is STREAMING_ERROR.
        assertEquals("STREAMING_ERROR", statuses().get(0));
    }

    @Test
    public void aVideoPlaysAsSoonAsItsUrlIsSet() throws Exception {
        // No start command: setting videoUrl alone begins playback.
        js.setProps(view, "videoUrl", server.url("/video.wav"));
        awaitStatus("STREAMING");
        js.command(view, "pause", 1);
        assertAnswer(1, "Paused", null);
        js.command(view, "play", 2);
        assertAnswer(2, "Success", null);
        js.command(view, "setStreamSeekToSecond", 3, 1);
        assertAnswer(3, "Success", null);
        SimpleExoPlayer first = ReflectionHelpers.getField(view, "streamPlayer");
        // Setting a new videoUrl leaves the first player idle.
        js.setProps(view, "videoUrl", server.url("/video2.wav"));
        assertEquals(Player.STATE_IDLE, first.getPlaybackState());
        js.command(view, "stop", 4);
        assertAnswer(4, "Stopped", null);
        assertEquals("STREAMING_ENDED", lastStatus());
    }

    @Test
    public void theManagerExportsItsCommandsAndEvents() {
        VideoConferenceViewManager manager = new VideoConferenceViewManager();
        String[] names = {"pause", "start", "play", "getStatus", "toggleMute", "stop", "toggleCamera", "getCameraPosition",
                "disableBroadcastCameraToggle", "setStreamSeekToSecond", "setStreamVolume", "getAudioStatus"};
        // Each command's id is its position in names, pause 0 to getAudioStatus 11.
        java.util.Map<String, Integer> commands = manager.getCommandsMap();
        assertEquals(names.length, commands.size());
        for (int id = 0; id < names.length; id++) {
            assertEquals(Integer.valueOf(id), commands.get(names[id]));
        }
        java.util.Map<String, java.util.Map<String, String>> events = manager.getExportedCustomDirectEventTypeConstants();
        // One event per EventsEnum value, registered under its own string.
        assertEquals(com.galterel.videoconference.Events.EventsEnum.values().length, events.size());
        for (com.galterel.videoconference.Events.EventsEnum event : com.galterel.videoconference.Events.EventsEnum.values()) {
            assertEquals(event.toString(), events.get(event.toString()).get("registrationName"));
        }
    }

    @Test
    public void anUnknownCommandAndInvalidPropsAreRejected() throws Exception {
        // Id 99 names no command; the rejection comes back under request id 5.
        js.command(view, 99, 5);
        assertRejected(5, "Command failed");

        js.setProps(view, "streamUrl", server.url("/stream/manifest.mpd"));
        // Two invalid URLs raise two errors with target 10 and leave the valid streamUrl above in
        // place.
        js.setProps(view, "streamUrl", "not a url", "videoUrl", "neither://");
        // Four zero values raise four errors with target 11, six errors in all.
        js.setProps(view, "broadcastWidth", 0, "broadcastHeight", 0, "broadcastBitrate", 0, "bandwidthLogReportingInterval", 0);
        List<ReadableMap> errors = js.viewEvents(view, "onError");
        assertEquals(6, errors.size());
        for (int i = 0; i < errors.size(); i++) {
            assertEquals(i < 2 ? 10 : 11, errors.get(i).getInt("target"));
        }
        js.command(view, "start", 6);
        // Start still plays the stream set before the invalid props.
        assertAnswer(6, "Started", null);
        awaitStatus("STREAMING");
    }
}
