/*
 * React Native view manager whose view, named KalturaVideoPlayer, only collects props and then
 * launches a native player screen. Each prop setter ignores empty or null values, stores the rest
 * in a field and calls initActivity. initActivity starts KalturaPlayerActivity with all stored
 * values as intent extras once the required ones are present, then emits a closeIconClicked event
 * to JavaScript. Props may arrive in any order, so the launch happens in whichever setter
 * completes the set. The fields live on the manager rather than on a view, so every view it
 * creates shares them until onDropViewInstance resets them.
 */
package com.galterel.kalturaplayer;

import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewGroupManager;
import com.facebook.react.uimanager.annotations.ReactProp;

import javax.annotation.Nonnull;

public class KalturaVideoPlayerManager extends ViewGroupManager<ViewGroup> {
    private static final String REACT_CLASS = "KalturaVideoPlayer";
    private static final String TAG = "KalturaVideoPlayer";
    private ThemedReactContext mContext;

    private String SOURCE_URL = null;
    private String ENTRY_ID = null;
    private Integer PARTNER_ID = null;
    private Boolean LOAD_OFFLINE = null;
    private String KS = null;
    private String CAST_APP_ID = null;
    private String LIVE_ENDED_MESSAGE = null;
    private String THUMBNAIL_URL = null;
    /**
     * Defaults to false and is not reset when a view is dropped, so its last value carries over to
     * the next view.
     */
    private Boolean GOOGLE_CAST = false;

    private ViewGroup playerView;

    @Override
    public String getName() {
        return REACT_CLASS;
    }

    @Override
    public ViewGroup createViewInstance(ThemedReactContext context) {
        // Kept for the intent and the JS event; a later createViewInstance replaces both this and
        // playerView.
        mContext = context;
        playerView = (ViewGroup) ViewGroup.inflate(context, R.layout.layout, null);
        return playerView;
    }

    private void initActivity() {
        // A launch needs either loadOffline true or a thumbnail. For example, loadOffline false
        // with no thumbnail returns here even if every other prop is set.
        if((LOAD_OFFLINE == null || !LOAD_OFFLINE) && THUMBNAIL_URL == null) {
            return;
        }

        // All of these are required; the thumbnail may still be null when loadOffline is true, and
        // the cast flag is never required.
        if (SOURCE_URL == null || ENTRY_ID == null || PARTNER_ID == null || KS == null || LOAD_OFFLINE == null || CAST_APP_ID == null || LIVE_ENDED_MESSAGE == null) {
            return;
        }

        Intent intent = new Intent(mContext.getCurrentActivity(), KalturaPlayerActivity.class);
        intent.putExtra(KalturaPlayerActivity.KEY_SOURCE_URL, SOURCE_URL);
        intent.putExtra(KalturaPlayerActivity.KEY_ENTRY_ID, ENTRY_ID);
        intent.putExtra(KalturaPlayerActivity.KEY_PARTNER_ID, PARTNER_ID);
        intent.putExtra(KalturaPlayerActivity.KEY_KS, KS);
        intent.putExtra(KalturaPlayerActivity.KEY_LOAD_OFFLINE, LOAD_OFFLINE);
        intent.putExtra(KalturaPlayerActivity.KEY_CAST_APP_ID, CAST_APP_ID);
        intent.putExtra(KalturaPlayerActivity.KEY_THUMBNAIL_URL, THUMBNAIL_URL);
        intent.putExtra(KalturaPlayerActivity.KEY_LIVE_ENDED_MESSAGE, LIVE_ENDED_MESSAGE);
        intent.putExtra(KalturaPlayerActivity.KEY_GOOGLE_CAST, GOOGLE_CAST);

        mContext.startActivity(intent);
        // Tells the JavaScript side to dismiss this view, since the native screen now shows the
        // player.
        closeReactView();
        // Cleared so that a prop arriving after the launch does not launch a second player.
        ENTRY_ID = null;
    }

    private void closeReactView() {
        WritableMap event = Arguments.createMap();
        mContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("closeIconClicked", event);
    }

