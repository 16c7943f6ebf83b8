/*
 * Stand-in for Kaltura Playkit's PlayerView: the view the player draws into (the stand-in player
 * renders nothing).
 */
package com.kaltura.playkit.player;

import android.content.Context;
import android.widget.FrameLayout;

public class PlayerView extends FrameLayout {
    public PlayerView(Context context) {
        super(context);
    }
}
