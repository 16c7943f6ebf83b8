/*
 * Tests two behaviours of a bare CastRemoteDisplayLocalService subclass under Robolectric. A
 * service that is created but never sent a start command stops itself, and one that was started
 * does not. A stop of the remote display reports status code 2202 to the installed callbacks only
 * when its task fails. Each test idles the main looper before asserting, because the service's
 * check and the task listeners run there.
 */
package com.google.android.gms.cast;

import android.os.Looper;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Tasks;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CastRemoteDisplayCallbacksTest {

    /**
     * A concrete subclass, because the service class is abstract and Robolectric must instantiate
     * it.
     */
    public static class DisplayService extends CastRemoteDisplayLocalService {
    }

    @Test
    public void aServiceThatWasNotStartedStopsItself() {
        DisplayService created = Robolectric.buildService(DisplayService.class).create().get();
        DisplayService started = Robolectric.buildService(DisplayService.class).create().startCommand(0, 1).get();
        // One simulated second is past the 100 ms check that onCreate posts for both services.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(shadowOf(created).isStoppedBySelf());
        assertFalse(shadowOf(started).isStoppedBySelf());
    }

    @Test
    public void aFailedStopReportsStatus2202() {
        ServiceController<DisplayService> controller = Robolectric.buildService(DisplayService.class).create().startCommand(0, 1);
        final List<Status> errors = new ArrayList<>();
        controller.get().zzbs.set(new CastRemoteDisplayLocalService.Callbacks() {
            @Override
            public void onRemoteDisplaySessionError(Status status) {
                errors.add(status);
            }
        });
        controller.get().stopRemoteDisplay(Tasks.<Void>forResult(null));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(errors.isEmpty());
        controller.get().stopRemoteDisplay(Tasks.<Void>forException(new IllegalStateException("no display")));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, errors.size());
        assertEquals(2202, errors.get(0).getStatusCode());
    }
}
