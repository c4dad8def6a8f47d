/*
 * Xiaomi's ROM on Android O: a system property marks a notched screen, the framework's notch_width
 * and notch_height dimensions give its size, centred at the top, and extra window flags let the
 * window use the notch area in portrait and landscape. Without the property (another ROM) there
 * is no notch.
 */
package com.fast.defaultnotch.youkia.impl;

import android.app.Activity;
import android.content.res.Resources;
import android.view.Window;

import com.fast.defaultnotch.util.net.CallBack;
import com.fast.defaultnotch.youkia.utils.RomUtils;

public class MiNotchScreen extends AndroidDefaultNotchScreen {

    private static final String PROP_NOTCH = "ro.miui.notch";
    private static final int FLAG_NOTCH_IMMERSIVE = 0x00000100;
    private static final int FLAG_NOTCH_PORTRAIT = 0x00000200;
    private static final int FLAG_NOTCH_LANDSCAPE = 0x00000400;

    @Override
    public boolean hasNotch(Activity activity) {
        return "1".equals(RomUtils.getProp(PROP_NOTCH));
    }

    @Override
    public void getNotchRect(Activity activity, NotchSizeCallback callback) {
        callback.onResult(topCenter(activity, dimension(activity, "notch_width"),
                dimension(activity, "notch_height")));
    }

    @Override
    public void setDisplayInNotch(Activity activity, CallBack callBack) {
        boolean success;
        try {
            Window.class.getMethod("addExtraFlags", int.class).invoke(activity.getWindow(),
                    FLAG_NOTCH_IMMERSIVE | FLAG_NOTCH_PORTRAIT | FLAG_NOTCH_LANDSCAPE);
            success = true;
        } catch (Exception e) {
            success = false;
        }
        callBack.onCallBack(success);
    }

    private static int dimension(Activity activity, String name) {
        Resources resources = activity.getResources();
        int id = resources.getIdentifier(name, "dimen", "android");
        return id == 0 ? 0 : resources.getDimensionPixelSize(id);
    }
}
