/*
 * Hosts a full-screen video player inside a React Native activity. It reads playback settings from
 * the launching intent, then either fetches a media entry through the Kaltura OVP provider or
 * builds one from a downloaded local asset, and plays it in a PlayKit Player whose view sits
 * beneath custom overlay controls. Player events drive the seek bar, the time labels, the
 * live-stream views and an auto-hide timer for the controls. Google Cast session callbacks switch
 * the shared playbackLocation flag, so the same buttons and seek bar drive either the local player
 * or a RemoteMediaClient. The fields playingProgress, playing and ended carry position and play
 * state across each switch between local and cast playback. Closing the screen stops casting and
 * playback and emits an event back to JavaScript.
 */
package com.galterel.kalturaplayer;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.mediarouter.app.MediaRouteButton;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.facebook.react.ReactActivity;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadOptions;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.kaltura.dtg.ContentManager;
import com.kaltura.netkit.connect.response.ResultElement;
import com.kaltura.playkit.LocalAssetsManager;
import com.kaltura.playkit.PKEvent;
import com.kaltura.playkit.PKMediaConfig;
import com.kaltura.playkit.PKMediaEntry;
import com.kaltura.playkit.PKMediaFormat;
import com.kaltura.playkit.PKMediaSource;
import com.kaltura.playkit.PKPluginConfigs;
import com.kaltura.playkit.PlayKitManager;
import com.kaltura.playkit.Player;
import com.kaltura.playkit.PlayerEvent;
import com.kaltura.playkit.PlayerState;
import com.kaltura.playkit.player.AudioTrack;
import com.kaltura.playkit.player.PKPlayerErrorType;
import com.kaltura.playkit.player.TextTrack;
import com.kaltura.playkit.plugins.googlecast.caf.CAFCastBuilder;
import com.kaltura.playkit.plugins.googlecast.caf.KalturaCastBuilder;
import com.kaltura.playkit.plugins.kava.KavaAnalyticsConfig;
import com.kaltura.playkit.plugins.kava.KavaAnalyticsPlugin;
import com.kaltura.playkit.providers.api.SimpleSessionProvider;
import com.kaltura.playkit.providers.base.OnMediaLoadCompletion;
import com.kaltura.playkit.providers.ovp.KalturaOvpMediaProvider;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Extends ReactActivity so that getReactInstanceManager is available for sending the close event
 * to the JavaScript side; all view, player and cast state lives in the fields below and is only
 * touched on the UI thread or posted to it.
 */
public class KalturaPlayerActivity extends ReactActivity {
    private static final String TAG = "KalturaPlayerActivity";
    private static final String TAG_CAST = "KalturaPlayerCast";
    /**
     * Measured in media milliseconds, not wall-clock time: handleAutoHideControls compares
     * playhead positions, so while playback is paused the controls never hide on their own.
     */
    public static final int PLAYER_CONTROLS_AUTOHIDE_INTERVAL_MILLIS = 5000;
    /**
     * Both skip steps are 10000 ms, so one tap on fast forward or rewind moves the playhead 10
     * seconds.
     */
    public static final int PLAYER_FAST_FORWARD_DEFAULT_INTERVAL_MILLIS = 10000;
    public static final int PLAYER_REWIND_DEFAULT_INTERVAL_MILLIS = 10000;
    /**
     * Divisor that turns millisecond positions and durations into whole seconds for formatSeconds.
     */
    public static final int MSEC_IN_SEC = 1000;
    /**
     * One seek bar unit stands for 200 ms, which keeps bar values well inside int range. For
     * example, a 600000 ms (10 minute) video gives a bar maximum of 3000, and dragging to 1500
     * seeks to 1500 * 200 = 300000 ms.
     */
    public static final int SEEKBAR_MSEC_FACTOR = 200;

    /**
     * Intent extra names the launching code must use; each key's value is identical to its
     * constant name.
     */
    public static final String KEY_SOURCE_URL = "KEY_SOURCE_URL";
    public static final String KEY_ENTRY_ID = "KEY_ENTRY_ID";
    public static final String KEY_PARTNER_ID = "KEY_PARTNER_ID";
    public static final String KEY_LOAD_OFFLINE = "KEY_LOAD_OFFLINE";
    public static final String KEY_KS = "KEY_KS";
    public static final String KEY_CAST_APP_ID = "KEY_CAST_APP_ID";
    public static final String KEY_LIVE_ENDED_MESSAGE = "KEY_LIVE_ENDED_MESSAGE";
    public static final String KEY_THUMBNAIL_URL = "KEY_THUMBNAIL_URL";
    public static final String KEY_GOOGLE_CAST = "KEY_GOOGLE_CAST";

    /**
     * Filled once by readIntentData. A missing partner id becomes -1, and missing offline or cast
     * flags become false; the string values stay null when absent.
     */
    private String VALUE_SOURCE_URL = null;
    private String VALUE_ENTRY_ID = null;
    private Integer VALUE_PARTNER_ID = null;
    private Boolean VALUE_LOAD_OFFLINE = null;
    private String VALUE_KS = null;
    private String VALUE_CAST_APP_ID = null;
    private String VALUE_LIVE_ENDED_MESSAGE = null;
    private String VALUE_THUMBNAIL_URL = null;
    private Boolean GOOGLE_CAST = null;

    /**
     * Start offset in milliseconds for media loaded online; downloaded items are prepared without
     * one.
     */
    private static final Long START_POSITION = 0L;
    /**
     * Shared length of the control fade and of the tracks and cast panel slide animations.
     */
    private static final Long ANIMATION_DURATION_MILLIS = 300L;

    /**
     * LOCAL sends seek, play/pause, rewind and fast-forward to the PlayKit player; REMOTE sends
     * them to the cast session's RemoteMediaClient. Only the cast session listener changes the
     * value.
     */
    public enum PlaybackLocation {
        LOCAL, REMOTE
    }

    private String packageName;
    private String appVersion;
    private RelativeLayout layoutContainer;
    private PlaybackLocation playbackLocation = PlaybackLocation.LOCAL;
    private Player player;
    private ContentManager contentManager;
    private LocalAssetsManager localAssetsManager;
    private View playerView;
    private ImageView imageGoBack;
    private RelativeLayout layoutVideoPlayerControls;
    private SeekBar seekBarPlayerProgress;
    private ImageView imagePlayerPlayPause;
    private TextView textViewPlayerCurrentTime;
    private ImageView imagePlayerRewind;
    private ImageView imagePlayerFastForward;
    private TextView textViewVideoDuration;
    private TextView textViewLiveIndicator;
    private RelativeLayout layoutProgressBar;
    /**
     * Written both by local player events and by the remote status listener.
     * onApplicationDisconnected reads them to decide whether to resume local playback, and the
     * play/pause button reads ended to choose replay.
     */
    private boolean playing = false;
    private boolean ended = false;
    private RelativeLayout layoutPlayerControlsShower;
    private RelativeLayout layoutLiveStreamEnded;

