/*
 * Handles completion of the task that stops the cast service's remote display. It passes a success
 * or failure message to the service, reports an error to the listener on failure, and in both
 * cases finishes by calling a service accessor with null.
 */
package com.google.android.gms.cast;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

final class zzaa implements OnCompleteListener<Void> {
    private final CastRemoteDisplayLocalService service;

    zzaa(CastRemoteDisplayLocalService service) {
        this.service = service;
    }

    @Override
    public final void onComplete(Task<Void> task) {
        if (task.isSuccessful()) {
            CastRemoteDisplayLocalService.access$4200(this.service, "remote display stopped");
        } else {
            CastRemoteDisplayLocalService.access$4200(this.service, "Unable to stop the remote display, result unsuccessful");
            // The listener held in zzbs may be absent, so the error Status with code 2202 is sent
            // only when one is set.
            if (this.service.zzbs.get() != null) {
                this.service.zzbs.get().onRemoteDisplaySessionError(new Status(2202));
            }
        }
        CastRemoteDisplayLocalService.access$6100(this.service, null);
    }
}
