/*
 * Stand-in for the Unity engine's player (com.unity3d.player.UnityPlayer), the host a Unity game
 * runs in. It is not the engine: it holds the game's Activity and records each UnitySendMessage
 * call (game object, method, message) that the bridge sends into the game's scripts.
 */
package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {

    /**
     * The game's Activity, set by the host.
     */
    public static Activity currentActivity;

    /**
     * Each message received, as {gameObject, methodName, message}, oldest first.
     */
    public static final List<String[]> messages = new ArrayList<>();

    public static synchronized void UnitySendMessage(String gameObject, String methodName, String message) {
        messages.add(new String[]{gameObject, methodName, message});
    }
}