    private ImageView imageCloseTracksSelectionView;
    private FrameLayout layoutTracksContainer;
    /**
     * Set to true only when the slide-in animation finishes, and to false only when the slide-out
     * animation finishes.
     */
    private boolean tracksDisplayed = false;
    private boolean castDisplayed = false;
    private MyRecyclerView recyclerViewAudioTracks;
    private MyRecyclerView recyclerViewTextTracks;

    private FrameLayout layoutCastContainer;
    private ImageView imageCloseCastSelectionView;

    /**
     * Rebuilt on every tracksAvailable event. initTracksLayouts reattaches the current instances
     * after a configuration change.
     */
    private TracksAdapter audioTracksAdapter;
    private TracksAdapter textTracksAdapter;
    /**
     * Flipped at the start of a fade rather than at its end, so a second show or hide call during
     * the animation returns early.
     */
    private boolean isControlsViewVisible = false;
    private ImageView imageOpenTracksView;
    /**
     * Language codes of the chosen text and audio tracks. buildMediaInfo passes them to the cast
     * receiver so it starts with the same languages.
     */
    private String selectedTextTrackCode;
    private String selectedAudioTrackCode;
    private boolean isLive = false;
    private LinearLayout layoutTracksContent;
    private LinearLayout layoutTracksEmptySpace;
    /**
     * Milliseconds, null until the first playhead or duration event (or remote progress update).
     * Rewind and fast forward do nothing while the values they need are null.
     */
    private Long playingProgress = null;
    private Long playingDuration = null;
    private LinearLayout layoutCastContent;
    private LinearLayout layoutCastEmptySpace;
    private LinearLayout layoutPlayerProgress;
    private TextView textViewChromecastCasting;
    /**
     * Playhead position at which the auto-hide countdown started, with -1 meaning the countdown is
     * off. For example, set to 20000 on a playing event, a playhead update at 25200 gives 5200 >
     * 5000 and the controls hide.
     */
    private long playingProgressWhenAutoHideListenerStarted = 0;

