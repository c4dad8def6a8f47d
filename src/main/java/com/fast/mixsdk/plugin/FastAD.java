/*
 * The ad plugin: init creates the class registered for plugin type 10, which starts itself.
 */
package com.fast.mixsdk.plugin;

import com.fast.mixsdk.utils.PluginUtils;

public class FastAD {

    private static final int TYPE = 10;

    private static FastAD instance;

    private FastAD() {
    }

    public static FastAD getInstance() {
        if (instance == null) {
            instance = new FastAD();
        }
        return instance;
    }

    public void init() {
        PluginUtils.getInstance().initPlugin(TYPE);
    }
}
