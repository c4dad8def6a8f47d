/*
 * The crash-report (bugly) plugin: init creates the class registered for plugin type 8, which starts itself.
 */
package com.fast.mixsdk.plugin;

import com.fast.mixsdk.utils.PluginUtils;

public class FastBugly {

    private static final int TYPE = 8;

    private static FastBugly instance;

    private FastBugly() {
    }

    public static FastBugly getInstance() {
        if (instance == null) {
            instance = new FastBugly();
        }
        return instance;
    }

    public void init() {
        PluginUtils.getInstance().initPlugin(TYPE);
    }
}
