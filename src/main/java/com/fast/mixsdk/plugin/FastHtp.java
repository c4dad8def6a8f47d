/*
 * The htp plugin: init creates the class registered for plugin type 9, which starts itself.
 */
package com.fast.mixsdk.plugin;

import com.fast.mixsdk.utils.PluginUtils;

public class FastHtp {

    private static final int TYPE = 9;

    private static FastHtp instance;

    private FastHtp() {
    }

    public static FastHtp getInstance() {
        if (instance == null) {
            instance = new FastHtp();
        }
        return instance;
    }

    public void init() {
        PluginUtils.getInstance().initPlugin(TYPE);
    }
}
