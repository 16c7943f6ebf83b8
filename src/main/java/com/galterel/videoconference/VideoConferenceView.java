/*
 * Runs one React Native view in one of two modes: playing a remote DASH stream or a progressive
 * video with ExoPlayer, or sending the device camera out over RTMP. isStreamOrVideoUrlSet picks
 * the mode, and the public commands (start, stop, pause, play, toggleMute) hand off to a stream
 * half or a broadcast half. Each command carries a requestId that is answered once through
 * jsPromise, and status changes go to JavaScript through eventEmitter. The player and the camera
 * are both built lazily, and many commands reject until one exists. A one-second Handler loop
 * reports playback time and shows or hides the awaiting image. Prop setters store values that
 * later steps such as prepareCameraForBroadcast and surfaceChanged read.
 */
package com.galterel.videoconference;

import android.app.Activity;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.core.app.ActivityCompat;

import com.galterel.videoconference.Events.EventsEnum;
import com.galterel.videoconference.Events.Exceptions.UnexpectedException;
import com.galterel.videoconference.Events.Listener.bitrateListener.BitrateBroadcastListener;
import com.galterel.videoconference.Events.Listener.bitrateListener.BroadcastFrameDropCallback;
import com.galterel.videoconference.Events.Status.AudioStatus;
import com.galterel.videoconference.Events.Status.CameraStatus;
import com.galterel.videoconference.Events.Status.EventStatus;
import com.galterel.videoconference.JsPromise.JsPromise;
import com.galterel.videoconference.utils.Constants;
import com.galterel.videoconference.utils.ConvertContextToActivity;
import com.galterel.videoconference.utils.Logger;
import com.galterel.videoconference.utils.PermissionHelper;
import com.galterel.videoconference.utils.UrlValidator;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.UiThreadUtil;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.events.RCTEventEmitter;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.BandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.EventLogger;
import com.google.android.exoplayer2.util.Util;
import com.pedro.encoder.input.gl.render.filters.BlackFilterRender;
import com.pedro.encoder.input.gl.render.filters.NoFilterRender;
import com.pedro.encoder.input.video.CameraHelper;
import com.pedro.encoder.input.video.CameraOpenException;
import com.pedro.rtplibrary.rtmp.RtmpCamera1;
import com.pedro.rtplibrary.util.FpsListener;
import com.pedro.rtplibrary.view.OpenGlView;
import com.squareup.picasso.Picasso;

import net.ossrs.rtmp.ConnectCheckerRtmp;

import static com.galterel.videoconference.JsPromise.JsPromise.ERROR.ALREADY_PAUSED;
import static com.galterel.videoconference.JsPromise.JsPromise.ERROR.ALREADY_PLAYING;
import static com.galterel.videoconference.JsPromise.JsPromise.ERROR.CANNOT_STOP_DURATION_LISTENER;
import static com.galterel.videoconference.JsPromise.JsPromise.ERROR.COMMAND_FAILED;
import static com.galterel.videoconference.JsPromise.JsPromise.ERROR.CONNECTION_FAILED;
import static com.galterel.videoconference.JsPromise.JsPromise.ERROR.GENERAL_ERROR;
import static com.galterel.videoconference.JsPromise.JsPromise.ERROR.INVALID_PROP;
import static com.galterel.videoconference.JsPromise.JsPromise.ERROR.INVALID_URL;
import static com.galterel.videoconference.JsPromise.JsPromise.ERROR.NO_CAMERA;
import static com.galterel.videoconference.JsPromise.JsPromise.ERROR.PLAYER_NOT_FOUND;
import static com.galterel.videoconference.JsPromise.JsPromise.ERROR.UNEXPECTED_PLAYBACK_ERROR;
import static com.galterel.videoconference.JsPromise.JsPromise.SUCCESS.SUCCESS;

/**
 * One instance gets RTMP connection callbacks, surface lifecycle callbacks for the broadcast
 * preview, and frame-drop callbacks from BitrateBroadcastListener, so events from all three arrive
 * here and end up in the same status field.
 */
public class VideoConferenceView extends RelativeLayout implements ConnectCheckerRtmp, SurfaceHolder.Callback, BroadcastFrameDropCallback {
    private final String TAG = "VideoConference";


    private String broadcastUrl;
    private String streamUrl;
    private String videoUrl;
    /**
     * prepareCameraForBroadcast passes height before width to prepareVideo, so the defaults go in
     * as 1280 then 720.
     */
    private long broadcastWidth = 720;                         //by default
    private long broadcastHeight = 1280;                       //by default
    private long broadcastBitrate = 3000000;                   //by default (3000, scaled as setBroadcastBitrate does)
    private float streamVolume = 1;                           //by default
    private Boolean broadcastIsMuted = false;                 //by default
    private Boolean broadcastIsCameraDisabled = false;    //by default
    private Boolean broadcastIsFrontCamera = true;
    /**
     * Measured in seconds; onNewBitrateRtmp multiplies it by 1000 to throttle broadcast bandwidth
     * reports.
     */
    private Integer bandwidthLogReportingInterval = 3;         //by default
    /**
     * When this is non-empty and the player reports a duration of 0, the polling loop shows
     * streamAwaitingLayout.
     */
    private String streamAwaitingImage;

    private final ThemedReactContext mContext;
    private final RCTEventEmitter eventEmitter;
    private final ViewGroup view;
    private final Activity mActivity;
    private final OpenGlView broadcastView;
    private final PlayerView streamView;
    private final ImageView streamAwaitingView;
    private final RelativeLayout streamAwaitingLayout;

    //PLAYBACK
    private SimpleExoPlayer streamPlayer;
    /**
     * Stays null until initBroadcastCameraIfNeeded runs with a broadcast URL set; while it is
     * null, the broadcast commands reject with PLAYER_NOT_FOUND or NO_CAMERA.
     */
    private RtmpCamera1 rtmpCamera;
    /**
     * The handler and runnable drive the repeating poll; removeCallbacks cancels the pending run
     * and clears the runnable but keeps the handler.
     */
    private Handler streamAndBroadcastHandler;
    private Runnable streamAndBroadcastRunnable;
    /**
     * Only initStreamPlayerIfNeeded creates this; loadVideo does not, so it can be null, or left
     * over from an earlier stream, during video playback.
     */
    DefaultBandwidthMeter bandwidthMeter;
    BitrateBroadcastListener bitrateBroadcastListener;
    /**
     * Running sum of the per-second byte figures from every onNewBitrateRtmp call, including calls
     * whose report is throttled away.
     */
    private long totalBytesOut = 0;
    /**
     * Wall-clock time in ms of the last broadcast report sent; starting at 0 lets the first report
     * through.
     */
    private long lastBandwidthLogReportTime = 0;
    /**
     * Latest value from the FPS callback, attached to each broadcast bandwidth report.
     */
    private int currentFps = 0;

