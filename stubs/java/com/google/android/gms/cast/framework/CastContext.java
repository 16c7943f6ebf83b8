/*
 * Stand-in for Google Cast's CastContext (the Cast framework needs the Play services app and a
 * Cast device, neither of which is here): one per process, holding the receiver app id and the
 * session manager.
 */
package com.google.android.gms.cast.framework;

import android.content.Context;

public class CastContext {
    private static CastContext sharedInstance;

    private final SessionManager sessionManager = new SessionManager();
    private String receiverApplicationId;

    private CastContext() {
    }

    public static synchronized CastContext getSharedInstance(Context context) {
        if (sharedInstance == null) {
            sharedInstance = new CastContext();
        }
        return sharedInstance;
    }

    public void setReceiverApplicationId(String applicationId) {
        receiverApplicationId = applicationId;
    }

    public SessionManager getSessionManager() {
        return sessionManager;
    }
}
