/*
 * Stand-in for Kaltura Playkit's PKPlugin: a plugin is known to the player by its factory's name.
 */
package com.kaltura.playkit;

public abstract class PKPlugin {

    public interface Factory {
        String getName();
    }
}
