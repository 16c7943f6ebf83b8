package com.google.android.gms.cast;

final class zzv implements Runnable {
    private final CastRemoteDisplayLocalService service;

    zzv(CastRemoteDisplayLocalService service) {
        this.service = service;
    }

    @Override
    public final void run() {
        boolean started = this.service.zzcd;
        // 59 is only the initial capacity, and a longer message still fits.
        CastRemoteDisplayLocalService.access$4200(this.service, new StringBuilder(59).append("onCreate after delay. The local service been started: ").append(started).toString());
        // Stops the service only when zzcd is false at this check; otherwise it only logs.
        if (!this.service.zzcd) {
            CastRemoteDisplayLocalService.access$4600(this.service, "The local service has not been been started, stopping it");
            this.service.stopSelf();
        }
    }
}
