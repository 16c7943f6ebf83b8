/*
 * Watches an RTMP broadcast on its own thread for drops in sent audio and video frames. Each loop
 * reads the camera's sent-frame counters, sleeps one interval, and stores the difference as a
 * sample. Once enough samples collect, each stream's window is checked, and the registered
 * callback is alerted if either stream dropped. The caller registers a callback, then start
 * launches the worker, and stop or interrupt ends it. The sample lists and counter are used only
 * from run.
 */
package com.galterel.videoconference.Events.Listener.bitrateListener;

import com.pedro.rtplibrary.rtmp.RtmpCamera1;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicBoolean;

public class BitrateBroadcastListener implements Runnable {

    /**
     * The worker polls this on each loop; stop and interrupt clear it so the loop ends after the
     * current sample.
     */
    private final AtomicBoolean running = new AtomicBoolean(false);
    private final AtomicBoolean stopped = new AtomicBoolean(false);
    private Thread worker;

    /**
     * Number of samples between checks.
     */
    private static final int MEASURE_TIME = 5;

    private int INTERVAL = 1000; // sampling period for sent frame counts, in milliseconds
    private int counter = 0;
    private final RtmpCamera1 rtmpCamera;

    private final ArrayList<Integer> audioFrames;
    private final ArrayList<Integer> videoFrames;

    private boolean isAudioFramesDrop = false;
    private boolean isVideoFramesDrop = false;

    private BroadcastFrameDropCallback callback;

    public BitrateBroadcastListener(RtmpCamera1 rtmpCamera){
        this.rtmpCamera = rtmpCamera;
        this.audioFrames = new ArrayList<>(MEASURE_TIME);
        this.videoFrames = new ArrayList<>(MEASURE_TIME);
    }

    /**
     * Must be called before start, since both emit methods call the callback without a null check.
     */
    public void register(BroadcastFrameDropCallback cl) {
        this.callback = cl;
    }

    public void emitDropAlertCallback() {
        this.callback.emitBroadcastFrameDropAlert();
    }

    public void emitErrorCallback() {
        this.callback.emitBroadcastFrameDropError();
    }

    public void start(){
        // Set before the worker runs, so a stop right after start is not undone.
        running.set(true);
        worker = new Thread(this);
        worker.start();
    }

    public void stop() {
        running.set(false);
    }

    /**
     * Unlike stop, this also wakes the worker from its sleep, which makes it emit the error
     * callback before the loop exits.
     */
    public void interrupt() {
        running.set(false);
        worker.interrupt();
    }

    boolean isRunning() {
        return running.get();
    }

    @Override
    public void run() {
        stopped.set(false);

        while(isRunning()) {
            inspectBroadcastBitrate();
        }
        stopped.set(true);
    }

    private void inspectBroadcastBitrate() {
        long aFramesBeforeSleep = rtmpCamera.getSentAudioFrames();
        long vFramesBeforeSleep = rtmpCamera.getSentVideoFrames();

        try {
            Thread.sleep(INTERVAL);
        } catch (InterruptedException e) {
            emitErrorCallback();
            e.printStackTrace();
        }

        // The counters are longs, so the difference for each interval is narrowed to int for the
        // sample list.
        int audioFramesDiff = (int)(rtmpCamera.getSentAudioFrames() - aFramesBeforeSleep);
        int videoFramesDiff = (int)(rtmpCamera.getSentVideoFrames() - vFramesBeforeSleep);

        audioFrames.add(audioFramesDiff);
        videoFrames.add(videoFramesDiff);

        // The check runs before the increment, so the first window holds six samples; after the
        // reset to 0 the increment makes counter 1, so later windows hold five.
        if (counter == MEASURE_TIME){
            checkFramesDrop();
        }

        counter++;
    }

    private void checkFramesDrop(){
        checkAudioFramesDrop();
        checkVideoFramesDrop();

        if (isVideoFramesDrop || isAudioFramesDrop) {
            emitDropAlertCallback();
        }

        counter = 0;
    }

    private void checkAudioFramesDrop() {
        int minFrames = Collections.min(audioFrames);
        long avg = 0;
        for (int i = 0; i < audioFrames.size(); i++) {
            avg += audioFrames.get(i);
        }
        // A sample under half the window's average is a drop, and so is a window in which no
        // audio frames were sent.
        isAudioFramesDrop = (minFrames < (avg/audioFrames.size()) / 2) || (avg == 0);
        audioFrames.clear();
    }

    private void checkVideoFramesDrop() {
        int minFrames = Collections.min(videoFrames);
        long avg = 0;
        for (int i = 0; i < videoFrames.size(); i++) {
            avg += videoFrames.get(i);
        }
        // A sample under half the window's average is a drop, and so is a window in which no
        // video frames were sent.
        isVideoFramesDrop = (minFrames < (avg/videoFrames.size()) / 2) || (avg == 0);
        videoFrames.clear();
    }
}
