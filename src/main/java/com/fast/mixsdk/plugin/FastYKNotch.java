/*
 * The notch plugin: init creates the class registered for plugin type 7, which starts itself.
 */
package com.fast.mixsdk.plugin;

import com.fast.mixsdk.utils.PluginUtils;

public class FastYKNotch {

    private static final int TYPE = 7;

    private static FastYKNotch instance;

    private FastYKNotch() {
    }

    public static FastYKNotch getInstance() {
        if (instance == null) {
            instance = new FastYKNotch();
        }
        return instance;
    }

    public void init() {
        PluginUtils.getInstance().initPlugin(TYPE);
    }
}