    private AspectRatioFrameLayout aspectRatioFrameLayout;

    //UTILS
    private final JsPromise jsPromise;
    private final Logger logger;

    //STATUS
    public EventStatus status;
    public CameraStatus cameraStatus;
    public AudioStatus audioStatus;

    /**
     * Builds the view tree and helpers, emits the initial idle status, and asks for audio and
     * camera permissions when they are missing. The permission request is asynchronous and the
     * constructor does not wait for the answer.
     */
    public VideoConferenceView(final ThemedReactContext context) {
        super(context);
        mContext = context;
        eventEmitter = context.getJSModule(RCTEventEmitter.class);
        view = (ViewGroup) ViewGroup.inflate(context, R.layout.video_conference_layout, this);
        mActivity = ConvertContextToActivity.getActivity(context);
        broadcastView = view.findViewById(R.id.broadcastView);
        streamView = view.findViewById(R.id.streamView);
        streamAwaitingView = view.findViewById(R.id.streamAwaitingView);
        streamAwaitingLayout = view.findViewById(R.id.streamAwaitingLayout);
        aspectRatioFrameLayout = view.findViewById(R.id.aspectRatioFrameLayout);
        // 9f / 16 is 0.5625, a portrait frame.
        aspectRatioFrameLayout.setAspectRatio(9f / 16);

        jsPromise = new JsPromise(eventEmitter, view);
        logger = new Logger(eventEmitter, view);

        // Must come after eventEmitter and view are assigned, because setPlayerStatus sends an
        // event with them.
        setInitStatuses();
        if (!PermissionHelper.hasPermissions(mActivity, PermissionHelper.PERMISSIONS)) {
            ActivityCompat.requestPermissions(mActivity, PermissionHelper.PERMISSIONS, PermissionHelper.AUDIO_CAMERA_REQUEST_CODE);
        }
    }

    /**
     * Does anything only in broadcast mode: it brings the camera view forward and creates the RTMP
     * camera if a broadcast URL is set.
     */
    private void initBroadcast() {
        if (!isStreamOrVideoUrlSet())  {
            setBroadcastViewToVisible();
            initBroadcastCameraIfNeeded();
        }
    }

    private void setInitStatuses() {
        setPlayerStatus(EventStatus.EVENT_IDLE);
        setCameraStatus(CameraStatus.CAMERA_ENABLED);
        setAudioStatus(AudioStatus.AUDIO_ENABLED);
    }

    /**
     * The orientation from CameraHelper becomes the rotation argument to prepareVideo.
     */
    private int getCameraPosition() {
        return CameraHelper.getCameraOrientation(mContext);
    }

    /**
     * With an existing player this resumes it: a rewind when it has ended, a retry after an error,
     * then a restarted polling loop and RESUMED. With no player it falls through to loadStream,
     * which answers STARTED. Any exception rejects with PLAYER_NOT_FOUND.
     */
    private void startStream(Integer requestId) {
        setStreamViewToVisible();
        // The rewind sends no answer of its own; the resume below answers the request.
        if (status == EventStatus.EVENT_STREAMING_ENDED && streamPlayer != null) {
            streamPlayer.seekTo(0);
        }
        try {
            if (streamPlayer != null) {
                streamPlayer.setPlayWhenReady(true);
                if (status == EventStatus.EVENT_STREAMING_ERROR)
                    streamPlayer.retry();
                // The loop has to be started again because it stops rescheduling itself once
                // status is EVENT_STREAMING_ERROR.
                startStreamDurationChangeListener();
                jsPromise.resolvePromise(requestId, JsPromise.SUCCESS.RESUMED);
            } else
                loadStream(requestId);
        }
        catch (Exception e) {
            jsPromise.rejectPromise(requestId, PLAYER_NOT_FOUND);
        }
    }

    /**
     * Only runs in broadcast mode. Rejects with INVALID_PROP when there is no broadcast URL,
     * builds the camera on first use, and rejects with ALREADY_PLAYING if RTMP is already
     * streaming.
     */
    private void startBroadcast (Integer requestId) {
        if (broadcastUrl == null) {
            jsPromise.rejectPromise(requestId, INVALID_PROP);
            return;
        }
        if (rtmpCamera == null) {
            initBroadcast();
            // Registering here lets surfaceChanged start the preview and surfaceDestroyed stop the
            // broadcast.
            broadcastView.getHolder().addCallback(this);
        }
        if (rtmpCamera.isStreaming()) {
            jsPromise.rejectPromise(requestId, ALREADY_PLAYING);
            return;
        }
        prepareCameraForBroadcast();
        jsPromise.resolvePromise(requestId, SUCCESS);
    }

    /**
     * With the default props this asks for 1280 then 720, 30 fps, and 3000000 for the bitrate,
     * using the current display orientation as the rotation.
     */
    private void prepareCameraForBroadcast() {
        int cameraPosition = getCameraPosition();
        rtmpCamera.prepareAudio();
        rtmpCamera.prepareVideo((int)broadcastHeight, (int)broadcastWidth, 30, (int)broadcastBitrate, false, cameraPosition);
        startBroadcastHandle();
    }

    /**
     * The RTMP stream starts before the mute and camera-facing props are applied. changeAudioState
     * checks isStreaming, so calling it earlier would only mark NO_AUDIO.
     */
    private void startBroadcastHandle() {
        rtmpCamera.startStream(broadcastUrl);
        setPlayerStatus(EventStatus.EVENT_BROADCASTING);
        // A mute prop set before the broadcast takes effect now that the camera is streaming.
        changeAudioState(broadcastIsMuted);
        // Starts the frame-drop monitor and registers this view so that
        // emitBroadcastFrameDropAlert and emitBroadcastFrameDropError get called.
        runBroadcastBitrateListener();
        // Broadcasting uses the camera that the broadcastIsFrontCamera prop asks for.
        setIsBroadcastFrontCamera(broadcastIsFrontCamera);
    }

    /**
     * Start comes before register, as the listener receives it.
     */
    private void runBroadcastBitrateListener() {
        bitrateBroadcastListener.start();
        bitrateBroadcastListener.register(this);
    }

    private void stopBroadcastBitrateListener() {
        bitrateBroadcastListener.stop();
    }

