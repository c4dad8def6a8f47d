/*
 * The user plugin (type 1, DashuUser in this project): init creates it, and the game's login,
 * logout, role data and product list calls are handed to it. Before init, or with no user plugin
 * registered, the calls do nothing.
 */
package com.fast.mixsdk.plugin;

import com.fast.mixsdk.interfaces.IUser;
import com.fast.mixsdk.model.user.FastGameData;
import com.fast.mixsdk.utils.PluginUtils;

public class FastUser {

    private static final int TYPE = 1;

    private static FastUser instance;

    private IUser userPlugin;

    private FastUser() {
    }

    public static FastUser getInstance() {
        if (instance == null) {
            instance = new FastUser();
        }
        return instance;
    }

    public void init() {
        userPlugin = (IUser) PluginUtils.getInstance().initPlugin(TYPE);
    }

    public void login() {
        if (userPlugin != null) {
            userPlugin.login();
        }
    }

    public void logout() {
        if (userPlugin != null) {
            userPlugin.logout();
        }
    }

    public void submitGameData(FastGameData fastGameData) {
        if (userPlugin != null) {
            userPlugin.submitGameData(fastGameData);
        }
    }

    public void dealProductList(String productList) {
        if (userPlugin != null) {
            userPlugin.dealProductList(productList);
        }
    }

    public String getSDKExtension() {
        return userPlugin == null ? "" : userPlugin.getSDKExtension();
    }

    public String getChannelSubID() {
        return userPlugin == null ? "" : userPlugin.getChannelSubID();
    }

    public boolean isSupport(String methodName) {
        return userPlugin != null && userPlugin.hasMethod(methodName);
    }
}
