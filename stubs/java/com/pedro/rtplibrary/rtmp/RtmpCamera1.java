/*
 * Stand-in for the RTMP camera library's RtmpCamera1 (not served by any registry). The camera is
 * a device, so no picture is captured or encoded: the stand-in tracks the facing camera among the
 * cameras Android reports, and while streaming it writes frames of the prepared sizes and rates
 * to a TCP connection to the URL's host and port, counting what it actually wrote. While audio is
 * disabled it sends the same audio frames filled with silence, so both counts stop growing only
 * when the connection stalls.
 */
package com.pedro.rtplibrary.rtmp;

import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import com.pedro.encoder.input.video.CameraHelper;
import com.pedro.encoder.input.video.CameraOpenException;
import com.pedro.rtplibrary.util.FpsListener;
import com.pedro.rtplibrary.view.OpenGlView;

import net.ossrs.rtmp.ConnectCheckerRtmp;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.util.concurrent.atomic.AtomicLong;

public class RtmpCamera1 {
    private static final int AUDIO_FRAMES_PER_SECOND = 43; // AAC: 1024 samples a frame at 44.1 kHz
    private static final int AUDIO_BITRATE = 128 * 1024;
    private static final int DEFAULT_PORT = 1935;
    private static final int CACHE_SIZE = 60;
    private static final int RETRIES = 3;

    private final OpenGlView openGlView;
    private final ConnectCheckerRtmp connectChecker;
    private final Handler retryHandler = new Handler(Looper.getMainLooper());
    private FpsListener.Callback fpsListener;
    private CameraHelper.Facing facing = CameraHelper.Facing.BACK;
    private int fps = 30;
    private int videoBitrate = 1200 * 1024;
    private volatile boolean audioMuted;
    private volatile boolean streaming;
    private volatile Socket socket;
    private String url;
    private int retriesLeft = RETRIES;
    private final AtomicLong sentAudioFrames = new AtomicLong();
    private final AtomicLong sentVideoFrames = new AtomicLong();
    private final AtomicLong bytesSinceReport = new AtomicLong();

    public RtmpCamera1(OpenGlView openGlView, ConnectCheckerRtmp connectChecker) {
        this.openGlView = openGlView;
        this.connectChecker = connectChecker;
    }

    public OpenGlView getGlInterface() {
        return openGlView;
    }

    public void setFpsListener(FpsListener.Callback fpsListener) {
        this.fpsListener = fpsListener;
    }

    /**
     * Always true here, whereas the library returns false when it cannot set up the microphone's
     * audio encoder.
     */
    public boolean prepareAudio() {
        return true;
    }

    /**
     * Width, height, hardware rotation and rotation are ignored and true is always returned,
     * whereas the library sets up its video encoder with them and returns false when that fails.
     */
    public boolean prepareVideo(int width, int height, int fps, int bitrate, boolean hardwareRotation, int rotation) {
        this.fps = fps;
        this.videoBitrate = bitrate;
        return true;
    }

    /** Opens the camera of that facing when the device has one. */
    public void startPreview(CameraHelper.Facing facing) {
        if (hasCamera(facing)) {
            this.facing = facing;
        }
    }

    /**
     * Empty here, while the library stops the camera preview.
     */
    public void stopPreview() {
    }

    public void switchCamera() throws CameraOpenException {
        CameraHelper.Facing other = isFrontCamera() ? CameraHelper.Facing.BACK : CameraHelper.Facing.FRONT;
        if (!hasCamera(other)) {
            throw new CameraOpenException("No " + other + " camera");
        }
        facing = other;
    }

    public boolean isFrontCamera() {
        return facing == CameraHelper.Facing.FRONT;
    }

