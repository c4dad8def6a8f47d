/*
 * Receives each result of the SDK as a numeric code with a string or JSON payload
 * (101 init, 111/112 login, 121/122 pay, 151 token expiry, 161 logout, 1501 product list).
 */
package com.fast.mixsdk.interfaces;

public interface IFastSDKCallback {

    void onResult(int code, String data);
}
