/*
 * Stand-in for Kaltura's Kava analytics plugin (served by no registry): its factory, by name.
 */
package com.kaltura.playkit.plugins.kava;

import com.kaltura.playkit.PKPlugin;

public class KavaAnalyticsPlugin extends PKPlugin {

    public static final Factory factory = new Factory() {
        @Override
        public String getName() {
            return "kava";
        }
    };
}
