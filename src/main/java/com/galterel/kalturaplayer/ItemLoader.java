/*
 * Loads media entries from the Kaltura OVP service and turns each one into an Item holding one
 * playable source, its name and a live flag. loadItems hands a single entry id to loadOVPItems.
 * loadOVPItems starts one asynchronous provider load per entry id, all sharing one session
 * provider, and then blocks the calling thread until every load callback has run. Each callback
 * picks a source with findPreferredSource and writes its Item into the slot for its entry's index,
 * so the list keeps input order and holds null where a load or the source lookup failed.
 */
package com.galterel.kalturaplayer;

import android.util.Log;

import com.kaltura.netkit.connect.response.ResultElement;
import com.kaltura.playkit.PKDrmParams;
import com.kaltura.playkit.PKMediaEntry;
import com.kaltura.playkit.PKMediaFormat;
import com.kaltura.playkit.PKMediaSource;
import com.kaltura.playkit.providers.api.SimpleSessionProvider;
import com.kaltura.playkit.providers.base.OnMediaLoadCompletion;
import com.kaltura.playkit.providers.ovp.KalturaOvpMediaProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

class ItemLoader {

    private static final String TAG = "ItemLoader";

    // Given a list of sources, find the first one that is supported, walking the formats in order of
    // preference. A DRM source is taken as soon as one of its schemes is supported.
    private static PKMediaSource findPreferredSource(List<PKMediaSource> sources) {
        // Formats are tried in this order, so with plain sources [hls, dash] the dash pass returns
        // the dash source even though hls comes first in the list.
        PKMediaFormat[] mediaFormats = new PKMediaFormat[] { PKMediaFormat.dash, PKMediaFormat.hls, PKMediaFormat.mp4, PKMediaFormat.mp3, PKMediaFormat.wvm };
        for (PKMediaFormat mediaFormat : mediaFormats) {
            for (PKMediaSource mediaSource : sources) {
                // The DRM branch never compares formats, so on the first (dash) pass a supported
                // DRM source is returned wherever it sits in the list.
                if (mediaSource.hasDrmParams()) {
                    for (PKDrmParams drmParams : mediaSource.getDrmData()) {
                        if (drmParams.isSchemeSupported()) {
                            return mediaSource;
                        }
                    }
                } else {
                    if (mediaFormat.equals(mediaSource.getMediaFormat())) {
                        return mediaSource;
                    }
                }
            }
        }
        // Reached for an empty list or when nothing matches; the callback then logs a warning and
        // leaves the slot null.
        return null;
    }

    private static List<Item> loadOVPItems(int ovpPartnerId, String ks, String ... entryIds) {
       // One session, on a fixed server URL with the caller's ks, is shared by every entry load.
       SimpleSessionProvider ovpSessionProvider = new SimpleSessionProvider(
               "https://cdnapisec.kaltura.com",
               ovpPartnerId,
               ks
       );
        // One count per entry, so with zero entry ids the await returns at once and an empty list
        // comes back.
        final CountDownLatch loadLatch = new CountDownLatch(entryIds.length);

        final List<Item> items = new ArrayList<>();

        final boolean[] onCompleteCallbackCalled = new boolean[entryIds.length];
        for (int i = 0; i < entryIds.length; i++) {
            onCompleteCallbackCalled[i] = false;
            // Slots are pre-filled so each callback can set its own index in whatever order the
            // callbacks arrive.
            items.add(null);

            final String entryId = entryIds[i];
            // Copies of the loop values, captured by the callback for its own entry.
            final int index = i;

            KalturaOvpMediaProvider provider = new KalturaOvpMediaProvider();
            provider.setSessionProvider(ovpSessionProvider).setEntryId(entryId).load(new OnMediaLoadCompletion() {
                @Override
                public void onComplete(ResultElement<PKMediaEntry> response) {
                    if (response.getResponse() != null) {
                        PKMediaEntry mediaEntry = response.getResponse();
                        PKMediaSource pkMediaSource = findPreferredSource(response.getResponse().getSources());
                        PKMediaEntry.MediaEntryType mediaEntryType = mediaEntry.getMediaType();

                        if (pkMediaSource == null) {
                            Log.w(TAG, "onComplete: No playable source for " + mediaEntry);
                        } else {
                            Item item = new Item(pkMediaSource, mediaEntry.getName(), mediaEntryType == PKMediaEntry.MediaEntryType.Live);
                            items.set(index, item);
                        }
                    } else {
                        Log.d("LOAD", entryId);
                    }

                    // The flag and countdown run on failure too; without them the wait below would
                    // never end.
                    onCompleteCallbackCalled[index] = true;
                    loadLatch.countDown();
                }
            });
        }

        // onComplete() can run on another thread: the latch makes its writes visible here before
        // the flags are checked.
        try {
            loadLatch.await();
        } catch (InterruptedException e) {
            // Restores the interrupt status; await then returns early and the loop below keeps
            // waiting on the flags.
            Thread.currentThread().interrupt();
        }
        // Busy-wait until onComplete() has been called for every entry.
        boolean allCallbacksCalled = false;
        while (!allCallbacksCalled) {
            allCallbacksCalled = true;
            for (int i = 0; i < entryIds.length; i++) {
                if (!onCompleteCallbackCalled[i]) {
                    allCallbacksCalled = false;
                }
            }
        }

        return items;
    }

    static List<Item> loadItems(Integer partnerId, String ks, String entryId) {
        List<Item> items = new ArrayList<>();
        // partnerId is unboxed here, so a null value throws NullPointerException; the result holds
        // one element, which may be null.
        items.addAll(loadOVPItems(partnerId.intValue(), ks, entryId));
        
        return items;
    }
}
