/*
 * Vivo's ROM on Android O: its feature query says whether the screen has a notch; the notch is
 * 100dp wide and 27dp high, centred at the top. Vivo has no call to move a window into the notch
 * area. Where the query is missing (another ROM) there is no notch.
 */
package com.fast.defaultnotch.youkia.impl;

import android.app.Activity;

public class VivoNotchScreen extends AndroidDefaultNotchScreen {

    private static final String FT_FEATURE = "android.util.FtFeature";
    private static final int FEATURE_NOTCH = 0x00000020;
    private static final int NOTCH_WIDTH_DP = 100;
    private static final int NOTCH_HEIGHT_DP = 27;

    @Override
    public boolean hasNotch(Activity activity) {
        try {
            Class<?> feature = activity.getClassLoader().loadClass(FT_FEATURE);
            return (Boolean) feature.getMethod("isFeatureSupport", int.class).invoke(null, FEATURE_NOTCH);
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public void getNotchRect(Activity activity, NotchSizeCallback callback) {
        float density = activity.getResources().getDisplayMetrics().density;
        callback.onResult(topCenter(activity, Math.round(NOTCH_WIDTH_DP * density),
                Math.round(NOTCH_HEIGHT_DP * density)));
    }
}
