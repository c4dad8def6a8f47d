/*
 * The push plugin: init creates the class registered for plugin type 6, which starts itself.
 */
package com.fast.mixsdk.plugin;

import com.fast.mixsdk.utils.PluginUtils;

public class FastYKPush {

    private static final int TYPE = 6;

    private static FastYKPush instance;

    private FastYKPush() {
    }

    public static FastYKPush getInstance() {
        if (instance == null) {
            instance = new FastYKPush();
        }
        return instance;
    }

    public void init() {
        PluginUtils.getInstance().initPlugin(TYPE);
    }
}
