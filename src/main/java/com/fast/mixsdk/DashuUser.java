/*
 * Adapts the IUser interface to the DashuSDK singleton. The constructor initializes the SDK, and
 * login, logout and game-data submission are posted to the main thread through FastMixSDK.
 */
package com.fast.mixsdk;

import com.fast.mixsdk.interfaces.IUser;
import com.fast.mixsdk.model.user.FastGameData;
import com.fast.mixsdk.utils.FastUtils;

public class DashuUser implements IUser {

    private final FastMixSDK fastSdk = FastMixSDK.getInstance();

    public DashuUser() {
        DashuSDK.INSTANCE.init();
    }

    @Override
    public void login() {
        fastSdk.runOnMainThread(DashuSDK.INSTANCE::login);
    }

    @Override
    public void logout() {
        fastSdk.runOnMainThread(DashuSDK.INSTANCE::logout);
    }

    @Override
    public void submitGameData(FastGameData fastGameData) {
        fastSdk.runOnMainThread(() -> DashuSDK.INSTANCE.submitGameData(fastGameData));
    }

    @Override
    public void dealProductList(String productList) {
        fastSdk.runOnMainThread(() -> {
            // Hands the product list straight back to FastMixSDK's result handler with code 1501,
            // without passing it to DashuSDK.
            fastSdk.onResult(1501, productList);
        });
    }

    @Override
    public String getSDKExtension() {
        return DashuSDK.INSTANCE.getSDKExtension();
    }

    @Override
    public String getChannelSubID() {
        return DashuSDK.INSTANCE.getChannelSubID();
    }

    @Override
    public boolean hasMethod(String methodName) {
        // Only these three names report as supported. dealProductList, getSDKExtension and
        // getChannelSubID are implemented, but checking them returns false.
        String[] methods = new String[]{
                "login",
                "logout",
                "submitGameData"
        };
        return FastUtils.contain(methods, methodName);
    }

}
