/*
 * The audio plugin: init creates the class registered for plugin type 5, which starts itself.
 */
package com.fast.mixsdk.plugin;

import com.fast.mixsdk.utils.PluginUtils;

public class FastYKAudio {

    private static final int TYPE = 5;

    private static FastYKAudio instance;

    private FastYKAudio() {
    }

    public static FastYKAudio getInstance() {
        if (instance == null) {
            instance = new FastYKAudio();
        }
        return instance;
    }

    public void init() {
        PluginUtils.getInstance().initPlugin(TYPE);
    }
}