    /**
     * setPlayerStatus already emits one status-changed event, so JavaScript gets the
     * dropping-frames status twice: once from there and once from the event built here.
     */
    @Override
    public void emitBroadcastFrameDropAlert() {
        setPlayerStatus(EventStatus.EVENT_BROADCASTING_DROPPING_FRAMES);
        WritableMap event = Arguments.createMap();
        event.putInt(Constants.TARGET, status.target);
        event.putString(Constants.STATUS, status.status);
        Log.d("onBroadcastFrameDrop", status.status);
        eventEmitter.receiveEvent(view.getId(), EventsEnum.EVENT_ON_PLAYER_STATUS_CHANGED.toString(), event);
    }

    /**
     * Sends the same target and status pair under the error event name, after setPlayerStatus has
     * emitted its own status-changed event.
     */
    @Override
    public void emitBroadcastFrameDropError() {
        setPlayerStatus(EventStatus.EVENT_BROADCASTING_ERROR);
        WritableMap event = Arguments.createMap();
        event.putInt(Constants.TARGET, status.target);
        event.putString(Constants.STATUS, status.status);
        Log.d("onBroadcastFrameError", status.status);
        eventEmitter.receiveEvent(view.getId(), EventsEnum.EVENT_ON_ERROR.toString(), event);
    }

    /**
     * Each public command follows this same split: playback mode goes to the stream half and
     * everything else to the broadcast half.
     */
    public void start(Integer requestId) {
        if (isStreamOrVideoUrlSet()) {
            startStream(requestId);
        }
        else {
            startBroadcast(requestId);
        }
    }

    /**
     * Returns with no effect when there is no stream URL or a player already exists. Otherwise it
     * builds a DASH player that starts on its own, at the stored volume, and attaches it to
     * streamView.
     */
    private void initStreamPlayerIfNeeded() {

        if (streamUrl == null)
            return;
        if (streamPlayer != null)
            return;

        setStreamViewToVisible();

        bandwidthMeter = new DefaultBandwidthMeter();
        // The suffix is appended to the URL text as is; for example, a URL ending in /manifest
        // becomes /manifest(format=mpd-time-csf).
        Uri uri = Uri.parse(streamUrl + "(format=mpd-time-csf)");
        streamPlayer = ExoPlayerFactory.newSimpleInstance(this.mContext);
        streamPlayer.setVolume(streamVolume);
        // The data source shares bandwidthMeter, so this stream's downloads produce the samples
        // the meter listener reports.
        DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(this.mContext, Util.getUserAgent(this.mContext, "ExampleApp"), bandwidthMeter);
        DashMediaSource dashMediaSource = new DashMediaSource.Factory(dataSourceFactory).createMediaSource(uri);
        streamPlayer.prepare(dashMediaSource);
        streamPlayer.setPlayWhenReady(true);
        streamPlayer.addListener(getEventListener());
        // new Handler() binds to the calling thread's Looper, so bandwidth samples are delivered
        // on that thread.
        bandwidthMeter.addEventListener(new Handler(), getBandwidthMeterListener());
        // EventLogger, built here with a null track selector, writes player events to logcat.
        streamPlayer.addAnalyticsListener(new EventLogger(null));

        streamView.setShutterBackgroundColor(Color.TRANSPARENT);
        streamView.setPlayer(streamPlayer);
        streamView.hideController();
    }

    /**
     * Can be called directly or through startStream. Answers STARTED once a player exists and
     * polling has begun, and PLAYER_NOT_FOUND otherwise.
     */
    public void loadStream(Integer requestId) {
        setStreamViewToVisible();
        try {
            initStreamPlayerIfNeeded();
            // Without a stream URL no player is built.
            if (streamPlayer == null) {
                jsPromise.rejectPromise(requestId, PLAYER_NOT_FOUND);
                return;
            }
            startStreamDurationChangeListener();
            jsPromise.resolvePromise(requestId, JsPromise.SUCCESS.STARTED);
        }
        catch (Exception e) {
            jsPromise.rejectPromise(requestId, PLAYER_NOT_FOUND);
        }
    }

    /**
     * Builds a progressive player for videoUrl with no bandwidth meter, so no stream bandwidth
     * events come from video playback. It overwrites streamPlayer, which is why setVideoUrl calls
     * stopStreaming first. No request is answered here.
     */
    private void loadVideo () {
        setStreamViewToVisible();
        Uri uri = Uri.parse(videoUrl);
        streamPlayer = ExoPlayerFactory.newSimpleInstance(this.mContext);
        streamPlayer.setVolume(streamVolume);
        DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(this.mContext, Util.getUserAgent(this.mContext, "ExampleApp"));
        ExtractorMediaSource mediaSource = new ExtractorMediaSource.Factory(dataSourceFactory).createMediaSource(uri);
        streamPlayer.prepare(mediaSource);
        streamPlayer.setPlayWhenReady(true);
        streamPlayer.addListener(getEventListener());
        streamView.setPlayer(streamPlayer);
        streamView.hideController();
        startStreamDurationChangeListener();
    }

    /**
     * Answers with status.toString() rather than the status string sent in events.
     */
    public void getPlayerStatus(int requestId) {
        jsPromise.resolvePromise(requestId, SUCCESS, status.toString());
    }

    /**
     * Every status change goes through here and emits EVENT_ON_PLAYER_STATUS_CHANGED with the
     * status's target and status string.
     */
    public void setPlayerStatus(EventStatus status) {
        this.status = status;
        WritableMap event = Arguments.createMap();
        event.putInt(Constants.TARGET, this.status.target);
        event.putString(Constants.STATUS, this.status.status);
        eventEmitter.receiveEvent(view.getId(), EventsEnum.EVENT_ON_PLAYER_STATUS_CHANGED.toString(), event);

    }

    private void setCameraStatus(CameraStatus status) {
        this.cameraStatus = status;
    }

    private void setAudioStatus(AudioStatus status) {
        this.audioStatus = status;
    }

    /**
     * Rejects when a mode's URL is set but its player or camera has not been built yet. The chain
     * keeps either of the two enabled or disabled values and turns any other value into NO_AUDIO
     * before answering.
     */
    public void getAudioStatus(Integer requestId) {
        if ((streamUrl != null && streamPlayer == null) ||
                (broadcastUrl != null && rtmpCamera == null)) {
            jsPromise.rejectPromise(requestId, PLAYER_NOT_FOUND);
            return;
        }
        if (audioStatus == AudioStatus.AUDIO_DISABLED) {
            setAudioStatus(AudioStatus.AUDIO_DISABLED);
        }
        else if (audioStatus == AudioStatus.AUDIO_ENABLED) {
            setAudioStatus(AudioStatus.AUDIO_ENABLED);
        }
        else {
            setAudioStatus(AudioStatus.NO_AUDIO);
        }
        jsPromise.resolvePromise(requestId, SUCCESS, audioStatus.description);
    }

