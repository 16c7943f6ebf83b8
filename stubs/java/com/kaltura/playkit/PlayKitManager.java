/*
 * Stand-in for Kaltura Playkit's PlayKitManager: the registered plugins, and the player that is
 * loaded with the configs of those plugins.
 */
package com.kaltura.playkit;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class PlayKitManager {
    private static final Map<String, PKPlugin.Factory> registeredPlugins = new HashMap<>();

    public static void registerPlugins(Context context, PKPlugin.Factory... pluginFactories) {
        for (PKPlugin.Factory factory : pluginFactories) {
            registeredPlugins.put(factory.getName(), factory);
        }
    }

    /**
     * Registered factories only filter the configs by name here, and no plugin is created, unlike
     * Playkit, which builds each configured plugin from its factory.
     */
    public static Player loadPlayer(Context context, PKPluginConfigs pluginConfigs) {
        Map<String, Object> configs = new HashMap<>();
        if (pluginConfigs != null) {
            for (Map.Entry<String, Object> config : pluginConfigs.getConfigs().entrySet()) {
                if (registeredPlugins.containsKey(config.getKey())) {
                    configs.put(config.getKey(), config.getValue());
                }
            }
        }
        return new Player(context, configs);
    }
}
