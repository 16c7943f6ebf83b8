/*
 * Stand-in for Google Cast's CastRemoteDisplayLocalService (the remote display needs the Play
 * services app and a Cast device): a service that, once created, checks after a delay that it was
 * started (zzv), and that reports a failed stop of the remote display to its callbacks (zzaa).
 */
package com.google.android.gms.cast;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;

import java.util.concurrent.atomic.AtomicReference;

public abstract class CastRemoteDisplayLocalService extends Service {
    private static final String TAG = "CastRemoteDisplayLocalService";
    private static final long START_CHECK_DELAY_MILLIS = 100;

    public interface Callbacks {
        void onRemoteDisplaySessionError(Status status);
    }

    /** The callbacks of the session this service runs. */
    final AtomicReference<Callbacks> zzbs = new AtomicReference<>();
    /** Whether the service was started, and not only created. */
    boolean zzcd;
    /** The stop of the remote display still pending. */
    private Task<Void> stopTask;

    @Override
    public void onCreate() {
        super.onCreate();
        new Handler(Looper.getMainLooper()).postDelayed(new zzv(this), START_CHECK_DELAY_MILLIS);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        zzcd = true;
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** Stops the remote display; the outcome of the stop reaches zzaa. */
    void stopRemoteDisplay(Task<Void> stop) {
        stopTask = stop;
        stop.addOnCompleteListener(new zzaa(this));
    }

    static void access$4200(CastRemoteDisplayLocalService service, String message) {
        Log.d(TAG, message);
    }

    static void access$4600(CastRemoteDisplayLocalService service, String message) {
        Log.e(TAG, message);
    }

    static void access$6100(CastRemoteDisplayLocalService service, Task<Void> stop) {
        service.stopTask = stop;
    }
}
