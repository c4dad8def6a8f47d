/*
 * Oppo's ROM on Android O: a system feature marks a notched screen and a system property gives the
 * notch as "left,top:right,bottom" in pixels. Oppo has no call to move a window into the notch
 * area. Without the feature (another ROM) there is no notch.
 */
package com.fast.defaultnotch.youkia.impl;

import android.app.Activity;
import android.graphics.Rect;

import com.fast.defaultnotch.youkia.utils.RomUtils;

import java.util.ArrayList;
import java.util.List;

public class OppoNotchScreen extends AndroidDefaultNotchScreen {

    private static final String FEATURE_NOTCH = "com.oppo.feature.screen.heteromorphism";
    private static final String PROP_NOTCH = "ro.oppo.screen.heteromorphism";

    @Override
    public boolean hasNotch(Activity activity) {
        return activity.getPackageManager().hasSystemFeature(FEATURE_NOTCH);
    }

    @Override
    public void getNotchRect(Activity activity, NotchSizeCallback callback) {
        List<Rect> rects = new ArrayList<>();
        String[] corners = RomUtils.getProp(PROP_NOTCH).split(":");
        if (corners.length == 2) {
            String[] topLeft = corners[0].split(",");
            String[] bottomRight = corners[1].split(",");
            try {
                if (topLeft.length == 2 && bottomRight.length == 2) {
                    rects.add(new Rect(Integer.parseInt(topLeft[0].trim()), Integer.parseInt(topLeft[1].trim()),
                            Integer.parseInt(bottomRight[0].trim()), Integer.parseInt(bottomRight[1].trim())));
                }
            } catch (NumberFormatException e) {
                rects.clear();
            }
        }
        callback.onResult(rects);
    }
}
