/*
 * Huawei's ROM on Android O: its notch utility says whether the screen has a notch and its size
 * (width, height), centred at the top; a window flag lets the window use the notch area. Where the
 * utility is missing (another ROM) there is no notch.
 */
package com.fast.defaultnotch.youkia.impl;

import android.app.Activity;
import android.graphics.Rect;
import android.view.Window;
import android.view.WindowManager;

import com.fast.defaultnotch.util.net.CallBack;

import java.util.ArrayList;

public class HuaweiNotchScreen extends AndroidDefaultNotchScreen {

    private static final String NOTCH_UTIL = "com.huawei.android.util.HwNotchSizeUtil";
    private static final String LAYOUT_PARAMS_EX = "com.huawei.android.view.LayoutParamsEx";
    private static final int FLAG_NOTCH_SUPPORT = 0x00010000;

    @Override
    public boolean hasNotch(Activity activity) {
        try {
            Class<?> util = activity.getClassLoader().loadClass(NOTCH_UTIL);
            return (Boolean) util.getMethod("hasNotchInScreen").invoke(null);
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public void getNotchRect(Activity activity, NotchSizeCallback callback) {
        try {
            Class<?> util = activity.getClassLoader().loadClass(NOTCH_UTIL);
            int[] size = (int[]) util.getMethod("getNotchSize").invoke(null);
            callback.onResult(topCenter(activity, size[0], size[1]));
        } catch (Exception e) {
            callback.onResult(new ArrayList<Rect>());
        }
    }

    @Override
    public void setDisplayInNotch(Activity activity, CallBack callBack) {
        boolean success;
        try {
            Window window = activity.getWindow();
            WindowManager.LayoutParams params = window.getAttributes();
            Class<?> paramsEx = activity.getClassLoader().loadClass(LAYOUT_PARAMS_EX);
            Object ex = paramsEx.getConstructor(WindowManager.LayoutParams.class).newInstance(params);
            paramsEx.getMethod("addHwFlags", int.class).invoke(ex, FLAG_NOTCH_SUPPORT);
            window.setAttributes(params);
            success = true;
        } catch (Exception e) {
            success = false;
        }
        callBack.onCallBack(success);
    }
}
