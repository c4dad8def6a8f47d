/*
 * Told before and after an action is invoked, with the action name and its arguments.
 */
package com.fast.mixsdk.interfaces;

public interface IFastInvokeCallback {

    void onPreInvoke(String action, Object jsonObj, Object[] params);

    void onAfterInvoke(String action, Object jsonObj, Object[] params);
}
