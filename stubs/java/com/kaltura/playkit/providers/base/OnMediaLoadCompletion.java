/*
 * Stand-in for Kaltura Playkit's OnMediaLoadCompletion.
 */
package com.kaltura.playkit.providers.base;

import com.kaltura.netkit.connect.response.ResultElement;
import com.kaltura.playkit.PKMediaEntry;

public interface OnMediaLoadCompletion {
    void onComplete(ResultElement<PKMediaEntry> response);
}