   @Override
   public void onDropViewInstance(@Nonnull ViewGroup view) {
       Log.d(TAG, "onDropViewInstance fired");
       Log.d(TAG, "ENTRY_ID: " + ENTRY_ID + " PARTNER_ID: " + PARTNER_ID + " LOAD_OFFLINE: " +  LOAD_OFFLINE + " SOURCE_URL: " +  SOURCE_URL);
       ENTRY_ID = null;
       KS = null;
       PARTNER_ID = null;
       // Reset to false rather than null, so after a drop the null check in initActivity no longer
       // waits for loadOffline, while the thumbnail is still required unless loadOffline is later
       // set true.
       LOAD_OFFLINE = false;
       SOURCE_URL = null;
       CAST_APP_ID = null;
       THUMBNAIL_URL = null;
       LIVE_ENDED_MESSAGE = null;

       super.onDropViewInstance(view);
   }

    @ReactProp(name = "ks")
    public void setKs(View view, String ks) {
        // Logs only whether a session value arrived, keeping the value itself out of the log.
        Log.d(TAG, "ks " + (TextUtils.isEmpty(ks) ? "empty" : "set"));
        // Empty values are ignored, so a prop can never clear a stored value; the previous one
        // stays until the view is dropped.
        if (TextUtils.isEmpty(ks)) {
            return;
        }
        KS = ks;
        initActivity();
    }

    @ReactProp(name = "serverBaseUrl")
    public void setSourceUrl(View view, String serverBaseUrl) {
        Log.d(TAG, "serverBaseUrl " + serverBaseUrl);
        if (TextUtils.isEmpty(serverBaseUrl)) {
            return;
        }
        SOURCE_URL = serverBaseUrl;
        initActivity();
    }

    @ReactProp(name = "entryId")
    public void setEntryId(View view, String entryId) {
        Log.d(TAG, "entryId " + entryId);
        if (TextUtils.isEmpty(entryId)) {
            return;
        }
        ENTRY_ID = entryId;
        initActivity();
    }

    @ReactProp(name = "partnerId")
    public void setPartnerId(View view, Integer partnerId) {
        Log.d(TAG, "partnerId " + partnerId);
        // Null is ignored in the same way as empty strings for the string props.
        if (partnerId == null) {
            return;
        }
        PARTNER_ID = partnerId;
        initActivity();
    }

    @ReactProp(name = "loadOffline")
    public void setOfflineItemId(View view, Boolean loadOffline) {
        Log.d(TAG, "loadOffline " + loadOffline);
        if (loadOffline == null) {
            return;
        }
        LOAD_OFFLINE = loadOffline;
        initActivity();
    }

    @ReactProp(name = "castAppId")
    public void setCastAppId(View view, String castAppId) {
        Log.d(TAG, "castAppId " + castAppId);
        if (TextUtils.isEmpty(castAppId)) {
            return;
        }
        CAST_APP_ID = castAppId;
        initActivity();
    }

    @ReactProp(name = "isChromecastEnabled")
    public void setIsChromecastEnabled(View view, Boolean isChromecastEnabled) {
        Log.d(TAG, "isChromecastEnabled " + isChromecastEnabled);
        if (isChromecastEnabled == null) {
            return;
        }
        // Changing the flag also retries the launch, although the flag is not one of its required
        // values.
        GOOGLE_CAST = isChromecastEnabled;
        initActivity();
    }

    @ReactProp(name = "liveEndedMessage")
    public void setLiveEndedMessage(View view, String liveEndedMessage) {
        Log.d(TAG, "liveEndedMessage " + liveEndedMessage);
        if (TextUtils.isEmpty(liveEndedMessage)) {
            return;
        }
        LIVE_ENDED_MESSAGE = liveEndedMessage;
        initActivity();
    }

    @ReactProp(name = "thumbnailUrl")
    public void setThumbnailUrl(View view, String thumbnailUrl) {
        Log.d(TAG, "thumbnailUrl " + thumbnailUrl);
        if (TextUtils.isEmpty(thumbnailUrl)) {
            return;
        }
        THUMBNAIL_URL = thumbnailUrl;
        initActivity();
    }
}