    private  void onPlayerStateChangedHandle(boolean playWhenReady, int playbackState){
        logToConsole("Player state" + playbackState + ", playWhenReady:" + playWhenReady);
        // READY moves to STREAMING unless status is EVENT_STREAMING_PAUSED, so a paused player
        // that becomes ready keeps its paused status. IDLE counts as streaming only when
        // playWhenReady is set; other states such as BUFFERING leave status unchanged.
        if ((status != EventStatus.EVENT_STREAMING_PAUSED && playbackState == Player.STATE_READY) ||
                (playbackState == Player.STATE_IDLE && playWhenReady))  {
            setPlayerStatus(EventStatus.EVENT_STREAMING);
        }
        else if (playbackState == Player.STATE_ENDED) {
            // video playback has no bandwidth meter
            if (bandwidthMeter != null)
                bandwidthMeter.removeEventListener(getBandwidthMeterListener());
            setPlayerStatus(EventStatus.EVENT_STREAMING_ENDED);
        }
    }

    /**
     * Sends an error to React that depends on the error type, then sets EVENT_STREAMING_ERROR.
     * That status stops the polling loop after its current run and makes startStream call retry.
     */
    private void onPlayerErrorHandle(ExoPlaybackException exception) {
        switch (exception.type) {
            case ExoPlaybackException.TYPE_SOURCE:
                // Source errors report the cause text when there is one and the exception itself
                // otherwise.
                if (exception.getSourceException().getCause() != null) {
                    logger.logErrorToReactNative(PLAYER_NOT_FOUND, exception.getSourceException().getMessage(), exception.getSourceException().getCause().toString());
                }
                else {
                    logger.logErrorToReactNative(PLAYER_NOT_FOUND, exception.getSourceException().getMessage(), exception.getSourceException().toString());
                }
                break;
            case ExoPlaybackException.TYPE_RENDERER:
                logger.logErrorToReactNative(PLAYER_NOT_FOUND, exception.getRendererException().getMessage());
                break;
            case ExoPlaybackException.TYPE_UNEXPECTED:
                logger.logErrorToReactNative(UNEXPECTED_PLAYBACK_ERROR, exception.getUnexpectedException().getMessage());
                break;
            default:
                logger.logErrorToReactNative(UNEXPECTED_PLAYBACK_ERROR, exception.getUnexpectedException().getMessage());
        }
        setPlayerStatus(EventStatus.EVENT_STREAMING_ERROR);
        logToConsole("Player exception" + exception.toString());
    }

