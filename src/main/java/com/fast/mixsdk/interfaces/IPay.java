/*
 * The pay plugin that FastPay loads.
 */
package com.fast.mixsdk.interfaces;

import com.fast.mixsdk.model.pay.FastPayParams;

public interface IPay {

    void pay(FastPayParams fastPayParams);

    /**
     * Whether the plugin supports the named method.
     */
    boolean hasMethod(String methodName);
}
