/*
 * The SDK's framework as FastSDKImpl implements it: the host Activity and Application, the SDK
 * params and channel cache, the result, activity, invoke and application listeners, and the
 * Application and Activity events the game passes in.
 */
package com.fast.mixsdk.interfaces;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;

import com.fast.mixsdk.model.FastSDKParams;

/**
 * Extends IActivityCallback so the game's Activity events reach the SDK through the same methods a
 * registered callback receives.
 */
public interface IFastSDK extends IActivityCallback {

    void setActivityCallback(IActivityCallback callback);

    /**
     * FastMixSDK.unityInitFast sets one here that forwards each result to a Unity game object.
     */
    void setSDKListener(IFastSDKCallback callback);

    void setInvokeListener(IFastInvokeCallback callback);

    /**
     * Called by FastMixSDK.unityInitFast right after that listener is set, so the held-back init
     * result reaches Unity.
     */
    void unityInitFast();

    void beforeInit(Activity activity);

    void init(Activity activity);

    Application getApplication();

    Activity getContext();

    FastSDKParams getSDKParams();

    void setSDKParams(String key, String value);

    String getGameName();

    boolean isLandscape();

    String getAppID();

    String getAppKey();

    String getAppSecreteKey();

    String getChannelID();

    String getChannelTag();

    String getChannelName();

    String getSubChannelID();

    String getSubChannelName();

    String getChannelSubID();

    String getChannelSDKVersion();

    String getChannelSDKVersionCode();

    String getFastSDKVersion();

    /**
     * Per Constants, this is 210, the number paired with the version string 2.1.0.
     */
    int getFastSDKVersionCode();

    boolean isLogEnable();

    <T> T getChannelCache(String key);

    <T> void setChannelCache(String key, T value);

    /**
     * The funnel for results to the listener set with setSDKListener; the codes are those listed
     * on IFastSDKCallback.
     */
    void onResult(int code, String msg);

    void onAppCreate(Application application);

    void onAppAttachBaseContext(Application application, Context base);

    void onAppConfigurationChanged(Application application, Configuration configuration);

    void runOnMainThread(Runnable runnable);

    /**
     * Same signatures as IFastInvokeCallback's pair, whose listener setInvokeListener takes.
     */
    void onPreInvoke(String action, Object jsonObj, Object[] params);

    void onAfterInvoke(String action, Object jsonObj, Object[] params);
}