    private static boolean hasCamera(CameraHelper.Facing facing) {
        int wanted = facing == CameraHelper.Facing.FRONT ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == wanted) {
                return true;
            }
        }
        return false;
    }

    public void startStream(String url) {
        this.url = url;
        streaming = true;
        retriesLeft = RETRIES;
        connect();
    }

    /** Reconnects after the delay while tries are left; says whether it will. */
    public boolean reTry(long delay, String reason) {
        if (!streaming || retriesLeft <= 0) {
            return false;
        }
        retriesLeft--;
        retryHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (streaming) {
                    connect();
                }
            }
        }, delay);
        return true;
    }

    public void stopStream() {
        boolean wasStreaming = streaming;
        streaming = false;
        retryHandler.removeCallbacksAndMessages(null);
        closeSocket();
        if (wasStreaming) {
            connectChecker.onDisconnectRtmp();
        }
    }

    public boolean isStreaming() {
        return streaming;
    }

    public boolean isAudioMuted() {
        return audioMuted;
    }

    public void enableAudio() {
        audioMuted = false;
    }

    public void disableAudio() {
        audioMuted = true;
    }

    /**
     * A fixed 60 here, whereas the library reports the cache size of its sender.
     */
    public long getCacheSize() {
        return CACHE_SIZE;
    }

    public long getSentAudioFrames() {
        return sentAudioFrames.get();
    }

    public long getSentVideoFrames() {
        return sentVideoFrames.get();
    }

    private void connect() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Socket connection = new Socket();
                try {
                    URI uri = new URI(url);
                    if (!"rtmp".equals(uri.getScheme()) || uri.getHost() == null) {
                        throw new IOException("Endpoint malformed, should be: rtmp://ip:port/appname/streamname");
                    }
                    connection.connect(new InetSocketAddress(uri.getHost(), uri.getPort() == -1 ? DEFAULT_PORT : uri.getPort()), 5000);
                } catch (Exception e) {
                    if (streaming) {
                        connectChecker.onConnectionFailedRtmp(String.valueOf(e.getMessage()));
                    }
                    return;
                }
                socket = connection;
                connectChecker.onConnectionSuccessRtmp();
                startReports(connection);
                send(connection);
            }
        }, "rtmp-sender").start();
    }

    /** Writes video and audio frames at their rates; a write blocks while the connection stalls. */
    private void send(Socket connection) {
        // The frames are zero-filled byte arrays written with no RTMP handshake or packet framing,
        // whereas the library sends encoded camera and microphone data over the RTMP protocol.
        byte[] videoFrame = new byte[Math.max(1, videoBitrate / 8 / fps)];
        byte[] audioFrame = new byte[AUDIO_BITRATE / 8 / AUDIO_FRAMES_PER_SECOND];
        long start = System.nanoTime();
        long videoFrames = 0;
        long audioFrames = 0;
        try {
            OutputStream out = connection.getOutputStream();
            while (streaming && socket == connection) {
                long elapsedMs = (System.nanoTime() - start) / 1_000_000;
                for (; videoFrames < elapsedMs * fps / 1000; videoFrames++) {
                    out.write(videoFrame);
                    sentVideoFrames.incrementAndGet();
                    bytesSinceReport.addAndGet(videoFrame.length);
                }
                // While audio is disabled the audio frames still go out, carrying silence.
                for (; audioFrames < elapsedMs * AUDIO_FRAMES_PER_SECOND / 1000; audioFrames++) {
                    out.write(audioFrame);
                    sentAudioFrames.incrementAndGet();
                    bytesSinceReport.addAndGet(audioFrame.length);
                }
                Thread.sleep(10);
            }
        } catch (IOException e) {
            if (streaming && socket == connection) {
                connectChecker.onConnectionFailedRtmp(String.valueOf(e.getMessage()));
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Once a second: the frame rate to the fps listener, then the bits written to the checker. */
    private void startReports(final Socket connection) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                long videoFramesBefore = sentVideoFrames.get();
                bytesSinceReport.set(0);
                while (streaming && socket == connection) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        return;
                    }
                    long videoFrames = sentVideoFrames.get();
                    FpsListener.Callback listener = fpsListener;
                    if (listener != null) {
                        listener.onFps((int) (videoFrames - videoFramesBefore));
                    }
                    videoFramesBefore = videoFrames;
                    connectChecker.onNewBitrateRtmp(bytesSinceReport.getAndSet(0) * 8);
                }
            }
        }, "rtmp-reports").start();
    }

    private void closeSocket() {
        Socket connection = socket;
        socket = null;
        if (connection != null) {
            try {
                connection.close();
            } catch (IOException ignored) {
            }
        }
    }
}
