/*
 * Values the channel hands to the game (sub_channel_id, the login result's fields ...), kept by
 * key for the SDK's lifetime.
 */
package com.fast.mixsdk.model;

import java.util.HashMap;

public class FastChannelCache {

    private final HashMap<String, Object> cache = new HashMap<>();

    public <T> void put(String key, T value) {
        cache.put(key, value);
    }

    /**
     * Returns null for a key never put; the value is cast to the caller's type.
     */
    @SuppressWarnings("unchecked")
    public <T> T get(String key) {
        return (T) cache.get(key);
    }
}
