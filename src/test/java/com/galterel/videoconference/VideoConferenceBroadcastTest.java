/*
 * Robolectric tests of a VideoConference view's broadcast side, which publishes the camera over
 * RTMP to a local socket that reads and throws away whatever it receives. setUp registers a back
 * and a front camera with ShadowCamera, starts the accept loop, and creates the JsApp and view
 * that the base class's answer and status helpers read. Tests send numbered commands and check the
 * reply for each id, look at the camera through the view's private field and at the picture's
 * filter. The last tests run a BitrateBroadcastListener directly, one against a camera subclass
 * with scripted frame counts.
 */
package com.galterel.videoconference;

import android.hardware.Camera;
import android.os.Looper;

import com.facebook.react.bridge.ReadableMap;
import com.galterel.attevents.jsruntime.JsApp;
import com.galterel.videoconference.Events.Listener.bitrateListener.BitrateBroadcastListener;
import com.galterel.videoconference.Events.Listener.bitrateListener.BroadcastFrameDropCallback;
import com.pedro.encoder.input.gl.render.filters.BlackFilterRender;
import com.pedro.encoder.input.gl.render.filters.NoFilterRender;
import com.pedro.rtplibrary.rtmp.RtmpCamera1;
import com.pedro.rtplibrary.view.OpenGlView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VideoConferenceBroadcastTest extends VideoConferenceJsTest {
    /**
     * Raw TCP socket standing in for the RTMP endpoint; setUp binds it to a free port and tearDown
     * closes it, which ends the accept loop.
     */
    private ServerSocket rtmpServer;
    /** While set, the RTMP server stops reading, so the camera's writes block. */
    private volatile boolean stalled;

    @Before
    public void setUp() throws Exception {
        // Both facings are registered so the camera can open either side and toggleCamera has
        // somewhere to switch to.
        for (int facing : new int[]{Camera.CameraInfo.CAMERA_FACING_BACK, Camera.CameraInfo.CAMERA_FACING_FRONT}) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = facing;
            ShadowCamera.addCameraInfo(facing, info);
        }
        rtmpServer = new ServerSocket();
        // Set before bind so accepted sockets take the small buffer, which fills soon once reading
        // stops and makes the sender's writes block.
        rtmpServer.setReceiveBufferSize(16 * 1024);
        rtmpServer.bind(new InetSocketAddress(0));
        new Thread(() -> {
            try {
                // Runs until accept throws, which closing the socket in tearDown causes.
                while (true) {
                    final Socket client = rtmpServer.accept();
                    // One reader thread per client, so the loop can accept the next connection
                    // while this one is drained.
                    new Thread(() -> {
                        try (InputStream in = client.getInputStream()) {
                            byte[] buffer = new byte[64 * 1024];
                            while (in.read(buffer) != -1) {
                                // Checked after each read; while stalled is set nothing is read,
                                // so the TCP buffers fill and the camera's writes block.
                                while (stalled) {
                                    Thread.sleep(50);
                                }
                            }
                        } catch (Exception ignored) {
                        }
                    }).start();
                }
            } catch (Exception ignored) {
            }
        }).start();
        js = new JsApp(RuntimeEnvironment.getApplication());
        view = js.createView("VideoConference");
    }

    @After
    public void tearDown() throws Exception {
        js.dropView(view);
        js.close();
        // Clearing the flag lets reader threads leave their sleep loop and end when their sockets
        // close.
        stalled = false;
        rtmpServer.close();
    }

    private String url() {
        return "rtmp://127.0.0.1:" + rtmpServer.getLocalPort() + "/live/stream";
    }

    private RtmpCamera1 camera() {
        // Reads the view's private rtmpCamera field by reflection.
        return ReflectionHelpers.getField(view, "rtmpCamera");
    }

    private OpenGlView picture() {
        return view.findViewById(R.id.broadcastView);
    }

    private void startBroadcast() throws Exception {
        // Bitrate 3000 and a reporting interval of 1 are the values the bandwidth-log checks below
        // expect.
        js.setProps(view, "broadcastUrl", url(), "broadcastBitrate", 3000, "bandwidthLogReportingInterval", 1);
        js.command(view, "start", 1);
        assertAnswer(1, "Success", null);
        // Success is answered before publishing, so this waits up to 5000 ms for the published
        // event.
        JsApp.await(() -> !js.viewEvents(view, "onBroadcastPublished").isEmpty(), 5000);
    }

    private ReadableMap firstBandwidthLog() throws Exception {
        JsApp.await(() -> !js.viewEvents(view, "onBandwidthLogReportedBroadcast").isEmpty(), 10000);
        return js.viewEvents(view, "onBandwidthLogReportedBroadcast").get(0);
    }

    @Test
    public void startStreamsTheFrontCameraToTheServer() throws Exception {
        startBroadcast();
        assertEquals("BROADCASTING", lastStatus());
        assertEquals(1, js.viewEvents(view, "onBroadcastConnected").size());
        assertTrue(camera().isFrontCamera());
        js.command(view, "start", 2);
        // A second start while broadcasting is rejected under its own request id.
        assertRejected(2, "Already playing");

        ReadableMap log = firstBandwidthLog();
        assertEquals(60, log.getDouble("chunkSize"), 0);
        // 3000 scales to 3,000,000 bps of video, 375,000 bytes a second, with 16,000 of audio.
        double bytesPerSecond = log.getDouble("currentBytesOutPerSecond");
        assertTrue(String.valueOf(bytesPerSecond), bytesPerSecond > 200000 && bytesPerSecond < 800000);
        // In the first report the running total equals the per-second rate, as only one interval
        // has passed.
        assertEquals(bytesPerSecond, log.getDouble("totalBytesOut"), 0);

        // A report holds back no thread that delivers it.
        js.setProps(view, "bandwidthLogReportingInterval", 5);
        long before = System.nanoTime();
        ((VideoConferenceView) view).onNewBitrateRtmp(8000);
        // One second in nanoseconds: the bitrate callback must return within it.
        assertTrue(System.nanoTime() - before < 1000000000L);
    }

    @Test
    public void propsSetBeforeTheBroadcastApplyToIt() throws Exception {
        js.setProps(view, "broadcastUrl", url(), "broadcastIsFrontCamera", false, "broadcastIsMuted", true);
        // With no camera yet, toggleMute answers NO_AUDIO and, as the asserts after start show,
        // leaves the muted prop in force.
        js.command(view, "toggleMute", 1);
        assertAnswer(1, "Success", "NO_AUDIO");
        js.command(view, "start", 2);
        assertAnswer(2, "Success", null);
        assertFalse(camera().isFrontCamera());
        assertTrue(camera().isAudioMuted());
        js.command(view, "getAudioStatus", 3);
        assertAnswer(3, "Success", "AUDIO_DISABLED");

        // Without a bitrate prop, the default 3000 scales as the prop's would.
        double bytesPerSecond = firstBandwidthLog().getDouble("currentBytesOutPerSecond");
        assertTrue(String.valueOf(bytesPerSecond), bytesPerSecond > 200000 && bytesPerSecond < 800000);
    }

    @Test
    public void pauseSendsBlackSilenceAndPlayRestoresItAndStopEndsTheStream() throws Exception {
        js.setProps(view, "broadcastUrl", url());
        // Stop before any broadcast has started is rejected with the generic failure.
        js.command(view, "stop", 1);
        assertRejected(1, "Command failed");
        startBroadcast();
        js.command(view, "pause", 2);
        assertAnswer(2, "Success", null);
        assertEquals("BROADCASTING_PAUSED", lastStatus());
        // Pause swaps a black filter into the picture and mutes the camera's audio instead of
        // stopping the stream.
        assertTrue(picture().getFilter() instanceof BlackFilterRender);
        assertTrue(camera().isAudioMuted());
        js.command(view, "pause", 3);
        assertRejected(3, "Already paused");

        js.command(view, "play", 4);
        assertAnswer(4, "Success", null);
        assertEquals("BROADCASTING", lastStatus());
        assertTrue(picture().getFilter() instanceof NoFilterRender);
        assertFalse(camera().isAudioMuted());

        js.command(view, "stop", 5);
        // Stop carries BROADCASTING_ENDED as its data and ends the camera's stream.
        assertAnswer(5, "Success", "BROADCASTING_ENDED");
        assertEquals(1, js.viewEvents(view, "onBroadcastEnded").size());
        assertFalse(camera().isStreaming());
    }

    @Test
    public void cameraAndMuteCommandsAndPropsActOnTheRunningCamera() throws Exception {
        // Camera commands before start are rejected because no camera exists yet.
        js.command(view, "toggleCamera", 1);
        assertRejected(1, "No camera");
        js.command(view, "getCameraPosition", 2);
        assertRejected(2, "No camera");
        startBroadcast();
        js.command(view, "toggleCamera", 3);
        // The broadcast starts on the front camera, so one toggle reports the back.
        assertAnswer(3, "Success", "CAMERA_BACK");
        js.command(view, "getCameraPosition", 4);
        assertAnswer(4, "Success", "CAMERA_BACK");
        js.command(view, "disableBroadcastCameraToggle", 5);
        // Disabling the camera answers CAMERA_DISABLED and blacks out the picture while streaming
        // goes on.
        assertAnswer(5, "Success", "CAMERA_DISABLED");
        assertTrue(picture().getFilter() instanceof BlackFilterRender);
        js.command(view, "toggleMute", 6);
        assertAnswer(6, "Success", "AUDIO_DISABLED");
        assertTrue(camera().isAudioMuted());
        js.command(view, "toggleMute", 7);
        assertAnswer(7, "Success", "AUDIO_ENABLED");
        assertFalse(camera().isAudioMuted());

        // Props sent while streaming apply to the running camera at once;
        // broadcastIsCameraDisabled false lifts the black filter.
        js.setProps(view, "broadcastIsMuted", true, "broadcastIsFrontCamera", true, "broadcastIsCameraDisabled", false);
        assertTrue(camera().isAudioMuted());
        assertTrue(camera().isFrontCamera());
        assertTrue(picture().getFilter() instanceof NoFilterRender);
        js.setProps(view, "broadcastIsCameraDisabled", true);
        // While the camera is disabled, getCameraPosition reports CAMERA_DISABLED instead of a
        // facing.
        js.command(view, "getCameraPosition", 8);
        assertAnswer(8, "Success", "CAMERA_DISABLED");
    }

    @Test
    public void aRefusedConnectionRaisesOnErrorAndIsRetried() throws Exception {
        // A port of a socket that no thread waits on: closing the set-up's server, whose accept
        // thread is blocked, can leave it listening for a moment.
        int closedPort;
        // The socket is closed as soon as its free port is read, leaving nothing listening there,
        // so the connection is refused.
        try (ServerSocket unused = new ServerSocket(0)) {
            closedPort = unused.getLocalPort();
        }
        js.setProps(view, "broadcastUrl", "rtmp://127.0.0.1:" + closedPort + "/live/stream");
        js.command(view, "start", 1);
        // Waits until an error status has been raised and the latest status is BROADCASTING again.
        JsApp.await(() -> statuses().contains("BROADCASTING_ERROR") && "BROADCASTING".equals(lastStatus()), 5000);
        assertEquals("Connection failed", js.viewEvents(view, "onError").get(0).getString("description"));

        // Advances the main looper's clock five seconds so delayed work is run; a second onError
        // shows the connection was tried again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        JsApp.await(() -> js.viewEvents(view, "onError").size() >= 2, 5000);
    }

    @Test
    public void aStalledConnectionRaisesTheDropAlertAndAPauseDoesNot() throws Exception {
        startBroadcast();
        js.command(view, "pause", 2);
        // Two of the listener's six-second windows go by, the second one wholly paused.
        final long windowsEnd = System.currentTimeMillis() + 13000;
        // The 15000 ms limit is above the 13000 ms mark, so this only waits for the time to pass.
        JsApp.await(() -> System.currentTimeMillis() > windowsEnd, 15000);
        // Frames that stop during a pause must not count as a drop.
        assertFalse(statuses().contains("BROADCASTING_DROPPING_FRAMES"));
        assertEquals("BROADCASTING_PAUSED", lastStatus());

        stalled = true;
        // Stalling the reader blocks the camera's writes, so sent frames fall until the drop
        // status appears, within 40 seconds.
        JsApp.await(() -> statuses().contains("BROADCASTING_DROPPING_FRAMES"), 40000);
    }

    /** A frame-drop listener on the camera that records its alert and its error callback. */
    private static BitrateBroadcastListener listener(RtmpCamera1 camera, final AtomicBoolean alert, final AtomicBoolean error) {
        // Built on the given camera and hooked to a callback that only records which method was
        // called.
        BitrateBroadcastListener listener = new BitrateBroadcastListener(camera);
        listener.register(new BroadcastFrameDropCallback() {
            @Override
            public void emitBroadcastFrameDropAlert() {
                alert.set(true);
            }

            @Override
            public void emitBroadcastFrameDropError() {
                error.set(true);
            }
        });
        return listener;
    }

    @Test
    public void aSharpFallInSentFramesRaisesTheDropAlert() throws Exception {
        // Frames added per sample; the 5 in the third sample against 30 before it is the sharp
        // fall, and later samples reuse the last entry.
        final long[] videoFramesPerSample = {30, 30, 5, 30, 30, 30};
        // A camera built with nulls whose sent-frame counters are scripted, so the listener sees
        // set numbers without any stream.
        RtmpCamera1 camera = new RtmpCamera1(null, null) {
            private int audioCalls;
            private int videoCalls;
            private long audio;
            private long video;

            // The listener reads each count before and after each sample.
            @Override
            public long getSentAudioFrames() {
                // Only the second call of each pair adds frames: calls return 0, 43, 43, 86, so
                // every sample shows 43 audio frames.
                if (audioCalls++ % 2 == 1) {
                    audio += 43;
                }
                return audio;
            }

            @Override
            public long getSentVideoFrames() {
                if (videoCalls++ % 2 == 1) {
                    // videoCalls is already incremented here: call 1 gives videoCalls 2 and entry
                    // 0 (30), call 3 entry 1 (30), call 5 entry 2 (5).
                    video += videoFramesPerSample[Math.min(videoCalls / 2 - 1, videoFramesPerSample.length - 1)];
                }
                return video;
            }
        };
        AtomicBoolean alert = new AtomicBoolean();
        BitrateBroadcastListener listener = listener(camera, alert, new AtomicBoolean());
        // Sets the private INTERVAL field to 10 so samples follow quickly enough for the 3000 ms
        // wait.
        ReflectionHelpers.setField(listener, "INTERVAL", 10);
        listener.start();
        try {
            JsApp.await(alert::get, 3000);
        } finally {
            // Stopped in finally so the listener does not run on after a failed wait.
            listener.stop();
        }
    }

    @Test
    public void anInterruptedListenerRaisesTheErrorCallback() throws Exception {
        AtomicBoolean error = new AtomicBoolean();
        BitrateBroadcastListener listener = listener(new RtmpCamera1(null, null), new AtomicBoolean(), error);
        listener.start();
        // Gives the listener 100 ms to get going before it is interrupted.
        Thread.sleep(100);
        listener.interrupt();
        JsApp.await(error::get, 5000);
    }
}
