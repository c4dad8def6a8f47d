/*
 * The developer's SDK params (GAME_ID, LOG_ENABLE, BASE_URL, ALLOW_HTTP, permissions,
 * FAST_APPID ...), as PluginUtils reads them from the game's assets file
 * fast_developer_config.properties. A missing key reads as "" (getString) or 0 (getInt).
 */
package com.fast.mixsdk.model;

import java.util.HashMap;
import java.util.Properties;

public class FastSDKParams {

    private final HashMap<String, String> configs = new HashMap<>();

    public FastSDKParams(Properties properties) {
        for (String key : properties.stringPropertyNames()) {
            configs.put(key, properties.getProperty(key).trim());
        }
    }

    public void put(String key, String value) {
        configs.put(key, value);
    }

    public boolean contains(String key) {
        return configs.containsKey(key);
    }

    public String getString(String key) {
        String value = configs.get(key);
        return value == null ? "" : value;
    }

    /**
     * A missing or non-numeric value gives 0.
     */
    public int getInt(String key) {
        try {
            return Integer.parseInt(getString(key).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
