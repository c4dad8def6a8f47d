/*
 * The event plugin: init creates the class registered for plugin type 11, which starts itself.
 */
package com.fast.mixsdk.plugin;

import com.fast.mixsdk.utils.PluginUtils;

public class FastEvent {

    private static final int TYPE = 11;

    private static FastEvent instance;

    private FastEvent() {
    }

    public static FastEvent getInstance() {
        if (instance == null) {
            instance = new FastEvent();
        }
        return instance;
    }

    public void init() {
        PluginUtils.getInstance().initPlugin(TYPE);
    }
}
