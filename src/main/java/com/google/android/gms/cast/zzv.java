/*
 * When run, logs whether the cast remote display service's zzcd flag is set, and if it is still
 * false, logs that and calls stopSelf on the service.
 */
package com.google.android.gms.cast;

final class zzv implements Runnable {
    private final CastRemoteDisplayLocalService service;

    zzv(CastRemoteDisplayLocalService service) {
        this.service = service;
    }

    @Override
    public final void run() {
        CastRemoteDisplayLocalService.access$4200(this.service, "onCreate after delay. The local service been started: " + this.service.zzcd);
        if (!this.service.zzcd) {
            CastRemoteDisplayLocalService.access$4600(this.service, "The local service has not been been started, stopping it");
            this.service.stopSelf();
        }
    }
}
