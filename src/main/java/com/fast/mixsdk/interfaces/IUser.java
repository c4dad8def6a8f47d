/*
 * The user plugin that FastUser loads: login, logout, role data and the channel's extra values.
 */
package com.fast.mixsdk.interfaces;

import com.fast.mixsdk.model.user.FastGameData;

public interface IUser {

    void login();

    void logout();

    void submitGameData(FastGameData fastGameData);

    void dealProductList(String productList);

    String getSDKExtension();

    String getChannelSubID();

    /**
     * Whether the plugin supports the named method.
     */
    boolean hasMethod(String methodName);
}
