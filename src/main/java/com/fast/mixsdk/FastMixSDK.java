/*
 * The entry a game calls. It creates FastSDKImpl and hands the game's calls on: the Application
 * and Activity hooks to FastSDKImpl, login, logout, role data and the product list to FastUser, pay
 * to FastPay. Results come back as codes to the listeners set with setSDKListener; a Unity game
 * gets them as UnitySendMessage(gameObject, "onResult", {"code":..,"data":..}) once it calls
 * unityInitFast.
 */
package com.fast.mixsdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.fast.mixsdk.impl.FastSDKImpl;
import com.fast.mixsdk.interfaces.IFastSDK;
import com.fast.mixsdk.interfaces.IFastSDKCallback;
import com.fast.mixsdk.model.FastSDKParams;
import com.fast.mixsdk.model.pay.FastPayParams;
import com.fast.mixsdk.model.user.FastGameData;
import com.fast.mixsdk.plugin.FastPay;
import com.fast.mixsdk.plugin.FastUser;
import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

public class FastMixSDK {

    private static FastMixSDK instance;

    private final IFastSDK sdk = FastSDKImpl.getInstance();

    private FastMixSDK() {
    }

    public static FastMixSDK getInstance() {
        if (instance == null) {
            instance = new FastMixSDK();
        }
        return instance;
    }

    public void onAppAttachBaseContext(Application application, Context base) {
        sdk.onAppAttachBaseContext(application, base);
    }

    public void onAppCreate(Application application) {
        sdk.onAppCreate(application);
    }

    /**
     * Starts the SDK from the game's Activity; init reports 101 (or 102) to the listeners.
     */
    public void beforeInit(Activity activity) {
        sdk.beforeInit(activity);
    }

    public void setSDKListener(IFastSDKCallback callback) {
        sdk.setSDKListener(callback);
    }

    /**
     * Called by the Unity game once its scripts can take results: from now on each result goes
     * to the game object's onResult method, starting with the init result held back so far.
     */
    public void unityInitFast(final String gameObject) {
        sdk.setSDKListener(new IFastSDKCallback() {
            @Override
            public void onResult(int code, String data) {
                JSONObject message = new JSONObject();
                try {
                    message.put("code", code).put("data", data);
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
                UnityPlayer.UnitySendMessage(gameObject, "onResult", message.toString());
            }
        });
        sdk.unityInitFast();
    }

    public void login() {
        FastUser.getInstance().login();
    }

    public void logout() {
        FastUser.getInstance().logout();
    }

    public void submitGameData(FastGameData gameData) {
        FastUser.getInstance().submitGameData(gameData);
    }

    /**
     * Hands the game's product list to the user plugin, which answers 1501.
     */
    public void dealProductList(String productList) {
        FastUser.getInstance().dealProductList(productList);
    }

    public void pay(FastPayParams payParams) {
        FastPay.getInstance().pay(payParams);
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        sdk.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        sdk.onActivityResult(requestCode, resultCode, data);
    }

    public Activity getContext() {
        return sdk.getContext();
    }

    public FastSDKParams getSDKParams() {
        return sdk.getSDKParams();
    }

    public void setSDKParams(String key, String value) {
        sdk.setSDKParams(key, value);
    }

    public <T> void setChannelCache(String key, T value) {
        sdk.setChannelCache(key, value);
    }

    public void onResult(int code, String msg) {
        sdk.onResult(code, msg);
    }

    public void runOnMainThread(Runnable runnable) {
        sdk.runOnMainThread(runnable);
    }
}
