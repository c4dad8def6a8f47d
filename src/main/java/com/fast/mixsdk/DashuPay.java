/*
 * Forwards payment requests to the DashuSDK singleton and reports pay as its only supported
 * method.
 */
package com.fast.mixsdk;

import com.fast.mixsdk.interfaces.IPay;
import com.fast.mixsdk.model.pay.FastPayParams;

public class DashuPay implements IPay {

    @Override
    public void pay(FastPayParams fastPayParams) {
        DashuSDK.INSTANCE.pay(fastPayParams);
    }

    @Override
    public boolean hasMethod(String methodName) {
        return "pay".equals(methodName);
    }
}