    /**
     * Returns a new listener on each call; each of the two player builders adds its own.
     */
    private Player.EventListener getEventListener() {
        return new Player.EventListener() {
            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                onPlayerStateChangedHandle(playWhenReady, playbackState);
            }

            @Override
            public void onPlayerError(ExoPlaybackException exception) {
                onPlayerErrorHandle(exception);
            }
        };
    }

    private void removeCallbacks() {
        if (streamAndBroadcastHandler != null) {
            streamAndBroadcastHandler.removeCallbacks(streamAndBroadcastRunnable);
            streamAndBroadcastRunnable = null;
        }
    }

    /**
     * Cancels any earlier loop, then posts a new one at once and re-posts it every 1000 ms. Each
     * run updates the awaiting overlay, reports position and duration in whole seconds while
     * playWhenReady is set or broadcasting, and retries on a player error.
     */
    private void startStreamDurationChangeListener() {
        removeCallbacks();

        streamAndBroadcastHandler = new Handler();
        streamAndBroadcastRunnable = new Runnable() {
            @Override
            public void run() {
                if (streamPlayer != null) {
                    // The overlay is shown only while the duration is 0 and an image has been set;
                    // any other case hides it.
                    if (streamPlayer.getDuration() == 0 && !TextUtils.isEmpty(streamAwaitingImage)) {
                        if (streamAwaitingLayout.getVisibility() != View.VISIBLE) {
                            streamAwaitingLayout.setVisibility(View.VISIBLE);
                        }
                    } else if (streamAwaitingLayout.getVisibility() != View.GONE) {
                            streamAwaitingLayout.setVisibility(View.GONE);
                    }

                    // The larger of the two is reported, so when the duration is unknown
                    // (ExoPlayer returns C.TIME_UNSET, a negative value) a position of 45000 ms
                    // still reports 45 seconds.
                    long duration = Math.max(streamPlayer.getCurrentPosition(), streamPlayer.getDuration());

                    if (streamPlayer.getPlayWhenReady() || status == EventStatus.EVENT_BROADCASTING) {
                        sendPlaybackCurrentSecondToReact(streamPlayer.getCurrentPosition());
                        sendPlaybackDurationSecondToReact(duration);
                    }
                    // The status check limits retries to errors that onPlayerErrorHandle has not
                    // yet marked; after it sets EVENT_STREAMING_ERROR this branch is skipped.
                    if (streamPlayer.getPlayerError() != null && status != EventStatus.EVENT_STREAMING_ERROR) {
                        logToConsole("startStreamDurationChangeListener, error: " + streamPlayer.getPlayerError().toString());
                        streamPlayer.retry();
                    }
                }
                // Skipping the re-post ends the loop. startStream or loadStream starts it again.
                if (status != EventStatus.EVENT_STREAMING_ERROR)
                    streamAndBroadcastHandler.postDelayed(streamAndBroadcastRunnable, 1000);
            }
        };
        streamAndBroadcastHandler.postDelayed(streamAndBroadcastRunnable, 0);
    }

    /**
     * The observed figure is the total bits in the sample, not divided by elapsedMs; for example,
     * 250000 bytes gives 2000000. The indicated figure is the meter's running estimate.
     */
    private BandwidthMeter.EventListener getBandwidthMeterListener() {
        return new BandwidthMeter.EventListener() {
            @Override
            public void onBandwidthSample(int elapsedMs, long bytesTransferred, long bitrateEstimate) {
                Log.d(TAG, "elapsedMs: " + elapsedMs);
                Log.d(TAG, "bytes transferred: " + bytesTransferred);
                Log.d(TAG, "Average bitrate (bps) = " + (double) (bytesTransferred * 8) / (elapsedMs / 1000));
                WritableMap event = Arguments.createMap();
                event.putDouble(Constants.OBSERVED_BITRATE, bytesTransferred * 8);
                event.putDouble(Constants.INDICATED_BITRATE, bitrateEstimate);
                eventEmitter.receiveEvent(view.getId(), EventsEnum.EVENT_ON_BANDWIDTH_LOG_REPORTED_STREAM.toString(), event);
            }
        };
    }

    private void sendPlaybackCurrentSecondToReact(long currentMillis) {
        WritableMap event = Arguments.createMap();
        // The cast happens before the division, so the value is truncated to whole seconds; for
        // example, 2999 ms gives 2.
        event.putInt(Constants.SECONDS, (int)currentMillis / 1000);
        eventEmitter.receiveEvent(view.getId(), EventsEnum.EVENT_ON_STREAM_PLAYBACK_TIME_CHANGED.toString(), event);
    }

    private void sendPlaybackDurationSecondToReact(long durationMillis) {
        WritableMap event = Arguments.createMap();
        event.putInt(Constants.SECONDS, (int)durationMillis / 1000);
        eventEmitter.receiveEvent(view.getId(), EventsEnum.EVENT_ON_STREAM_PLAYBACK_DURATION_TIME_CHANGED.toString(), event);
    }

    /**
     * Does nothing when a camera already exists or there is no broadcast URL. The bitrate listener
     * is tied to this camera, so the two are created together.
     */
    private void initBroadcastCameraIfNeeded() {
        if (rtmpCamera != null)
            return;
        if (broadcastUrl == null)
            return;

        rtmpCamera = new RtmpCamera1(broadcastView, this);
        bitrateBroadcastListener = new BitrateBroadcastListener(rtmpCamera);
        rtmpCamera.setFpsListener(getFpsListener());
        logger.logToConsole(TAG, "After Init camera");
        setCameraStatus(CameraStatus.CAMERA_ENABLED);
    }

    /**
     * Throws when no camera exists; stop turns that into COMMAND_FAILED, and surfaceDestroyed
     * prints it. Stops the RTMP stream, the preview, the frame-drop monitor and the FPS callback,
     * in that order.
     */
    private void stopBroadcasting() throws UnexpectedException {
        logToConsole("stopBroadcasting");
        if (rtmpCamera == null)
            throw new UnexpectedException(GENERAL_ERROR.description);
        rtmpCamera.stopStream();
        rtmpCamera.stopPreview();
        stopBroadcastBitrateListener();
        rtmpCamera.setFpsListener(null);
    }

    /**
     * In broadcast mode with no camera, stopBroadcasting throws and the exception propagates
     * before removeCallbacks runs.
     */
    public void cleanAtDestroy() throws UnexpectedException {
        logToConsole("cleanAtDestroy");
        if (isStreamOrVideoUrlSet()) {
            stopStreaming();
        }
        else {
            stopBroadcasting();
        }
        removeCallbacks();
    }

    /**
     * Touches the camera only while it is streaming. Before that it only records NO_AUDIO, and
     * startBroadcastHandle applies the stored mute prop later.
     */
    private void changeAudioState(boolean isMuted) {
        if (rtmpCamera != null && rtmpCamera.isStreaming()) {
            if (isMuted) {
                setAudioStatus(AudioStatus.AUDIO_DISABLED);
                rtmpCamera.disableAudio();
            }
            else {
                setAudioStatus(AudioStatus.AUDIO_ENABLED);
                rtmpCamera.enableAudio();
            }
        }
        else {
            setAudioStatus(AudioStatus.NO_AUDIO);
        }
    }

    /**
     * Does nothing when there is no player. An IllegalStateException from stop or release is
     * swallowed, so whatever steps of dropStreamPlayer came after the failure do not run.
     */
    private void stopStreaming() {
        logToConsole("stopStreaming");
        if (streamPlayer != null) {
            try {
                dropStreamPlayer();
            }
            catch (IllegalStateException e) {

            }
        }
    }

    /**
     * Stop comes before release; the polling loop is cancelled after both. The released player is
     * dropped, so a later start builds a new one.
     */
    private void dropStreamPlayer() {
        streamPlayer.stop();
        streamPlayer.release();
        streamPlayer = null;
        removeCallbacks();
    }

    // implements SurfaceHolder.Callback

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Only logs; the preview waits for surfaceChanged.
        logToConsole("surfaceCreated");
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Runs for each surface change, so the preview is started again on the prop's camera every
        // time.
        logToConsole("surfaceChanged");
        // The preview opens on the camera that the broadcastIsFrontCamera prop asks for.
        if (rtmpCamera != null)
            rtmpCamera.startPreview(broadcastIsFrontCamera ? CameraHelper.Facing.FRONT : CameraHelper.Facing.BACK);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Losing the preview surface ends the RTMP broadcast. With no camera the exception is only
        // printed.
        logToConsole("surfaceDestroyed");
        try {
            stopBroadcasting();
        } catch (UnexpectedException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onConnectionSuccessRtmp() {
        // Connected and published fire together, each with its own empty map, because a
        // WritableMap handed to the bridge cannot be sent again.
        WritableMap event = Arguments.createMap();
        eventEmitter.receiveEvent(view.getId(), EventsEnum.EVENT_ON_BROADCAST_CONNECTED.toString(), event);
        WritableMap event2 = Arguments.createMap();
        eventEmitter.receiveEvent(view.getId(), EventsEnum.EVENT_ON_BROADCAST_PUBLISHED.toString(), event2);
        showToast("Connection success");
    }

    @Override
    public void onConnectionFailedRtmp(final String reason) {
        // The error status is set at once. The retry decision runs on the UI thread and uses
        // rtmpCamera, which exists whenever this callback fires, since only the camera calls it.
        logger.logErrorToReactNative(CONNECTION_FAILED, "Connection Failed");
        setPlayerStatus(EventStatus.EVENT_BROADCASTING_ERROR);
        UiThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // reTry gets 5000 and the failure reason. If it returns true, status goes back to
                // BROADCASTING; if false, the error is reported and the stream is stopped.
                if (rtmpCamera.reTry(5000, reason)) {
                    setPlayerStatus(EventStatus.EVENT_BROADCASTING);
                } else {
                    logger.logErrorToReactNative(CONNECTION_FAILED, "Retrying connection Failed");
                    setPlayerStatus(EventStatus.EVENT_BROADCASTING_ERROR);
                    rtmpCamera.stopStream();
                }
            }
        });
    }

    private FpsListener.Callback getFpsListener() {
        return new FpsListener.Callback() {
            @Override
            public void onFps(int fps) {
                // Only stored here; onNewBitrateRtmp sends it with the next report.
                currentFps = fps;
            }
        };
    }

    @Override
    public void onNewBitrateRtmp(long bitrate) {
        // Bits per second become bytes per second; for example, 2400000 gives 300000, and
        // totalBytesOut grows by that amount on each call, whether or not a report is sent.
        long currentBytesOutPerSecond = bitrate  / 8;
        totalBytesOut += currentBytesOutPerSecond;
        long chunkSize = rtmpCamera.getCacheSize();
        WritableMap event = Arguments.createMap();
        event.putDouble(Constants.CHUNK_SIZE, chunkSize);
        event.putDouble(Constants.CURRENT_BYTES_OUT_PER_SECOND, currentBytesOutPerSecond);
        event.putDouble(Constants.TOTAL_BYTES_OUT, totalBytesOut);
        event.putInt(Constants.FPS, currentFps);
        Log.d("onBandwidthLogReportedB", "chunkSize: " + chunkSize + "currentBytesOutPerSecond: " + currentBytesOutPerSecond + "totalBytesOut: " + totalBytesOut + "FPS: " + currentFps);
        // At most one report goes out every bandwidthLogReportingInterval seconds, without holding
        // back the thread that delivered this callback. With the default 3 that is one per 3000 ms.
        long now = System.currentTimeMillis();
        if (now - lastBandwidthLogReportTime < bandwidthLogReportingInterval * 1000) {
            return;
        }
        // The time is recorded only when a report is actually sent, so suppressed calls do not
        // push the next report later.
        lastBandwidthLogReportTime = now;
        eventEmitter.receiveEvent(view.getId(), EventsEnum.EVENT_ON_BANDWIDTH_LOG_REPORTED_BROADCAST.toString(), event);
    }

    @Override
    public void onDisconnectRtmp() {
        WritableMap event = Arguments.createMap();
        // An empty map; JavaScript only learns that the broadcast ended.
        eventEmitter.receiveEvent(view.getId(), EventsEnum.EVENT_ON_BROADCAST_ENDED.toString(), event);
        showToast("Disconnected");
    }

    @Override
    public void onAuthErrorRtmp() {
        // Auth results are not sent to React; only showToast is called.
        showToast("Auth error");
    }

    @Override
    public void onAuthSuccessRtmp() {
        showToast("Auth success");
    }

    /**
     * Stored as given, without the UrlValidator check the other URL setters use. A null value here
     * changes which mode isStreamOrVideoUrlSet picks.
     */
    public void setBroadcastUrl(String broadcastUrl) {
        this.broadcastUrl = broadcastUrl;
    }

    /**
     * The same URL is ignored, and an invalid one is reported and not stored, so the previous URL
     * stays. An existing player is not rebuilt for a new URL.
     */
    public void setStreamUrl(String streamUrl) {
        if (this.streamUrl != null && this.streamUrl.equals(streamUrl))
            return;
        if (!UrlValidator.isValidUrl(streamUrl)) {
            logger.logErrorToReactNative(INVALID_URL);
            return;
        }
        this.streamUrl = streamUrl;
    }

    /**
     * An invalid URL leaves both the old URL and the current player in place.
     */
    public void setVideoUrl(String videoUrl) {
        if (this.videoUrl != null && this.videoUrl.equals(videoUrl))
            return;
        if (!UrlValidator.isValidUrl(videoUrl)) {
            logger.logErrorToReactNative(INVALID_URL);
            return;
        }
        this.videoUrl = videoUrl;
        // Setting the video URL starts playback at once, after releasing any earlier player;
        // setting the stream URL only stores it until a command needs the player.
        stopStreaming();
        loadVideo();
    }

    public void setBroadcastWidth(Integer width) {
        // Zero and negative widths are reported as INVALID_PROP and the stored width is unchanged.
        if (width <= 0) {
            logger.logErrorToReactNative(INVALID_PROP);
            return;
        }
        this.broadcastWidth = width;
    }

    public void setBroadcastHeight(Integer height) {
        // Zero and negative heights are reported as INVALID_PROP and the stored height is
        // unchanged.
        if (height <= 0) {
            logger.logErrorToReactNative(INVALID_PROP);
            return;
        }
        this.broadcastHeight = height;
    }

    public void setBroadcastBitrate(float bitrate) {
        // Zero and negative bitrates are reported and the stored bitrate is unchanged.
        if (bitrate <= 0) {
            logger.logErrorToReactNative(INVALID_PROP);
            return;
        }
        // Scales the bitrate up by powers of ten until it reaches 1048576, e.g. 3000 becomes
        // 30000, then 300000, then 3000000. The default in broadcastBitrate is 3000 scaled the
        // same way.
        while (bitrate < 1024 * 1024) {
            bitrate = bitrate * 10;
            logToConsole("Bitrate: " + bitrate);
        }
        // Values already at 1048576 or above skip the loop; for example, 2000000 stays 2000000.
        // The cast drops any fraction.
        this.broadcastBitrate = (long)bitrate;
    }

    public void toggleMute(Integer requestId) {
        if (isStreamOrVideoUrlSet()) {
            toggleMuteStream(requestId);
        }
        else {
            toggleMuteBroadcast(requestId);
        }
    }

    /**
     * Muted means a volume of exactly 0. Unmuting sets the volume to 1, not to the stored
     * streamVolume.
     */
    private void toggleMuteStream(Integer requestId) {
        if (streamPlayer == null) {
            jsPromise.rejectPromise(requestId, PLAYER_NOT_FOUND);
            return;
        }
        if (isStreamPlayerMuted()) {
            unmuteStreamPlayer(requestId);
        }
        else {
            muteStreamPlayer(requestId);
        }
    }

    private boolean isStreamPlayerMuted() {
        return streamPlayer.getVolume() == 0;
    }

    private void muteStreamPlayer(Integer requestId) {
        streamPlayer.setVolume(0);
        setAudioStatus(AudioStatus.AUDIO_DISABLED);
        jsPromise.resolvePromise(requestId, SUCCESS, audioStatus.description);
    }

    private void unmuteStreamPlayer(Integer requestId) {
        streamPlayer.setVolume(1);
        setAudioStatus(AudioStatus.AUDIO_ENABLED);
        jsPromise.resolvePromise(requestId, SUCCESS, audioStatus.description);
    }

    /**
     * With a camera, mute is flipped through changeAudioState, which only records NO_AUDIO while
     * the camera is not streaming. Without one, a camera is built first; a new camera is not
     * streaming, so the answer is NO_AUDIO.
     */
    private void toggleMuteBroadcast(Integer requestId) {
        if (rtmpCamera != null) {
            changeAudioState(!rtmpCamera.isAudioMuted());
            jsPromise.resolvePromise(requestId, SUCCESS, audioStatus.description);
        }
        else {
            initCameraIfNeeded();
            changeAudioState(rtmpCamera.isAudioMuted());
            jsPromise.resolvePromise(requestId, SUCCESS, audioStatus.description);
        }
    }

    /**
     * Builds whichever engine the current mode needs; both builders return early when the engine
     * already exists.
     */
    private void initCameraIfNeeded() {
        if (isStreamOrVideoUrlSet()) {
            initStreamPlayerIfNeeded();
        }
        else {
            initBroadcastCameraIfNeeded();
        }
    }

    /**
     * In playback mode the player is released and the status set to ENDED, so a later start goes
     * through loadStream and builds a new player. In broadcast mode the camera is kept, and a
     * failure to stop rejects with COMMAND_FAILED.
     */
    public void stop(Integer requestId) {
        if (isStreamOrVideoUrlSet()) {

            if (streamPlayer == null) {
                jsPromise.rejectPromise(requestId, PLAYER_NOT_FOUND);
                return;
            }
            stopStreaming();
            setPlayerStatus(EventStatus.EVENT_STREAMING_ENDED);
            jsPromise.resolvePromise(requestId, JsPromise.SUCCESS.STOPPED);
        }
        else {
            try {
                stopBroadcasting();
                setPlayerStatus(EventStatus.EVENT_BROADCASTING_ENDED);
                jsPromise.resolvePromise(requestId, JsPromise.SUCCESS.SUCCESS, status.toString());
            }
            catch (UnexpectedException e) {
                jsPromise.rejectPromise(requestId, COMMAND_FAILED);
            }
        }
    }

    public void pause(Integer requestId) {
        if (isStreamOrVideoUrlSet()) {
            pauseStream(requestId);
        }
        else {
            pauseBroadcast(requestId);
        }
    }

    /**
     * Broadcast mode applies only when a broadcast URL is set and no stream URL is. videoUrl is
     * not checked, and with neither URL set this still returns true; for example, broadcastUrl and
     * streamUrl both set gives playback.
     */
    private boolean isStreamOrVideoUrlSet() {
        if (broadcastUrl != null && streamUrl == null)
            return false;
        return true;
    }

    /**
     * Pauses only when isPlaying is true, then answers PAUSED; otherwise it rejects with
     * ALREADY_PAUSED. Any exception is answered with CANNOT_STOP_DURATION_LISTENER.
     */
    private void pauseStream(Integer requestId) {
        if (streamPlayer == null) {
            jsPromise.rejectPromise(requestId, PLAYER_NOT_FOUND);
            return;
        }
        try {
            if (isPlaying()) {
                streamPlayer.setPlayWhenReady(false);
                setPlayerStatus(EventStatus.EVENT_STREAMING_PAUSED);
                jsPromise.resolvePromise(requestId, JsPromise.SUCCESS.PAUSED);
            }
            else {
                jsPromise.rejectPromise(requestId, ALREADY_PAUSED);
            }
        }
        catch (Exception e) {
            jsPromise.rejectPromise(requestId, CANNOT_STOP_DURATION_LISTENER);
        }
    }

    /**
     * Pausing a broadcast keeps RTMP connected; pauseBroadcastHandle blacks out the video and cuts
     * the audio. A second pause while the status is still paused rejects.
     */
    private void pauseBroadcast(Integer requestId) {
        if (rtmpCamera == null) {
            jsPromise.rejectPromise(requestId, PLAYER_NOT_FOUND);
            return;
        }
        if (status != EventStatus.EVENT_BROADCASTING_PAUSED) {
            pauseBroadcastHandle();
            jsPromise.resolvePromise(requestId, SUCCESS);
        }
        else {
            jsPromise.rejectPromise(requestId, ALREADY_PAUSED);
        }
    }

    public void play(Integer requestId) {
        if (isStreamOrVideoUrlSet()) {
            resumeStream(requestId);
        }
        else {
            resumeBroadcast(requestId);
        }
    }

    /**
     * Only sets playWhenReady; status is not changed here, and the answer is SUCCESS or a
     * rejection.
     */
    private void resumeStream(Integer requestId) {

        if (streamPlayer != null) {

            if (!isPlaying()) {
                streamPlayer.setPlayWhenReady(true);
                jsPromise.resolvePromise(requestId, SUCCESS);
            }
            else {
                jsPromise.rejectPromise(requestId, ALREADY_PLAYING);
            }
        }
        else {
            jsPromise.rejectPromise(requestId, PLAYER_NOT_FOUND);
        }
    }

    /**
     * Any status other than EVENT_BROADCASTING, including ended or dropping frames, counts as
     * resumable. resumeBroadcastHandle restores the filter and audio but does not restart the RTMP
     * stream.
     */
    private void resumeBroadcast(Integer requestId) {
        if (rtmpCamera == null) {
            jsPromise.rejectPromise(requestId, PLAYER_NOT_FOUND);
            return;
        }
        if (status != EventStatus.EVENT_BROADCASTING) {
            resumeBroadcastHandle();
            jsPromise.resolvePromise(requestId, SUCCESS);
        }
        else {
            jsPromise.rejectPromise(requestId, ALREADY_PLAYING);
        }
    }

    /**
     * Sets the status before changing the GL filter and audio, so JavaScript sees the paused
     * status first.
     */
    private void pauseBroadcastHandle() {
        setPlayerStatus(EventStatus.EVENT_BROADCASTING_PAUSED);
        setCameraStatus(CameraStatus.CAMERA_DISABLED);
        rtmpCamera.getGlInterface().setFilter(new BlackFilterRender());
        rtmpCamera.disableAudio();
    }

    private void resumeBroadcastHandle() {
        setPlayerStatus(EventStatus.EVENT_BROADCASTING);
        setCameraStatus(CameraStatus.CAMERA_ENABLED);
        rtmpCamera.getGlInterface().setFilter(new NoFilterRender());
        rtmpCamera.enableAudio();
    }

    /**
     * Switches between the front and back cameras, then answers with the facing it ends up on.
     * broadcastIsFrontCamera is not updated, so a later surfaceChanged or broadcast start switches
     * back to the prop's camera. A CameraOpenException is answered with NO_CAMERA.
     */
    public void toggleCamera(Integer requestId) {
        if (rtmpCamera == null) {
            setCameraStatus(CameraStatus.NO_CAMERA);
            jsPromise.rejectPromise(requestId, NO_CAMERA);
            return;
        }
        try {
            rtmpCamera.switchCamera();
            if (rtmpCamera.isFrontCamera()) {
                setCameraStatus(CameraStatus.CAMERA_FRONT);
            } else {
                setCameraStatus(CameraStatus.CAMERA_BACK);
            }
            jsPromise.resolvePromise(requestId, SUCCESS, cameraStatus.description);
        } catch (CameraOpenException e) {
            setCameraStatus(CameraStatus.NO_CAMERA);
            jsPromise.rejectPromise(requestId, NO_CAMERA);
        }
    }

    /**
     * An overload of the private orientation helper; this one reports the camera's facing. A set
     * broadcastIsCameraDisabled prop is reported as CAMERA_DISABLED whatever the facing.
     */
    public void getCameraPosition(Integer requestId) {
        if (rtmpCamera == null) {
            setCameraStatus(CameraStatus.NO_CAMERA);
            jsPromise.rejectPromise(requestId, NO_CAMERA);
            return;
        }
        if (!broadcastIsCameraDisabled) {
            if (rtmpCamera.isFrontCamera()) {
                setCameraStatus(CameraStatus.CAMERA_FRONT);
            } else {
                setCameraStatus(CameraStatus.CAMERA_BACK);
            }
        }
        else {
            setCameraStatus(CameraStatus.CAMERA_DISABLED);
        }
        jsPromise.resolvePromise(requestId, SUCCESS, cameraStatus.description);

    }

    /**
     * Chooses the filter from the broadcastIsCameraDisabled prop: when it is set, the black filter
     * is removed, and otherwise it is applied. The prop itself is not changed here.
     */
    public void disableBroadcastCameraToggle(Integer requestId) {
        if (rtmpCamera == null) {
            jsPromise.rejectPromise(requestId, NO_CAMERA);
            return;
        }
        else {
            if (broadcastIsCameraDisabled) {
                rtmpCamera.getGlInterface().setFilter(new NoFilterRender());
                setCameraStatus(CameraStatus.CAMERA_ENABLED);
            }
            else {
                rtmpCamera.getGlInterface().setFilter(new BlackFilterRender());
                setCameraStatus(CameraStatus.CAMERA_DISABLED);
            }
            jsPromise.resolvePromise(requestId, SUCCESS, cameraStatus.description);
        }
    }

    /**
     * A command form that changes only the live player; the value is not stored in streamVolume.
     */
    public void setStreamVolume(Integer requestId, float volume) {
        if (streamPlayer == null) {
            jsPromise.rejectPromise(requestId, PLAYER_NOT_FOUND);
            return;
        }
        streamPlayer.setVolume(volume);
        jsPromise.resolvePromise(requestId, SUCCESS);
    }

    /**
     * Fractional seconds are kept to the millisecond. In broadcast mode it returns without
     * resolving or rejecting.
     */
    public void setStreamSeekToSecond(Integer requestId, float second) {
        if (isStreamOrVideoUrlSet()) {
            if (streamPlayer == null) {
                jsPromise.rejectPromise(requestId, PLAYER_NOT_FOUND);
                return;
            }
            // For example, 2.7 seconds seeks to 2700 ms.
            streamPlayer.seekTo((long) (second * 1000));
            jsPromise.resolvePromise(requestId, SUCCESS);
        }
    }

    public void setStreamVolume(float streamVolume) {
        // Stored first, so a player built later starts at this volume.
        this.streamVolume = streamVolume;
        if (streamPlayer != null) {
            streamPlayer.setVolume(streamVolume);
        }
        else {
            // With no player yet, this may create the stream player, which takes the stored
            // volume.
            initStreamPlayerIfNeeded();
        }
    }

    /**
     * Picasso loads the image into the view asynchronously; the polling loop decides whether its
     * layout is visible.
     */
    public void setStreamAwaitingImage(String image) {
        streamAwaitingImage = image;
        Picasso.get().load(streamAwaitingImage).into(streamAwaitingView);
    }

    /**
     * Only one of the two views is visible at a time; this shows the camera view and hides the
     * player.
     */
    private void setBroadcastViewToVisible() {
        streamView.setVisibility(GONE);
        broadcastView.setVisibility(VISIBLE);
    }

    /**
     * Shows the player and hides the camera view.
     */
    private void setStreamViewToVisible() {
        broadcastView.setVisibility(GONE);
        streamView.setVisibility(VISIBLE);
    }

    /**
     * Rejects the given request with COMMAND_FAILED.
     */
    public void commandFailed(Integer requestId) {
        jsPromise.rejectPromise(requestId, COMMAND_FAILED);
    }

    /**
     * Stored for startBroadcastHandle and applied at once; before streaming, the apply only
     * records NO_AUDIO.
     */
    public void setBroadcastIsMuted(boolean isMuted) {
        this.broadcastIsMuted = isMuted;
        changeAudioState(isMuted);
    }

    /**
     * With a camera the matching filter is applied at once. Without one the prop is only stored,
     * and getCameraPosition and disableBroadcastCameraToggle read it.
     */
    public void setBroadcastIsCameraDisabled(boolean isCameraDisabled) {
        this.broadcastIsCameraDisabled = isCameraDisabled;
        if (rtmpCamera != null) {
            if (!broadcastIsCameraDisabled) {
                rtmpCamera.getGlInterface().setFilter(new NoFilterRender());
                setCameraStatus(CameraStatus.CAMERA_ENABLED);
            }
            else {
                rtmpCamera.getGlInterface().setFilter(new BlackFilterRender());
                setCameraStatus(CameraStatus.CAMERA_DISABLED);
            }
        }
    }

    /**
     * switchCamera is called only when the current facing differs from the requested one. Without
     * a camera the value is stored for surfaceChanged and startBroadcastHandle.
     */
    public void setIsBroadcastFrontCamera(boolean isFrontCamera) {
        this.broadcastIsFrontCamera = isFrontCamera;
        if (rtmpCamera != null) {
            if (broadcastIsFrontCamera) {
                if (!rtmpCamera.isFrontCamera())
                    rtmpCamera.switchCamera();
            }
            else {
                if (rtmpCamera.isFrontCamera())
                    rtmpCamera.switchCamera();
            }
        }
    }

    public void setBandwidthLogReportingInterval(Integer interval) {
        // Only 0 is rejected; any other value is stored as seconds for the report throttle.
        if (interval == 0) {
            logger.logErrorToReactNative(INVALID_PROP);
            return;
        }
        this.bandwidthLogReportingInterval = interval;
    }

    /**
     * BUFFERING and READY both count as playing when playWhenReady is set; ENDED, IDLE and a
     * missing player do not.
     */
    public boolean isPlaying() {
        if (streamPlayer != null && streamPlayer.getPlaybackState() != Player.STATE_ENDED
                && streamPlayer.getPlaybackState() != Player.STATE_IDLE && streamPlayer.getPlayWhenReady()) {
            return true;
        } else {
            return false;
        }
    }

    private void logToConsole(String text) {
    }

    private void showToast(final String text) {
    }
}
