/*
 * Robolectric tests that boot the application with a JavaScript runtime attached and check what it
 * registers. setUp creates the runtime for each test and tearDown closes it, so no test sees
 * another test's modules or events. The tests check the startup log, then look up the registered
 * modules and view managers by name, and finally call one module method to see its effect on the
 * current activity.
 */
package com.galterel.attevents;

import android.content.pm.ActivityInfo;

import com.galterel.attevents.jsruntime.JsApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MainApplicationTest {
    private JsApp js;

    @Before
    public void setUp() {
        js = new JsApp(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        js.close();
    }

    @Test
    public void bootsAndRegistersEveryPackage() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MainApplication);
        // The check passes only if at least one log entry under the tag mentions services; the
        // loop ORs across all entries, so the order of entries does not matter.
        boolean playServicesChecked = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MainApplication")) {
            playServicesChecked |= item.msg.contains("services");
        }
        assertTrue(playServicesChecked);
        // containsAll means other packages may register further names without failing the test,
        // but each name listed here must be present.
        assertTrue(js.moduleNames().containsAll(java.util.Arrays.asList(
                "DownloadToGoManager", "VideoConferenceManager", "Orientation")));
        assertTrue(js.viewManagerNames().containsAll(java.util.Arrays.asList(
                "KalturaVideoPlayer", "VideoConference", "BVLinearGradient", "RCTVideo", "LottieAnimationView")));
    }

    @Test
    public void videoConferenceManagerIsFoundByName() {
        assertNotNull(js.module("VideoConferenceManager"));
    }

    @Test
    public void orientationLockChangesTheCurrentActivity() throws Exception {
        // The call goes through the JavaScript bridge, so the assertion also checks that the
        // module reaches the activity the runtime reports as current.
        js.call("Orientation", "lockToLandscape");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, js.activity.getRequestedOrientation());
    }
}
