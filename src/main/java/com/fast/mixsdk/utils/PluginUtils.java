/*
 * Reads what the game ships for the SDK: the plugin registry (the application's meta-data
 * "Fast_Plugin_<type>" = class name: 1 user, 2 pay, 5 audio, 6 push, 7 notch, 8 bugly, 9 htp,
 * 10 ad, 11 event), the SDK params (assets file fast_developer_config.properties) and the
 * application's manifest meta-data. It creates a registered plugin by its class name.
 */
package com.fast.mixsdk.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.fast.mixsdk.model.FastSDKParams;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Properties;

public class PluginUtils {

    private static final String PLUGIN_PREFIX = "Fast_Plugin_";
    private static final String DEVELOPER_CONFIG = "fast_developer_config.properties";

    private static PluginUtils instance;

    /**
     * Plugin type to the class that implements it.
     */
    private final HashMap<Integer, String> plugins = new HashMap<>();

    private PluginUtils() {
    }

    public static PluginUtils getInstance() {
        if (instance == null) {
            instance = new PluginUtils();
        }
        return instance;
    }

    public void loadPluginInfo(Context context) {
        plugins.clear();
        Bundle metaData = getMetaData(context);
        for (String key : metaData.keySet()) {
            String type = key.startsWith(PLUGIN_PREFIX) ? key.substring(PLUGIN_PREFIX.length()) : "";
            // Fast_Plugin_Application* keys name application listeners, not plugins.
            if (type.matches("[0-9]+")) {
                plugins.put(Integer.parseInt(type), String.valueOf(metaData.get(key)).trim());
            }
        }
    }

    public boolean isSupportPlugin(int type) {
        return plugins.containsKey(type);
    }

    /**
     * A new instance of the class registered for the type, or null when none is registered or it
     * can't be created.
     */
    public Object initPlugin(int type) {
        String className = plugins.get(type);
        if (className == null) {
            Logger.d("no plugin registered for type " + type);
            return null;
        }
        try {
            return Class.forName(className).newInstance();
        } catch (ClassNotFoundException | InstantiationException | IllegalAccessException e) {
            e.printStackTrace();
            return null;
        }
    }

    public FastSDKParams getSDKParams(Context context) {
        return new FastSDKParams(readAssets(context, DEVELOPER_CONFIG));
    }

    /**
     * The application's meta-data; an empty Bundle when it has none.
     */
    public Bundle getMetaData(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData != null) {
                return info.metaData;
            }
        } catch (PackageManager.NameNotFoundException e) {
            Logger.d("application info not found: " + e.getMessage());
        }
        return new Bundle();
    }

    /**
     * A missing file reads as no entries.
     */
    private static Properties readAssets(Context context, String fileName) {
        Properties properties = new Properties();
        try (InputStream in = context.getAssets().open(fileName)) {
            properties.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (IOException e) {
            Logger.d(fileName + " not read: " + e.getMessage());
        }
        return properties;
    }
}
