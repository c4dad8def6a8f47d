/*
 * The pay plugin (type 2, DashuPay in this project): init creates it once init has reported 101,
 * and the game's pay calls are handed to it. Before that, or with no pay plugin registered, pay
 * does nothing.
 */
package com.fast.mixsdk.plugin;

import com.fast.mixsdk.interfaces.IPay;
import com.fast.mixsdk.model.pay.FastPayParams;
import com.fast.mixsdk.utils.PluginUtils;

public class FastPay {

    private static final int TYPE = 2;

    private static FastPay instance;

    private IPay payPlugin;

    private FastPay() {
    }

    public static FastPay getInstance() {
        if (instance == null) {
            instance = new FastPay();
        }
        return instance;
    }

    public void init() {
        payPlugin = (IPay) PluginUtils.getInstance().initPlugin(TYPE);
    }

    public void pay(FastPayParams fastPayParams) {
        if (payPlugin != null) {
            payPlugin.pay(fastPayParams);
        }
    }

    public boolean isSupport(String methodName) {
        return payPlugin != null && payPlugin.hasMethod(methodName);
    }
}
