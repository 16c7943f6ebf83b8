/*
 * Robolectric tests for the player activity's controls, track panel, live handling and Cast
 * handover. setUp serves a small video, a live playlist and a thumbnail from a local server and
 * writes a catalogue of three entries: a long VOD with tracks, a short VOD without tracks, and a
 * live stream. Each test starts the activity with intent extras, advances time on the main looper
 * to run posted work, reads private fields by reflection, and checks views by id. Cast tests drive
 * a session through the shared Cast context's session manager and compare the receiver's state
 * with the local player's.
 */
package com.galterel.kalturaplayer;

import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.galterel.attevents.jsruntime.JsApp;
import com.galterel.testing.LocalServer;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.kaltura.playkit.PKEvent;
import com.kaltura.playkit.Player;
import com.kaltura.playkit.PlayerEvent;
import com.kaltura.playkit.player.PlayerView;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class KalturaPlayerActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private LocalServer server;
    private JsApp js;
    private KalturaPlayerActivity activity;

    @Before
    public void setUp() throws Exception {
        server = new LocalServer();
        // The video is 2048 bytes of zeros and the live playlist holds only a header. Removing the
        // live playlist later is what ends the stream.
        server.files.put("/video.mp4", new byte[2048]);
        server.files.put("/live.m3u8", "#EXTM3U\n".getBytes(StandardCharsets.UTF_8));
        server.files.put("/thumb.png", LocalServer.png());
        // Two audio tracks, with French marked default, and one German text track marked default.
        // These defaults are what the panel and the Cast handover are expected to show as
        // selected.
        String tracks = "\"audioTracks\": [{\"id\": \"a-en\", \"label\": \"English\", \"language\": \"en\"},"
                + " {\"id\": \"a-fr\", \"label\": \"Francais\", \"language\": \"fr\", \"default\": true}],"
                + " \"textTracks\": [{\"id\": \"t-de\", \"label\": \"Deutsch\", \"language\": \"de\", \"default\": true}]";
        File catalogue = folder.newFile("catalogue.json");
        // 1_vod lasts 3725000 ms, which is 1 h 2 min 5 s and shows as 01:02:05. 1_short lasts
        // 60000 ms, which shows as 01:00. 1_live has no duration.
        Files.write(catalogue.toPath(), ("{"
                + "\"1_vod\": {\"name\": \"Talk\", \"type\": \"Vod\", \"duration\": 3725000, " + tracks + ","
                + "  \"sources\": [{\"format\": \"mp4\", \"url\": \"" + server.url("/video.mp4") + "\"}]},"
                + "\"1_short\": {\"name\": \"Short\", \"type\": \"Vod\", \"duration\": 60000,"
                + "  \"sources\": [{\"format\": \"mp4\", \"url\": \"" + server.url("/video.mp4") + "\"}]},"
                + "\"1_live\": {\"name\": \"Keynote\", \"type\": \"Live\","
                + "  \"sources\": [{\"format\": \"hls\", \"url\": \"" + server.url("/live.m3u8") + "\"}]}"
                + "}").getBytes(StandardCharsets.UTF_8));
        System.setProperty(KalturaOvpMediaProvider.CATALOGUE_PROPERTY, catalogue.getPath());
        js = new JsApp(RuntimeEnvironment.getApplication());
        // Clears the Cast singleton so each test builds a Cast context for its own activity.
        ReflectionHelpers.setStaticField(CastContext.class, "sharedInstance", null);
        // The media router outlives Robolectric's reset of the framework router it holds.
        ReflectionHelpers.setStaticField(androidx.mediarouter.media.MediaRouter.class, "sGlobal", null);
    }

    @After
    public void tearDown() {
        js.close();
        server.close();
        System.clearProperty(KalturaOvpMediaProvider.CATALOGUE_PROPERTY);
    }

    private KalturaPlayerActivity start(String entryId) {
        return start(entryId, false);
    }

    /**
     * The googleCast extra decides whether the cast icon is shown: the VOD test sees it GONE when
     * false, and the cast panel test sees it VISIBLE when true.
     */
    private KalturaPlayerActivity start(String entryId, boolean googleCast) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), KalturaPlayerActivity.class)
                .putExtra("KEY_SOURCE_URL", "http://127.0.0.1:9/api")
                .putExtra("KEY_ENTRY_ID", entryId)
                .putExtra("KEY_PARTNER_ID", 42)
                .putExtra("KEY_KS", "ks-1")
                .putExtra("KEY_LOAD_OFFLINE", false)
                .putExtra("KEY_CAST_APP_ID", "CAFE01")
                .putExtra("KEY_THUMBNAIL_URL", server.url("/thumb.png"))
                .putExtra("KEY_LIVE_ENDED_MESSAGE", "The stream has ended")
                .putExtra("KEY_GOOGLE_CAST", googleCast);
        ActivityController<KalturaPlayerActivity> controller = Robolectric.buildActivity(KalturaPlayerActivity.class, intent);
        // setup() creates, starts and resumes the activity, which begins loading the entry.
        activity = controller.setup().get();
        return activity;
    }

    private Player player() {
        // Reads the activity's private player field; it stays null until an entry has loaded.
        return ReflectionHelpers.getField(activity, "player");
    }

    private void awaitPlaying() throws Exception {
        // Waits up to 5 seconds, because the load runs off the main thread.
        JsApp.await(() -> player() != null && player().isPlaying(), 5000);
    }

    private <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private int icon(int id) {
        // Reads the drawable resource the shadow recorded for the icon, so icon states compare as
        // resource ids.
        return shadowOf(((ImageView) view(id)).getDrawable()).getCreatedFromResId();
    }

    private static void play(long millis) {
        // idleFor advances the main looper's clock by millis and runs everything due by then. With
        // 0 it runs only what is already due, such as work posted by a click.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void loadsTheEntryAndPlaysIt() throws Exception {
        start("1_vod");
        awaitPlaying();
        ViewGroup container = view(R.id.relativelayout_container);
        boolean hasPlayerView = false;
        // The player view is added to the container at runtime, so the loop searches the
        // container's children for it.
        for (int i = 0; i < container.getChildCount(); i++) {
            hasPlayerView |= container.getChildAt(i) instanceof PlayerView;
        }
        assertTrue(hasPlayerView);
        assertEquals(R.drawable.ic_pause, icon(R.id.imagebutton_play_pause));
        assertEquals("01:02:05", text(R.id.textview_player_video_duration));
        assertEquals(View.GONE, view(R.id.imageview_open_cast_window).getVisibility());
    }

    @Test
    public void anUnknownEntryShowsTheToastAndCreatesNoPlayer() throws Exception {
        start("1_missing");
        JsApp.await(() -> ShadowToast.getLatestToast() != null, 5000);
        assertEquals("failed to load media, try again", ShadowToast.getTextOfLatestToast());
        assertNull(player());
    }

    @Test
    public void controlsPlayPauseSeekAndSkip() throws Exception {
        start("1_short");
        awaitPlaying();
        play(2500);
        // After 2500 ms the clock shows 00:02, which means the seconds are truncated, not rounded.
        assertEquals("00:02", text(R.id.textview_player_current_time));
        assertEquals("01:00", text(R.id.textview_player_video_duration));

        view(R.id.imagebutton_play_pause).performClick();
        assertFalse(player().isPlaying());
        assertEquals(R.drawable.ic_play, icon(R.id.imagebutton_play_pause));
        view(R.id.imagebutton_play_pause).performClick();
        assertTrue(player().isPlaying());

        SeekBar seekBar = view(R.id.seekbar_player_progress);
        // The listener is called directly, as if the user moved the bar. A progress of 150 is
        // expected to land at 30000 ms.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 150, true);
        // The loading overlay appears at once on a seek and hides only after the looper has run
        // the seek's follow-up work.
        assertEquals(View.VISIBLE, view(R.id.relativelayout_progressbar_player_loading).getVisibility());
        play(0);
        assertEquals(View.INVISIBLE, view(R.id.relativelayout_progressbar_player_loading).getVisibility());
        assertEquals(30000, player().getCurrentPosition());
        assertEquals("00:30", text(R.id.textview_player_current_time));

        // Rewind moves 10000 ms back, from 30000 to 20000, and fast forward moves 10000 ms on,
        // back to 30000.
        view(R.id.imageview_rewind).performClick();
        play(0);
        assertEquals(20000, player().getCurrentPosition());
        view(R.id.imageview_fast_forward).performClick();
        play(0);
        assertEquals(30000, player().getCurrentPosition());
    }

    @Test
    public void skipsStopAtTheStartAndTheEndAndTheEndOffersReplay() throws Exception {
        start("1_short");
        awaitPlaying();
        play(1000);
        // At about 1000 ms a 10-second rewind clamps to 0 instead of going negative.
        view(R.id.imageview_rewind).performClick();
        play(0);
        assertEquals(0, player().getCurrentPosition());

        player().seekTo(55000);
        play(0);
        // From 55000 ms a 10-second skip clamps to the 60000 ms end.
        view(R.id.imageview_fast_forward).performClick();
        play(0);
        assertEquals(60000, player().getCurrentPosition());
        // After reaching the end, the button turns into replay within 600 ms, and tapping it
        // restarts near 0.
        play(600);
        assertEquals(R.drawable.ic_replay, icon(R.id.imagebutton_play_pause));

        view(R.id.imagebutton_play_pause).performClick();
        play(0);
        assertTrue(player().isPlaying());
        assertTrue(player().getCurrentPosition() < 1000);
    }

    @Test
    public void controlsHideAfterFiveSecondsOfPlaybackAndATapShowsThem() throws Exception {
        start("1_short");
        awaitPlaying();
        View controls = view(R.id.relativelayout_video_player_controls);
        // The controls are still visible at 4000 ms and gone by 6000 ms, so they hide after about
        // 5 seconds of playback.
        play(4000);
        assertEquals(View.VISIBLE, controls.getVisibility());
        play(2000);
        assertEquals(View.GONE, controls.getVisibility());

        View shower = view(R.id.relativelayout_player_controls_shower);
        // The shower view reacts to a down-then-up touch pair, and the controls come back after
        // 400 ms of animation.
        shower.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        shower.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
        play(400);
        assertEquals(View.VISIBLE, controls.getVisibility());
    }

    /**
     * Collects the names shown by the rows a list currently holds. With selectedOnly, only rows
     * whose selection mark is visible are kept, which gives the selected track.
     */
    private List<String> rows(int listId, boolean selectedOnly) {
        ViewGroup list = view(listId);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (!selectedOnly || row.findViewById(R.id.text_track_selection).getVisibility() == View.VISIBLE) {
                rows.add(((TextView) row.findViewById(R.id.text_track_name)).getText().toString());
            }
        }
        return rows;
    }

    @Test
    public void theTracksPanelListsTheTracksAndATapChangesTheTrack() throws Exception {
        start("1_vod");
        awaitPlaying();
        final List<String> changed = new ArrayList<>();
        // The test object is the listener's owner, so the listener records each new audio track's
        // unique id for the assertions below.
        player().addListener(this, PlayerEvent.audioTrackChanged, new PKEvent.Listener<PlayerEvent.AudioTrackChanged>() {
            @Override
            public void onEvent(PlayerEvent.AudioTrackChanged event) {
                changed.add(event.newTrack.getUniqueId());
            }
        });
        view(R.id.imageview_open_tracks_window).performClick();
        play(400);
        assertEquals(View.VISIBLE, view(R.id.framelayout_tracks_container).getVisibility());
        // Both audio tracks are listed in catalogue order, and French is marked because it is the
        // catalogue default.
        assertEquals(java.util.Arrays.asList("English", "Francais"), rows(R.id.recyclerview_sound_tracks, false));
        assertEquals(java.util.Arrays.asList("Francais"), rows(R.id.recyclerview_sound_tracks, true));
        assertEquals(java.util.Arrays.asList("Deutsch"), rows(R.id.recyclerview_text_tracks, true));

        ((ViewGroup) view(R.id.recyclerview_sound_tracks)).getChildAt(0).performClick();
        play(100);
        assertEquals(java.util.Arrays.asList("a-en"), changed);
        assertEquals(java.util.Arrays.asList("English"), rows(R.id.recyclerview_sound_tracks, true));

        view(R.id.imageview_close_tracks).performClick();
        play(400);
        assertEquals(View.GONE, view(R.id.framelayout_tracks_container).getVisibility());
        view(R.id.imageview_open_tracks_window).performClick();
        play(400);
        // The panel closes from its close button and also from a tap on the empty space beside it.
        view(R.id.linearLayout_tracks_empty_space).performClick();
        play(400);
        assertEquals(View.GONE, view(R.id.framelayout_tracks_container).getVisibility());
    }

    @Test
    public void anEntryWithoutTracksListsOneDefaultRow() throws Exception {
        start("1_short");
        awaitPlaying();
        view(R.id.imageview_open_tracks_window).performClick();
        play(400);
        // An entry without tracks shows one selected Default audio row and a None text row.
        assertEquals(java.util.Arrays.asList("Default"), rows(R.id.recyclerview_sound_tracks, true));
        assertEquals(java.util.Arrays.asList("None"), rows(R.id.recyclerview_text_tracks, true));
    }

    @Test
    public void aLiveStreamHasNoSeekControlsAndItsEndShowsTheMessageAndThumbnail() throws Exception {
        start("1_live");
        awaitPlaying();
        // A live entry shows the live indicator and hides rewind, fast forward and the progress
        // bar.
        assertEquals(View.VISIBLE, view(R.id.textview_live_indicator).getVisibility());
        assertEquals(View.GONE, view(R.id.imageview_rewind).getVisibility());
        assertEquals(View.GONE, view(R.id.imageview_fast_forward).getVisibility());
        assertEquals(View.GONE, view(R.id.linearlayout_player_progress).getVisibility());

        // Removing the playlist ends the stream. The ended overlay must then show the message and
        // thumbnail passed as intent extras.
        server.files.remove("/live.m3u8");
        play(600);
        final View ended = view(R.id.relativelayout_live_stream_ended);
        final ImageView thumbnail = view(R.id.imageview_live_stream_ended_image);
        JsApp.await(() -> ended.getVisibility() == View.VISIBLE && thumbnail.getDrawable() != null, 5000);
        assertEquals("The stream has ended", text(R.id.textview_live_stream_ended_message));
    }

    @Test
    public void backTellsJsStopsThePlayerAndFinishes() throws Exception {
        start("1_vod");
        awaitPlaying();
        Player player = player();
        activity.onBackPressed();
        // Back emits exactly one kalturaPlayerClosed event to JavaScript, stops the player and
        // finishes the activity.
        assertEquals(1, js.deviceEvents("kalturaPlayerClosed").size());
        assertFalse(player.isPlaying());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theCastIconOpensTheCastPanel() throws Exception {
        start("1_vod", true);
        assertEquals(View.VISIBLE, view(R.id.imageview_open_cast_window).getVisibility());
        view(R.id.imageview_open_cast_window).performClick();
        play(400);
        assertEquals(View.VISIBLE, view(R.id.framelayout_cast_container).getVisibility());
        // Tapping the header opens the media route chooser dialog, found by its fragment tag.
        view(R.id.textview_chromecast_header).performClick();
        play(100);
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag(
                "android.support.v7.mediarouter:MediaRouteChooserDialogFragment"));
        view(R.id.imageview_close_cast).performClick();
        play(400);
        assertEquals(View.GONE, view(R.id.framelayout_cast_container).getVisibility());
    }

    @Test
    public void panelsCloseBeforeTheFirstPosition() throws Exception {
        // The latch is never released, so the video never loads and no playback position ever
        // arrives.
        server.gates.put("/video.mp4", new java.util.concurrent.CountDownLatch(1));
        start("1_vod", true);
        for (int[] panel : new int[][]{
                {R.id.imageview_open_cast_window, R.id.imageview_close_cast, R.id.framelayout_cast_container},
                {R.id.imageview_open_tracks_window, R.id.imageview_close_tracks, R.id.framelayout_tracks_container}}) {
            view(panel[0]).performClick();
            play(400);
            view(panel[1]).performClick();
            play(400);
            assertEquals(View.GONE, view(panel[2]).getVisibility());
        }
        // Opening and closing both panels before the first position must leave the progress field
        // null and must not finish the activity.
        assertNull(ReflectionHelpers.getField(activity, "playingProgress"));
        assertFalse(activity.isFinishing());
    }

    private SessionManager sessionManager() {
        return CastContext.getSharedInstance(activity).getSessionManager();
    }

    @Test
    public void aCastSessionTakesOverPlaybackAndHandsItBack() throws Exception {
        start("1_vod", true);
        awaitPlaying();
        play(3000);
        long position = player().getCurrentPosition();
        // Starting a session hands the entry to the receiver with the session string and the
        // default audio and text languages. It also hands over the current position, and the local
        // player pauses.
        RemoteMediaClient receiver = sessionManager().startSession(3725000).getRemoteMediaClient();
        assertEquals("1_vod", receiver.getMediaInfo().getContentId());
        assertEquals("ks-1", receiver.getMediaInfo().getCustomData().getString("ks"));
        assertEquals("fr", receiver.getMediaInfo().getCustomData().getString("audioLanguage"));
        assertEquals("de", receiver.getMediaInfo().getCustomData().getString("textLanguage"));
        assertEquals(position, receiver.getApproximateStreamPosition());
        assertTrue(receiver.isPlaying());
        assertFalse(player().isPlaying());

        // While casting, the play and pause button controls the receiver, and the icon follows the
        // receiver's state.
        view(R.id.imagebutton_play_pause).performClick();
        assertFalse(receiver.isPlaying());
        assertEquals(R.drawable.ic_play, icon(R.id.imagebutton_play_pause));
        view(R.id.imagebutton_play_pause).performClick();
        assertTrue(receiver.isPlaying());
        SeekBar seekBar = view(R.id.seekbar_player_progress);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 150, true);
        // A progress of 150 seeks the receiver to 30000 ms, the same as the local seek.
        assertEquals(30000, receiver.getApproximateStreamPosition());
        play(100);
        view(R.id.imageview_fast_forward).performClick();
        // 30000 plus the 100 ms that passed plus the 10000 ms skip gives 40100.
        assertEquals(40100, receiver.getApproximateStreamPosition());

        play(1900);
        sessionManager().endCurrentSession(false);
        play(0);
        // The receiver's position as its progress listener last reported it (every 100 ms).
        long lastReported = receiver.getApproximateStreamPosition();
        // After the session ends, local playback resumes at the receiver's last reported position,
        // at most 100 ms behind it, and keeps playing.
        assertTrue(player().getCurrentPosition() > lastReported - 100 && player().getCurrentPosition() <= lastReported);
        assertTrue(player().isPlaying());
    }

    @Test
    public void fastForwardWhileCastingBeforeTheLocalDurationDoesNotCrash() throws Exception {
        // The video is held back so the local duration is still unknown when casting begins.
        server.gates.put("/video.mp4", new java.util.concurrent.CountDownLatch(1));
        start("1_vod", true);
        sessionManager().startSession(3725000);
        play(200);
        // After 200 ms the progress updater exists, driven by the receiver. A fast forward then
        // must not finish the activity, even though the local duration is missing.
        assertNotNull(ReflectionHelpers.getField(activity, "playingProgress"));
        view(R.id.imageview_fast_forward).performClick();
        assertFalse(activity.isFinishing());
    }

    @Test
    public void theReceiversStatesSetTheIconsAndItsEndOffersReplay() throws Exception {
        start("1_short", true);
        awaitPlaying();
        RemoteMediaClient receiver = sessionManager().startSession(60000).getRemoteMediaClient();
        // The icons follow pause and play that happen on the receiver itself, not only taps in the
        // activity.
        receiver.pause();
        assertEquals(R.drawable.ic_play, icon(R.id.imagebutton_play_pause));
        receiver.play();
        assertEquals(R.drawable.ic_pause, icon(R.id.imagebutton_play_pause));
        // Running 60000 ms plays the short entry to its end, so the receiver goes idle with reason
        // finished and the button offers replay.
        play(60000);
        assertEquals(MediaStatus.IDLE_REASON_FINISHED, receiver.getMediaStatus().getIdleReason());
        assertEquals(R.drawable.ic_replay, icon(R.id.imagebutton_play_pause));

        // Replay while casting restarts the receiver from 0.
        view(R.id.imagebutton_play_pause).performClick();
        assertTrue(receiver.isPlaying());
        assertEquals(0, receiver.getApproximateStreamPosition());
    }

    @Test
    public void backEndsTheCastSession() throws Exception {
        start("1_vod", true);
        awaitPlaying();
        RemoteMediaClient receiver = sessionManager().startSession(3725000).getRemoteMediaClient();
        // Back ends the Cast session and leaves the receiver idle.
        activity.onBackPressed();
        assertNull(sessionManager().getCurrentCastSession());
        assertEquals(MediaStatus.PLAYER_STATE_IDLE, receiver.getMediaStatus().getPlayerState());
    }
}