    private ImageView imageOpenCastView;
    private MediaRouteButton buttonMediaRouteCast;
    private CastContext castContext;
    /**
     * Taken from the session manager at startup and replaced whenever a session starts or resumes.
     */
    private CastSession mCastSession;
    private SessionManagerListener<CastSession> mSessionManagerListener;
    private TextView textLiveStreamEndedMessage;
    private ImageView imageLiveStreamEndedThumbnail;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kaltura_player);
        setAppInfo(this);

        layoutContainer = findViewById(R.id.relativelayout_container);

        seekBarPlayerProgress = findViewById(R.id.seekbar_player_progress);
        textViewPlayerCurrentTime = findViewById(R.id.textview_player_current_time);
        // Both time labels show "00:00" until the player reports a position and a duration.
        textViewPlayerCurrentTime.setText(formatSeconds(0));
        textViewVideoDuration = findViewById(R.id.textview_player_video_duration);
        textViewVideoDuration.setText(formatSeconds(0));
        imagePlayerPlayPause = findViewById(R.id.imagebutton_play_pause);
        imageOpenTracksView = findViewById(R.id.imageview_open_tracks_window);
        layoutVideoPlayerControls = findViewById(R.id.relativelayout_video_player_controls);
        imageGoBack = findViewById(R.id.imageview_go_back);
        layoutPlayerControlsShower = findViewById(R.id.relativelayout_player_controls_shower);
        imagePlayerRewind = findViewById(R.id.imageview_rewind);
        imagePlayerFastForward = findViewById(R.id.imageview_fast_forward);
        layoutProgressBar = findViewById(R.id.relativelayout_progressbar_player_loading);
        layoutTracksContainer = findViewById(R.id.framelayout_tracks_container);
        buttonMediaRouteCast = findViewById(R.id.mediaroutebutton_cast);
        layoutCastContainer = findViewById(R.id.framelayout_cast_container);
        imageCloseCastSelectionView = findViewById(R.id.imageview_close_cast);
        layoutCastContent = findViewById(R.id.linearlayout_cast_content);
        imageOpenCastView = findViewById(R.id.imageview_open_cast_window);
        textViewLiveIndicator = findViewById(R.id.textview_live_indicator);
        layoutPlayerProgress = findViewById(R.id.linearlayout_player_progress);
        layoutLiveStreamEnded = findViewById(R.id.relativelayout_live_stream_ended);
        imageLiveStreamEndedThumbnail = findViewById(R.id.imageview_live_stream_ended_image);
        textLiveStreamEndedMessage = findViewById(R.id.textview_live_stream_ended_message);

        // The panels must be inflated before setupListeners runs, because setupListeners attaches
        // a click listener to the close image found inside the tracks panel.
        initTracksLayouts();
        initCastLayout();
        // Seeds the toggle state from the layout, so the first tap on the player hides or shows
        // the controls correctly.
        isControlsViewVisible = layoutVideoPlayerControls.getVisibility() == View.VISIBLE;
        setupListeners();
        // Registers the analytics plugin factory before readIntentData can start loading, which is
        // where the player that uses its config gets created.
        registerPlugins();
        readIntentData();
        // Runs after readIntentData because it needs the receiver application id read from the
        // intent.
        initCastFramework();
        // Needs the thumbnail URL and message that readIntentData has just stored.
        prepareLiveStreamEndedViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The listener is added here and removed in onPause, so cast session events only reach the
        // activity while it is in the foreground; castContext was created in onCreate.
        castContext.getSessionManager().addSessionManagerListener(mSessionManagerListener,
                CastSession.class);
    }

    @Override
    protected void onPause() {
        super.onPause();
        castContext.getSessionManager().removeSessionManagerListener(mSessionManagerListener,
                CastSession.class);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Old panel content is removed before inflating again, so the containers never hold two
        // copies, and findViewById in the init methods resolves to the new views.
        if (layoutTracksContainer != null) {
            layoutTracksContainer.removeAllViews();
        }
        // Re-inflating lets layouts for the new configuration apply; the click listeners and
        // adapters are set up again on the new views.
        initTracksLayouts();
        if (layoutCastContainer != null) {
            layoutCastContainer.removeAllViews();
        }
        initCastLayout();
    }

    @Override
    public void onBackPressed() {
        // Stops casting first, then tells JavaScript the player closed, then stops and destroys
        // the local player before finishing.
        closeCastSession();
        sentKalturaVideoClosedEventToReact();

        if (player != null ) {
            player.stop();
            player.destroy();
            player.updatePluginConfig(KavaAnalyticsPlugin.factory.getName(), null);
        }
        finish();
    }

    @Override
    protected void onDestroy() {
        closeCastSession();

        super.onDestroy();
    }

    /**
     * Emits "kalturaPlayerClosed" with an empty map. If the React context has not been created
     * yet, nothing is sent.
     */
    private void sentKalturaVideoClosedEventToReact() {
        WritableMap params = Arguments.createMap();

        ReactContext reactContext = getReactInstanceManager().getCurrentReactContext();
        if (reactContext != null) {
            reactContext
                    .getJSModule(
                            DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit("kalturaPlayerClosed", params);
        }
    }

    /**
     * Stops remote playback and ends the current session with stop casting set to true. It returns
     * without ending the session when there is no session or the session has no remote media
     * client.
     */
    private void closeCastSession() {
        if (mCastSession == null) {
            return;
        }

        RemoteMediaClient remoteMediaClient = mCastSession.getRemoteMediaClient();
        if (remoteMediaClient == null) {
            return;
        }

        remoteMediaClient.stop();
        castContext.getSessionManager().endCurrentSession(true);
    }

    /**
     * Inflates the tracks panel with no parent and adds it to the container. The lookups that
     * follow go through the activity, which finds ids inside the panel because it is already
     * attached.
     */
    private void initTracksLayouts() {
        layoutTracksContent = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.layout_tracks,
                null);
        layoutTracksContainer.addView(layoutTracksContent);
        recyclerViewTextTracks = findViewById(R.id.recyclerview_text_tracks);
        recyclerViewAudioTracks = findViewById(R.id.recyclerview_sound_tracks);
        imageCloseTracksSelectionView = findViewById(R.id.imageview_close_tracks);
        layoutTracksEmptySpace = findViewById(R.id.linearLayout_tracks_empty_space);

        imageCloseTracksSelectionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideTracksView();
            }
        });

        layoutTracksEmptySpace.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideTracksView();
            }
        });

        // The adapter fields can still be null here on first launch. createAudioTracksViews and
        // createTextTracksViews install real adapters once tracks are known.
        recyclerViewAudioTracks.setLayoutManager(new LinearLayoutManager(this));
        recyclerViewAudioTracks.setAdapter(audioTracksAdapter);

        recyclerViewTextTracks.setLayoutManager(new LinearLayoutManager(this));
        recyclerViewTextTracks.setAdapter(textTracksAdapter);
    }

    /**
     * Builds the cast panel the same way as the tracks panel: inflate, attach, then look up its
     * views through the activity.
     */
    private void initCastLayout() {
        layoutCastContent = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.layout_cast,
                null);
        layoutCastContainer.addView(layoutCastContent);
        textViewChromecastCasting = findViewById(R.id.textview_chromecast_header);

        imageCloseCastSelectionView = findViewById(R.id.imageview_close_cast);
        layoutCastEmptySpace = findViewById(R.id.linearLayout_cast_empty_space);

        imageCloseCastSelectionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideCastView();
            }
        });

        layoutCastEmptySpace.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideCastView();
            }
        });

        // The header text forwards its tap to the MediaRouteButton, which opens the cast device
        // chooser.
        textViewChromecastCasting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                buttonMediaRouteCast.performClick();
            }
        });
    }

    /**
     * Reads every extra, applies the cast visibility flag, then starts playback, either online
     * through the OVP provider or from a downloaded item.
     */
    private void readIntentData() {
        VALUE_SOURCE_URL = getIntent().getStringExtra(KEY_SOURCE_URL);
        VALUE_ENTRY_ID = getIntent().getStringExtra(KEY_ENTRY_ID);
        // Boxed into the Integer field; -1 stands for a missing partner id.
        VALUE_PARTNER_ID = getIntent().getIntExtra(KEY_PARTNER_ID, -1);
        VALUE_LOAD_OFFLINE = getIntent().getBooleanExtra(KEY_LOAD_OFFLINE, false);
        VALUE_KS = getIntent().getStringExtra(KEY_KS);
        VALUE_CAST_APP_ID = getIntent().getStringExtra(KEY_CAST_APP_ID);
        VALUE_THUMBNAIL_URL = getIntent().getStringExtra(KEY_THUMBNAIL_URL);
        VALUE_LIVE_ENDED_MESSAGE = getIntent().getStringExtra(KEY_LIVE_ENDED_MESSAGE);
        GOOGLE_CAST = getIntent().getBooleanExtra(KEY_GOOGLE_CAST, false);

        // Without the cast flag, the button that opens the cast panel is removed from the layout.
        if (!GOOGLE_CAST) {
            imageOpenCastView.setVisibility(View.GONE);
        }

        // Offline mode uses only the entry id. Source URL, partner id and KS are used only by the
        // online path and the cast path.
        if (!VALUE_LOAD_OFFLINE) {
            runPlayer();
        } else {
            loadDownloadedItem(VALUE_ENTRY_ID);
        }
    }

    /**
     * Stores the version name and package name used as analytics version and referrer. If the
     * package lookup fails, both stay null.
     */
    private void setAppInfo(Context context) {
        try {
            appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            packageName = context.getPackageName();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the completion callback and starts the asynchronous entry load.
     */
    private void runPlayer() {
        loadEntry(registerToLoadedMediaCallback());
    }

    /**
     * The provider fetches the entry from the server at VALUE_SOURCE_URL using the partner id and
     * KS, sends the package name as referrer, and reports the result to the callback.
     */
    private void loadEntry(OnMediaLoadCompletion callback) {
        new KalturaOvpMediaProvider()
                .setSessionProvider(new SimpleSessionProvider(VALUE_SOURCE_URL, VALUE_PARTNER_ID, VALUE_KS))
                .setEntryId(VALUE_ENTRY_ID)
                .setReferrer(packageName)
                .load(callback);
    }

    /**
     * Asks the download manager for the entry's local directory. A null result means the item is
     * not on the device: a toast is shown and no player is created.
     */
    private void loadDownloadedItem(String entryId) {
        contentManager = ContentManager.getInstance(this);
        localAssetsManager = new LocalAssetsManager(this);

        File rootDir = contentManager.getLocalFile(entryId);

        if (rootDir == null) {
            Toast.makeText(this, R.string.error_file_not_existing, Toast.LENGTH_LONG).show();
            return;
        }

        String rootPath = rootDir.getAbsolutePath();

        // creating offline media source object
        PKMediaSource localMediaSource = localAssetsManager.getLocalMediaSource(entryId, rootPath);

        //starting playback
        playDownloadedItem(entryId, localMediaSource, PKMediaEntry.MediaEntryType.Vod);
    }

    /**
     * Wraps the single local source in a media entry and plays it. No plugin configs are passed,
     * so the analytics plugin gets no configuration on this path.
     */
    private void playDownloadedItem(String entryId, PKMediaSource source, PKMediaEntry.MediaEntryType mediaType) {
        PKMediaEntry mediaEntry = new PKMediaEntry().setId(entryId)
                .setMediaType(mediaType)
                .setSources(Collections.singletonList(source));

        // Creates the player and attaches its view on the first call; on later calls it only stops
        // the current playback.
        setupPlayer(null);

        player.prepare(new PKMediaConfig().setMediaEntry(mediaEntry));
        player.play();
    }

    private OnMediaLoadCompletion registerToLoadedMediaCallback() {
        return new OnMediaLoadCompletion() {
            @Override
            public void onComplete(final ResultElement<PKMediaEntry> response) {
                // The result is handled on the UI thread because onMediaLoaded and the toast touch
                // views.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (response.isSuccess()) {
                            onMediaLoaded(response.getResponse());
                        } else {
                            Toast.makeText(KalturaPlayerActivity.this, "failed to load media, try again", Toast.LENGTH_LONG).show();
                            // Logs an empty message when the failed response has no error object.
                            Log.d(TAG, "failed to fetch media data: " + (response.getError() != null ? response.getError().getMessage() : ""));
                        }
                    }
                });
            }
        };
    }

    /**
     * Prepares the fetched entry at START_POSITION with HLS as the preferred format among its
     * sources.
     */
    private void onMediaLoaded(PKMediaEntry mediaEntry) {
        PKMediaConfig mediaConfig = new PKMediaConfig().setMediaEntry(mediaEntry).setStartPosition(START_POSITION);
        KavaAnalyticsConfig kavaAnalyticsConfig = getKavaAnalyticsConfig(VALUE_PARTNER_ID, VALUE_ENTRY_ID);

        PKPluginConfigs pluginConfigs = new PKPluginConfigs();
        // A new player receives the analytics config when it is loaded. The update call below also
        // applies the config for the current entry when an existing player is reused.
        if (player == null) {
            pluginConfigs.setPluginConfig(KavaAnalyticsPlugin.factory.getName(), kavaAnalyticsConfig);
            setupPlayer(pluginConfigs);
        }

        player.updatePluginConfig(KavaAnalyticsPlugin.factory.getName(), kavaAnalyticsConfig);
        player.getSettings().setPreferredMediaFormat(PKMediaFormat.hls);

        player.prepare(mediaConfig);
        player.play();
    }

    /**
     * Creates the player only once. Any later call just stops the running playback so that the
     * caller can prepare new media on the same instance.
     */
    private void setupPlayer(PKPluginConfigs pluginConfigs) {
        if (player == null) {
            // create the player
            player = PlayKitManager.loadPlayer(this, pluginConfigs);
            addPlayerListeners();

            this.playerView = player.getView();
            layoutContainer.addView(playerView);

            // The player view was added last and would cover the overlays, so they are raised
            // above it again.
            bringAllToFront();
        } else {
            player.stop();
        }
    }

    /**
     * Each bringToFront places a view above all its siblings, so this order leaves the loading
     * spinner on top, then the cast panel, the tracks panel, the controls, the tap layer, the
     * live-ended view and finally the live badge.
     */
    private void bringAllToFront() {
        textViewLiveIndicator.bringToFront();
        layoutLiveStreamEnded.bringToFront();
        layoutPlayerControlsShower.bringToFront();
        layoutVideoPlayerControls.bringToFront();
        layoutTracksContainer.bringToFront();
        layoutCastContainer.bringToFront();
        layoutProgressBar.bringToFront();
    }

    private void setupListeners() {
        seekBarPlayerProgress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags seek. The playhead listener's own setProgress calls arrive with
                // fromUser false, which prevents a seek loop.
                if (fromUser && player != null) {
                    if (playbackLocation == PlaybackLocation.LOCAL) {
                        // Converts bar units back to milliseconds; for example, progress 150 seeks
                        // to 30000 ms.
                        player.seekTo(progress * SEEKBAR_MSEC_FACTOR);
                    } else if (playbackLocation == PlaybackLocation.REMOTE) {
                        RemoteMediaClient remoteMediaClient = mCastSession.getRemoteMediaClient();
                        if (remoteMediaClient == null) {
                            return;
                        }

                        remoteMediaClient.seek(progress * SEEKBAR_MSEC_FACTOR);
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        imageOpenTracksView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showTracksView();
            }
        });

        imageOpenCastView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showCastView();
            }
        });


        imagePlayerPlayPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A remote route is handled entirely by changeRemotePlayerState. Locally the
                // button pauses, replays after the end, or plays.
                if (playbackLocation == PlaybackLocation.REMOTE){
                    changeRemotePlayerState();
                } else if (player != null) {
                    if (player.isPlaying()) {
                        player.pause();
                    } else if (ended) {
                        player.replay();
                        // Cleared here because the ended listener is the only place that sets it
                        // locally, so the next tap plays or pauses instead of replaying again.
                        ended = false;
                    } else {
                        player.play();
                    }
                }
            }
        });

        imageCloseTracksSelectionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideTracksView();
            }
        });

        imageGoBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        imagePlayerFastForward.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doFastForwardOnPlayer(PLAYER_FAST_FORWARD_DEFAULT_INTERVAL_MILLIS);
            }
        });

        imagePlayerRewind.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doRewindOnPlayer(PLAYER_REWIND_DEFAULT_INTERVAL_MILLIS);
            }
        });

        // Transparent layer over the video that turns a tap into a controls toggle and forwards
        // every event to the player view.
        layoutPlayerControlsShower.setOnTouchListener(new View.OnTouchListener() {
            private boolean shouldBeConsumed = false;
            private float startX;
            private float startY;
            // Movement allowance in pixels before a touch stops counting as a tap.
            private long simpleTapRange = 10L;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (playerView != null) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            shouldBeConsumed = true;
                            startX = event.getX();
                            startY = event.getY();
                            break;
                        case MotionEvent.ACTION_MOVE:
                            float xDifference = Math.abs(startX - event.getX());
                            float yDifference = Math.abs(startY - event.getY());

                            // Both axes must move more than 10 px to cancel the tap. A move of 30
                            // px along x with 5 px along y still counts as a tap.
                            if (shouldBeConsumed && xDifference > simpleTapRange && yDifference > simpleTapRange) {
                                shouldBeConsumed = false;
                            }
                            break;
                        case MotionEvent.ACTION_UP:
                            if (shouldBeConsumed) {
                                handleShowingControls();
                            }
                            break;
                    }

                    // Every event is forwarded, so the player view also receives the gestures this
                    // layer sees.
                    playerView.dispatchTouchEvent(event);
                }

                // Returns true while the gesture still counts as a tap, and false once it has
                // become a drag.
                return shouldBeConsumed;
            }
        });
    }

    private void addPlayerListeners() {
        player.addListener(this, PlayerEvent.playing, new PKEvent.Listener() {
            @Override
            public void onEvent(PKEvent event) {
                Log.d(TAG, "Player playing");
                imagePlayerPlayPause.setImageResource(R.drawable.ic_pause);
                // Each playing event restarts the auto-hide countdown from the current position.
                playingProgressWhenAutoHideListenerStarted = player.getCurrentPosition();
                playing = true;

                // Live is detected only once playback starts. It switches the controls to the live
                // layout and arms the end-of-stream handling in the state listener.
                if (player.isLive()) {
                    isLive = true;
                    showViewsForLiveStream();
                }
            }
        });

        player.addListener(this, PlayerEvent.pause, new PKEvent.Listener() {
            @Override
            public void onEvent(PKEvent event) {
                Log.d(TAG, "Player pause");

                imagePlayerPlayPause.setImageResource(R.drawable.ic_play);
                // -1 turns auto-hide off while paused, so the controls stay until tapped.
                playingProgressWhenAutoHideListenerStarted = -1;
                playing = false;
            }
        });

        player.addListener(this, PlayerEvent.seeked, new PKEvent.Listener() {
            @Override
            public void onEvent(PKEvent event) {
                Log.d(TAG, "Player seeked ");
                // Auto-hide stays off after a seek until a playing event, showPlayerControls, or
                // the closing of a panel sets a new start position.
                playingProgressWhenAutoHideListenerStarted = -1;
            }
        });

        player.addListener(this, PlayerEvent.seeking, new PKEvent.Listener<PlayerEvent.Seeking>() {
            @Override
            public void onEvent(PlayerEvent.Seeking event) {
                Log.d(TAG, "Player seeking " + event.targetPosition);
                // The label jumps to the target right away, and playingProgress takes the target
                // before the next playhead update.
                playingProgress = event.targetPosition;
                playingProgressWhenAutoHideListenerStarted = -1;
                textViewPlayerCurrentTime.setText(formatSeconds(event.targetPosition / MSEC_IN_SEC));
            }
        });

        player.addListener(this, PlayerEvent.tracksAvailable, new PKEvent.Listener<PlayerEvent.TracksAvailable>() {
            @Override
            public void onEvent(PlayerEvent.TracksAvailable event) {
                // The default index picks the track whose language becomes the initial selection.
                // The size check skips this when there are no tracks.
                if (event.tracksInfo.getTextTracks().size() > 0) {
                    TextTrack defaultTextTrack = event.tracksInfo.getTextTracks().get(event.tracksInfo.getDefaultTextTrackIndex());
                    selectedTextTrackCode = defaultTextTrack.getLanguage();
                }
                if (event.tracksInfo.getAudioTracks().size() > 0) {
                    AudioTrack defaultAudioTrack = event.tracksInfo.getAudioTracks().get(event.tracksInfo.getDefaultAudioTrackIndex());
                    selectedAudioTrackCode = defaultAudioTrack.getLanguage();
                }
                // Both lists are rebuilt from scratch with each tracksAvailable event.
                createTextTracksViews(event.tracksInfo.getTextTracks(), event.tracksInfo.getDefaultTextTrackIndex());
                createAudioTracksViews(event.tracksInfo.getAudioTracks(), event.tracksInfo.getDefaultAudioTrackIndex());
            }
        });

        player.addListener(this, PlayerEvent.ended, new PKEvent.Listener() {
            @Override
            public void onEvent(PKEvent event) {
                Log.d(TAG, "Player eneded");
                imagePlayerPlayPause.setImageResource(R.drawable.ic_replay);
                // Resetting progress to 0 makes rewind, fast forward and a cast handover after the
                // end start from the beginning. The controls are shown so the replay icon is
                // visible.
                playingProgress = 0L;
                ended = true;
                playing = false;
                layoutProgressBar.setVisibility(View.INVISIBLE);
                showPlayerControls();
            }
        });

        player.addListener(this, PlayerEvent.playheadUpdated, new PKEvent.Listener<PlayerEvent.PlayheadUpdated>() {
            @Override
            public void onEvent(PlayerEvent.PlayheadUpdated event) {
                Log.d(TAG, "Player playheadUpdated " + event.position);
                long positionMsec = event.position;
                playingProgress = positionMsec;
                // For example, position 65400 ms gives bar progress 65400 / 200 = 327 and label
                // formatSeconds(65) = "01:05".
                seekBarPlayerProgress.setProgress((int) (positionMsec / SEEKBAR_MSEC_FACTOR));
                textViewPlayerCurrentTime.setText(formatSeconds(positionMsec / MSEC_IN_SEC));
                // Each playhead update also checks the auto-hide countdown.
                handleAutoHideControls();
            }
        });

        player.addListener(this, PlayerEvent.durationChanged, new PKEvent.Listener<PlayerEvent.DurationChanged>() {
            @Override
            public void onEvent(PlayerEvent.DurationChanged event) {
                Log.d(TAG, "Player durationChanged");
                long duration = event.duration;
                playingDuration = duration;
                // The bar maximum uses the same 200 ms units as progress; a 90000 ms duration
                // gives 450.
                seekBarPlayerProgress.setMax((int) (duration / SEEKBAR_MSEC_FACTOR));
                textViewVideoDuration.setText(formatSeconds(duration / MSEC_IN_SEC));
            }
        });

        player.addListener(this, PlayerEvent.stateChanged, new PKEvent.Listener<PlayerEvent.StateChanged>() {
            @Override
            public void onEvent(PlayerEvent.StateChanged event) {
                Log.d(TAG, "Player state changed from " + event.oldState + " to " + event.newState);
                // The spinner appears on BUFFERING and is hidden only on a move from LOADING or
                // BUFFERING to READY, or on IDLE.
                if (event.newState == PlayerState.BUFFERING) {
                    layoutProgressBar.setVisibility(View.VISIBLE);
                }

                if ((event.oldState == PlayerState.LOADING || event.oldState == PlayerState.BUFFERING) && event.newState == PlayerState.READY) {
                    layoutProgressBar.setVisibility(View.INVISIBLE);
                }

                if (event.newState == PlayerState.IDLE) {
                    layoutProgressBar.setVisibility(View.INVISIBLE);

                    // For a stream already known to be live, reaching IDLE is treated as the end
                    // of the broadcast: the live badge goes and the ended message appears.
                    if (isLive) {
                        hideViewsForLiveStream();
                        showInformationAboutEndOfLiveStream();
                    }
                }
            }
        });

        player.addListener(null, PlayerEvent.error, new PKEvent.Listener<PlayerEvent.Error>() {
            @Override
            public void onEvent(PlayerEvent.Error event) {
                Log.d(TAG, "Kaltura Error " + event.error.errorType.name() + "  " + event.error.message);

                // Only a source error during a live stream is handled here, as the end of the
                // broadcast; all other errors are only logged.
                if (event.error.errorType instanceof PKPlayerErrorType) {
                    PKPlayerErrorType androidPlayerErrorType = (PKPlayerErrorType) event.error.errorType;
                    if (androidPlayerErrorType == PKPlayerErrorType.SOURCE_ERROR && isLive) {
                        showInformationAboutEndOfLiveStream();
                        layoutProgressBar.setVisibility(View.INVISIBLE);
                    }
                }
            }
        });
    }

    /**
     * Live streams have no fixed timeline, so the skip buttons and the progress row are removed
     * and the live badge is shown.
     */
    private void showViewsForLiveStream() {
        textViewLiveIndicator.setVisibility(View.VISIBLE);
        imagePlayerFastForward.setVisibility(View.GONE);
        imagePlayerRewind.setVisibility(View.GONE);
        layoutPlayerProgress.setVisibility(View.GONE);
    }

    private void showInformationAboutEndOfLiveStream() {
        layoutLiveStreamEnded.setVisibility(View.VISIBLE);
    }

    /**
     * Starts the thumbnail download at startup whether or not the stream turns out to be live, so
     * the ended view is ready if it is needed.
     */
    private void prepareLiveStreamEndedViews() {
        new DownloadImageTask(imageLiveStreamEndedThumbnail).execute(VALUE_THUMBNAIL_URL);
        textLiveStreamEndedMessage.setText(VALUE_LIVE_ENDED_MESSAGE);
    }

    /**
     * Only the badge is hidden; the skip buttons and progress row stay gone.
     */
    private void hideViewsForLiveStream() {
        textViewLiveIndicator.setVisibility(View.INVISIBLE);
    }

    /**
     * Called on each playhead update. It hides the controls once playback has advanced more than
     * 5000 ms past the start position; -1 means auto-hide is off.
     */
    private void handleAutoHideControls() {
        if (playingProgressWhenAutoHideListenerStarted == -1) {
            return;
        }

        if ((playingProgress - playingProgressWhenAutoHideListenerStarted) > PLAYER_CONTROLS_AUTOHIDE_INTERVAL_MILLIS) {
            hidePlayerControls();
        }
    }

    /**
     * Installs a fresh layout manager and adapter each time tracks are reported.
     */
    private void createAudioTracksViews(List<AudioTrack> audioTrackList, int defaultAudioTrackIndex) {
        TracksAdapter adapter = createAudioTracksAdapter(audioTrackList, defaultAudioTrackIndex);
        recyclerViewAudioTracks.setLayoutManager(new LinearLayoutManager(this));
        recyclerViewAudioTracks.setAdapter(adapter);
    }

    private void createTextTracksViews(List<TextTrack> textTrackList, int defaultTextTrackIndex) {
        TracksAdapter adapter = createTextTracksAdapter(textTrackList, defaultTextTrackIndex);
        recyclerViewTextTracks.setLayoutManager(new LinearLayoutManager(this));
        recyclerViewTextTracks.setAdapter(adapter);
    }

    /**
     * Maps each text track to a TrackItem of label, unique id and language. With no tracks, a
     * single empty item keeps one row in the list; the click handler ignores it because its id is
     * empty.
     */
    private TracksAdapter createTextTracksAdapter(List<TextTrack> textTrackList, int defaultTextTrackIndex) {
        int textTracksCount = textTrackList.size();
        textTracksAdapter = null;
        ArrayList<TrackItem> tracks = new ArrayList<>();
        for (int i = 0; i < textTracksCount; i++) {
            TextTrack textTrack = textTrackList.get(i);
            TrackItem trackItem = new TrackItem(textTrack.getLabel(), textTrack.getUniqueId(), textTrack.getLanguage());
            tracks.add(trackItem);
        }

        if (tracks.size() == 0) {
            tracks.add(new TrackItem("", "", ""));
        }

        textTracksAdapter = new TracksAdapter(this, tracks, new TracksAdapter.OnTrackItemClickListener() {
            @Override
            public void onTrackItemClick(TrackItem trackItem) {
                if (!trackItem.getUniqueId().isEmpty()) {
                    // The language is stored before switching so that a later cast handover uses
                    // the new choice.
                    selectedTextTrackCode = trackItem.getLanguage();
                    changeTextTrack(trackItem.getUniqueId());
                    // Both lists are refreshed after any track change, not only the one that was
                    // tapped.
                    updateAdapters();
                }
            }
        }, TracksAdapter.TracksAdaterType.TEXT_ADAPTER, defaultTextTrackIndex);
        return textTracksAdapter;
    }

    private void updateAdapters() {
        recyclerViewAudioTracks.updateData();
        recyclerViewTextTracks.updateData();
    }

    /**
     * Same construction as the text adapter: real tracks become items, an empty list gets one
     * inert placeholder, and a click switches the audio track and records its language.
     */
    private TracksAdapter createAudioTracksAdapter(List<AudioTrack> audioTrackList, int defaultAudioTrackIndex) {
        int audioTracksCount = audioTrackList.size();
        audioTracksAdapter = null;
        ArrayList<TrackItem> tracks = new ArrayList<>();
        for (int i = 0; i < audioTracksCount; i++) {
            AudioTrack audioTrack = audioTrackList.get(i);
            TrackItem trackItem = new TrackItem(audioTrack.getLabel(), audioTrack.getUniqueId(), audioTrack.getLanguage());
            tracks.add(trackItem);
        }

        if (tracks.size() == 0) {
            tracks.add(new TrackItem("", "", ""));
        }

        audioTracksAdapter = new TracksAdapter(this, tracks, new TracksAdapter.OnTrackItemClickListener() {
            @Override
            public void onTrackItemClick(TrackItem trackItem) {
                if (!trackItem.getUniqueId().isEmpty()) {
                    selectedAudioTrackCode = trackItem.getLanguage();
                    changeAudioTrack(trackItem.getUniqueId());
                    updateAdapters();
                }
            }
        }, TracksAdapter.TracksAdaterType.AUDIO_ADAPTER, defaultAudioTrackIndex);
        return audioTracksAdapter;
    }


    /**
     * Moves back by intervalMsec and clamps at 0. For example, progress 25000 with interval 10000
     * seeks to 15000 and sets the bar to 75, while progress 4000 seeks to 0. A local player must
     * exist even when casting, and the bar moves even if the remote client is missing.
     */
    private void doRewindOnPlayer(long intervalMsec) {
        RemoteMediaClient remoteMediaClient = null;
        if (mCastSession != null){
            remoteMediaClient = mCastSession.getRemoteMediaClient();
        }

        if (playingProgress != null && player != null) {
            // Progress is in milliseconds, so the int cast holds positions up to roughly 24 days.
            int seekTarget = (int) (playingProgress - intervalMsec);
            if (seekTarget > 0) {
                if (playbackLocation == PlaybackLocation.LOCAL) {
                    player.seekTo(seekTarget);
                } else if (remoteMediaClient != null){
                    remoteMediaClient.seek(seekTarget);
                }
                seekBarPlayerProgress.setProgress(seekTarget / SEEKBAR_MSEC_FACTOR);
            } else {
                if (playbackLocation == PlaybackLocation.LOCAL) {
                    player.seekTo(0);
                } else if (remoteMediaClient != null) {
                    remoteMediaClient.seek(0);
                }
                seekBarPlayerProgress.setProgress(0);
            }
        }
    }

    /**
     * Moves forward by intervalMsec and needs the duration to clamp. For example, with duration
     * 60000 and progress 45000 it seeks to 55000 (bar 275); with progress 55000 the target 65000
     * is not below 60000, so a local seek goes to 60000 and the bar is set to 300.
     */
    private void doFastForwardOnPlayer(long intervalMsec) {
        RemoteMediaClient remoteMediaClient = null;
        if (mCastSession != null) {
            remoteMediaClient = mCastSession.getRemoteMediaClient();
        }

        if (playingProgress != null && playingDuration != null && player != null) {
            int seekTarget = (int) (playingProgress + intervalMsec);
            if (seekTarget < playingDuration) {
                if (playbackLocation == PlaybackLocation.LOCAL) {
                    player.seekTo(seekTarget);
                } else if (remoteMediaClient != null) {
                    remoteMediaClient.seek(seekTarget);
                }
                seekBarPlayerProgress.setProgress(seekTarget / SEEKBAR_MSEC_FACTOR);
            } else {
                if (playbackLocation == PlaybackLocation.LOCAL) {
                    player.seekTo(playingDuration);
                } else if (remoteMediaClient != null) {
                    remoteMediaClient.seek(seekTarget);
                }
                seekBarPlayerProgress.setProgress((int) (playingDuration / SEEKBAR_MSEC_FACTOR));
            }
        }
    }

    /**
     * Text and audio switching both go through changeTrack; the unique id alone identifies the
     * track.
     */
    private void changeTextTrack(String uniqueId) {
        player.changeTrack(uniqueId);
    }

    private void changeAudioTrack(String uniqueId) {
        player.changeTrack(uniqueId);
    }

    /**
     * Toggles using the flag rather than the view's visibility, so the toggle stays correct during
     * a fade.
     */
    private void handleShowingControls() {
        if (isControlsViewVisible) {
            hidePlayerControls();
        } else {
            showPlayerControls();
        }
    }

    /**
     * The flag clears first, so repeated hide calls during the fade return early. GONE is applied
     * only at the end so that the fade stays visible.
     */
    private void hidePlayerControls() {
        if (!isControlsViewVisible) {
            return;
        }

        isControlsViewVisible = false;
        layoutVideoPlayerControls.setAlpha(1);
        layoutVideoPlayerControls.animate()
                .alpha(0)
                .setDuration(ANIMATION_DURATION_MILLIS)
                .setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        layoutVideoPlayerControls.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
    }

    /**
     * Restarts the auto-hide countdown from the current position. The view becomes VISIBLE at the
     * start of the fade-in so that its alpha change can be seen.
     */
    private void showPlayerControls() {
        if (isControlsViewVisible) {
            return;
        }

        playingProgressWhenAutoHideListenerStarted = player.getCurrentPosition();
        isControlsViewVisible = true;
        layoutVideoPlayerControls.setAlpha(0);
        layoutVideoPlayerControls.animate()
                .alpha(1)
                .setDuration(ANIMATION_DURATION_MILLIS)
                .setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        layoutVideoPlayerControls.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {

                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
    }

    /**
     * Slides the panel up from one screen height below its place to translation 0, and turns
     * auto-hide off while it is open.
     */
    private void showTracksView() {
        if (tracksDisplayed) {
            return;
        }

        playingProgressWhenAutoHideListenerStarted = -1;

        ValueAnimator animation = ValueAnimator.ofInt(getScreenHeight(), 0);
        animation.setDuration(ANIMATION_DURATION_MILLIS);
        animation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                layoutTracksContainer.setTranslationY((int) animation.getAnimatedValue());
            }
        });

        animation.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                layoutTracksContainer.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                tracksDisplayed = true;
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        animation.start();
    }

    private void hideTracksView() {
        // Auto-hide resumes from the current progress (0 if unknown) even when the panel was not
        // open, because this runs before the displayed check.
        playingProgressWhenAutoHideListenerStarted = playingProgress == null ? 0 : playingProgress;

        if (!tracksDisplayed) {
            return;
        }

        // Reverse slide: from translation 0 down by one screen height, then GONE.
        ValueAnimator animation = ValueAnimator.ofInt(0, getScreenHeight());
        animation.setDuration(ANIMATION_DURATION_MILLIS);
        animation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                layoutTracksContainer.setTranslationY((int) animation.getAnimatedValue());
            }
        });

        animation.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                layoutTracksContainer.setVisibility(View.GONE);
                tracksDisplayed = false;
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        animation.start();
    }

    /**
     * Same slide-in as the tracks panel, applied to the cast panel, and auto-hide is turned off
     * while it is shown.
     */
    private void showCastView() {
        if (castDisplayed) {
            return;
        }

        playingProgressWhenAutoHideListenerStarted = -1;

        ValueAnimator animation = ValueAnimator.ofInt(getScreenHeight(), 0);
        animation.setDuration(ANIMATION_DURATION_MILLIS);
        animation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                layoutCastContainer.setTranslationY((int) animation.getAnimatedValue());
            }
        });

        animation.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                layoutCastContainer.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                castDisplayed = true;
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        animation.start();
    }

    private void hideCastView() {
        // Like hideTracksView, this resumes the countdown before checking whether the panel is
        // shown.
        playingProgressWhenAutoHideListenerStarted = playingProgress == null ? 0 : playingProgress;

        if (!castDisplayed) {
            return;
        }

        ValueAnimator animation = ValueAnimator.ofInt(0, getScreenHeight());
        animation.setDuration(ANIMATION_DURATION_MILLIS);
        animation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                layoutCastContainer.setTranslationY((int) animation.getAnimatedValue());
            }
        });

        animation.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                layoutCastContainer.setVisibility(View.GONE);
                castDisplayed = false;
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        animation.start();
    }

    /**
     * Returns the display height in pixels, used as the off-screen offset for the panel slides.
     */
    private int getScreenHeight() {
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size.y;
    }

    /**
     * The listener object is built here and registered in onResume. The receiver application id is
     * overridden only when the intent supplied one. An already-running session is stored, but
     * playbackLocation stays LOCAL until a session callback arrives.
     */
    private void initCastFramework() {
        setupCastListener();
        CastButtonFactory.setUpMediaRouteButton(this, buttonMediaRouteCast);
        castContext = CastContext.getSharedInstance(this);
        if (VALUE_CAST_APP_ID != null) {
            castContext.setReceiverApplicationId(VALUE_CAST_APP_ID);
        }
        mCastSession = castContext.getSessionManager().getCurrentCastSession();
    }

    private void setupCastListener() {
        // A started or resumed session hands playback to the receiver; an ended session or a
        // failed start or resume returns it to the local player. The other callbacks are ignored.
        mSessionManagerListener = new SessionManagerListener<CastSession>() {

            @Override
            public void onSessionEnded(CastSession session, int error) {
                onApplicationDisconnected();
            }

            @Override
            public void onSessionResumed(CastSession session, boolean wasSuspended) {
                onApplicationConnected(session);
            }

            @Override
            public void onSessionResumeFailed(CastSession session, int error) {
                onApplicationDisconnected();
            }

            @Override
            public void onSessionStarted(CastSession session, String sessionId) {
                onApplicationConnected(session);
            }

            @Override
            public void onSessionStartFailed(CastSession session, int error) {
                onApplicationDisconnected();
            }

            @Override
            public void onSessionStarting(CastSession session) {
            }

            @Override
            public void onSessionEnding(CastSession session) {
            }

            @Override
            public void onSessionResuming(CastSession session, String sessionId) {
            }

            @Override
            public void onSessionSuspended(CastSession session, int reason) {
            }

            // Sends the current position and play state to the receiver and pauses locally.
            // isPlaying is read before pause; the other order would always send autoplay false.
            private void onApplicationConnected(CastSession castSession) {
                mCastSession = castSession;
                if (player != null) {
                    loadRemoteMedia(playingProgress == null ? 0 : playingProgress, player.isPlaying());
                    player.pause();
                }
                playbackLocation = PlaybackLocation.REMOTE;
            }

            // Resumes locally from the last position the remote progress listener reported,
            // skipping the seek after the end, and plays only if the remote status last showed
            // playing.
            private void onApplicationDisconnected() {
                playbackLocation = PlaybackLocation.LOCAL;

                if (player != null) {
                    if (!ended) {
                        player.seekTo(playingProgress == null ? 0 : playingProgress);
                    }
                    if (playing) {
                        player.play();
                    }
                }
            }
        };
    }

    /**
     * Requires a session with a remote media client and does nothing otherwise. It attaches
     * listeners that mirror the receiver's progress and state into the local UI and fields, then
     * loads the media at the given millisecond position.
     */
    private void loadRemoteMedia(long position, boolean autoPlay) {
        if (mCastSession == null) {
            return;
        }
        final RemoteMediaClient remoteMediaClient = mCastSession.getRemoteMediaClient();
        if (remoteMediaClient == null) {
            return;
        }
        // Updates about every 100 ms. playingProgress is kept current so that rewind, fast forward
        // and a later disconnect use the remote position.
        remoteMediaClient.addProgressListener(new RemoteMediaClient.ProgressListener() {
            @Override
            public void onProgressUpdated(long progressMs, long durationMs) {
                seekBarPlayerProgress.setProgress((int) progressMs / SEEKBAR_MSEC_FACTOR);
                textViewPlayerCurrentTime.setText(formatSeconds(progressMs / MSEC_IN_SEC));
                playingProgress = progressMs;
            }
        }, 100);

        remoteMediaClient.addListener(new RemoteMediaClient.Listener() {
            @Override
            public void onStatusUpdated() {
                // Maps receiver states onto the shared flags and the button icon. IDLE counts as
                // ended only when the idle reason is FINISHED; other idle reasons leave the flags
                // unchanged.
                MediaStatus mediaStatus = remoteMediaClient.getMediaStatus();
                if (mediaStatus != null) {
                    int playerState = mediaStatus.getPlayerState();

                    if (playerState == MediaStatus.PLAYER_STATE_PLAYING) {
                        ended = false;
                        playing = true;
                        imagePlayerPlayPause.setImageResource(R.drawable.ic_pause);
                    } else if (playerState == MediaStatus.PLAYER_STATE_BUFFERING) {
                        ended = false;
                    } else if (playerState == MediaStatus.PLAYER_STATE_PAUSED) {
                        playing = false;
                        imagePlayerPlayPause.setImageResource(R.drawable.ic_play);
                    } else if (playerState == MediaStatus.PLAYER_STATE_IDLE) {
                        if (mediaStatus.getIdleReason() == MediaStatus.IDLE_REASON_FINISHED) {
                            ended = true;
                            playing = false;
                            imagePlayerPlayPause.setImageResource(R.drawable.ic_replay);
                        }
                    }
                }
            }

            @Override
            public void onMetadataUpdated() {

            }

            @Override
            public void onQueueStatusUpdated() {

            }

            @Override
            public void onPreloadStatusUpdated() {

            }

            @Override
            public void onSendingRemoteMediaRequest() {

            }

            @Override
            public void onAdBreakStatusUpdated() {

            }
        });

        // Position is in milliseconds. autoPlay mirrors whether the local player was playing at
        // handover.
        MediaLoadOptions mediaLoadOptions = new MediaLoadOptions.Builder()
                .setAutoplay(autoPlay)
                .setPlayPosition(position)
                .build();

        remoteMediaClient.load(buildMediaInfo(), mediaLoadOptions);
    }

    /**
     * After the end, the media is loaded again from 0 with autoplay, which acts as replay.
     * Otherwise it toggles pause and play, setting the icon at once; the status listener confirms
     * it later.
     */
    private void changeRemotePlayerState() {
        RemoteMediaClient remoteMediaClient = mCastSession.getRemoteMediaClient();
        if (remoteMediaClient == null) {
            return;
        }

        if(ended) {
            loadRemoteMedia(0, true);
        } else if (remoteMediaClient.isPlaying()) {
            remoteMediaClient.pause();
            imagePlayerPlayPause.setImageResource(R.drawable.ic_play);
        } else {
            remoteMediaClient.play();
            imagePlayerPlayPause.setImageResource(R.drawable.ic_pause);
        }
    }

    /**
     * The receiver gets the KS and entry id and resolves the stream itself, starting with the
     * currently selected text and audio languages. The stream type is always VOD, including for
     * live entries.
     */
    private MediaInfo buildMediaInfo() {
        KalturaCastBuilder castBuilder = new KalturaCastBuilder();
        castBuilder.setKs(VALUE_KS)
                .setMediaEntryId(VALUE_ENTRY_ID)
                .setDefaultTextLangaugeCode(selectedTextTrackCode)
                .setDefaultAudioLangaugeCode(selectedAudioTrackCode);

        castBuilder.setStreamType(CAFCastBuilder.StreamType.VOD);

        return castBuilder.build();
    }

    private void registerPlugins() {
        PlayKitManager.registerPlugins(this, KavaAnalyticsPlugin.factory);
    }

    /**
     * The DVR threshold is 2 * 60 * 1000 = 120000 ms. The version and referrer come from
     * setAppInfo and may be null.
     */
    private KavaAnalyticsConfig getKavaAnalyticsConfig(int partnerId, String ovpEntryId) {
        return new KavaAnalyticsConfig()
                .setApplicationVersion(appVersion)
                .setPartnerId(partnerId)
                .setReferrer(packageName)
                .setKs(VALUE_KS)
                .setEntryId(ovpEntryId)
                .setDvrThreshold(2 * 60 * MSEC_IN_SEC);
    }

    /**
     * Fetches and decodes an image off the UI thread and sets it on the given view afterwards.
     */
    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
        ImageView bmImage;

        public DownloadImageTask(ImageView bmImage) {
            this.bmImage = bmImage;
        }

        @Override
        protected Bitmap doInBackground(String... urls) {
            // Only the first URL passed to execute is used.
            String urldisplay = urls[0];
            Bitmap bitmap = null;
            // Any failure, including a null or malformed URL, is caught and leaves the bitmap
            // null.
            try {
                try (InputStream stream = new URL(urldisplay).openStream()) {
                    bitmap = BitmapFactory.decodeStream(stream);
                }
            } catch (Exception e) {
                Log.e("Error", e.getMessage());
                e.printStackTrace();
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // A null result clears the image view.
            bmImage.setImageBitmap(result);
        }
    }

    /**
     * Builds "MM:SS" below one hour and "HH:MM:SS" from 3600 seconds on, with two-digit padding.
     * For example, 65 gives "01:05" and 3725 gives "01:02:05" (1 hour, 2 minutes, 5 seconds);
     * hours of 100 or more print all their digits.
     */
    private String formatSeconds(long timeInSeconds) {
        long secondsLeft = timeInSeconds % 60 ;
        long minutes = timeInSeconds % 3600 / 60;
        long hours = timeInSeconds / 3600;

        String hoursString = hours < 10 ? "0" + hours : "" + hours;
        String minutesString = minutes < 10 ? "0" + minutes : "" + minutes;
        String secondsString = secondsLeft < 10 ? "0" + secondsLeft : "" + secondsLeft;

        if (timeInSeconds >= 3600){
            return hoursString + ":" + minutesString + ":" + secondsString;
        } else {
            return minutesString + ":" + secondsString;
        }
    }
}
