/*
 * Robolectric tests that create a KalturaVideoPlayer view through JsApp, feed it props, and check
 * whether a KalturaPlayerActivity intent is started. Each test gets a fresh JsApp in setUp, which
 * tearDown closes, and reads started intents from the application's shadow one at a time. The
 * first test checks that every prop lands in its intent extra, that the view emits
 * closeIconClicked, and that a later prop launches nothing more. The second checks that a set
 * missing one value launches nothing and that props do not carry over to a new view.
 */
package com.galterel.kalturaplayer;

import android.content.Intent;
import android.view.View;

import com.galterel.attevents.jsruntime.JsApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class KalturaVideoPlayerManagerTest {
    /**
     * Alternating name and value pairs passed to setProps as they stand; index 11 holds
     * castAppId's value, which the second test clears.
     */
    private static final Object[] ALL_PROPS = {
            "ks", "ks-1", "serverBaseUrl", "http://127.0.0.1:9/api", "entryId", "1_entry", "partnerId", 42,
            "loadOffline", false, "castAppId", "CAFE01", "isChromecastEnabled", true,
            "liveEndedMessage", "The stream has ended", "thumbnailUrl", "http://127.0.0.1:9/thumb.png"};
    private JsApp js;

    @Before
    public void setUp() {
        js = new JsApp(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        js.close();
    }

    private Intent nextStartedActivity() {
        // Takes the next queued intent off the shadow, so each call moves on, and returns null
        // when none is left.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void theWholePropSetStartsThePlayerAndClosesTheView() {
        View view = js.createView("KalturaVideoPlayer");
        js.setProps(view, ALL_PROPS);

        Intent intent = nextStartedActivity();
        assertEquals(KalturaPlayerActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("ks-1", intent.getStringExtra("KEY_KS"));
        assertEquals("http://127.0.0.1:9/api", intent.getStringExtra("KEY_SOURCE_URL"));
        assertEquals("1_entry", intent.getStringExtra("KEY_ENTRY_ID"));
        // Each default differs from the expected value, so a missing extra fails the assertion
        // instead of passing by chance.
        assertEquals(42, intent.getIntExtra("KEY_PARTNER_ID", -1));
        assertEquals(false, intent.getBooleanExtra("KEY_LOAD_OFFLINE", true));
        assertEquals("CAFE01", intent.getStringExtra("KEY_CAST_APP_ID"));
        assertEquals(true, intent.getBooleanExtra("KEY_GOOGLE_CAST", false));
        assertEquals("The stream has ended", intent.getStringExtra("KEY_LIVE_ENDED_MESSAGE"));
        assertEquals("http://127.0.0.1:9/thumb.png", intent.getStringExtra("KEY_THUMBNAIL_URL"));
        assertTrue(js.deviceEvents("closeIconClicked").size() > 0);

        // A prop that arrives after the launch starts no second player.
        int closes = js.deviceEvents("closeIconClicked").size();
        // Sent after the launch; the asserts below check that it starts no activity and adds no
        // close event.
        js.setProps(view, "isChromecastEnabled", false);
        assertNull(nextStartedActivity());
        assertEquals(closes, js.deviceEvents("closeIconClicked").size());
    }

    @Test
    public void anIncompleteSetStartsNothingAndADroppedViewForgetsItsProps() {
        View view = js.createView("KalturaVideoPlayer");
        Object[] withoutCastAppId = ALL_PROPS.clone();
        // Nulling the value at index 11 leaves castAppId as the only prop without a usable value.
        withoutCastAppId[11] = null;
        js.setProps(view, withoutCastAppId);
        assertNull(nextStartedActivity());

        // If the dropped view's props carried over, the single castAppId below would complete the
        // set and start the player.
        js.dropView(view);
        View next = js.createView("KalturaVideoPlayer");
        js.setProps(next, "castAppId", "CAFE01");
        assertNull(nextStartedActivity());
    }
}
