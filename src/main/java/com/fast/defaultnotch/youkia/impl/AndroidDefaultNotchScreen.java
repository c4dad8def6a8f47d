/*
 * Android O on a ROM with no notch interface of its own: the platform has no cut-out API before P,
 * so it reports no notch and can't let the window draw into the cut-out area. The ROM ones build
 * on it.
 */
package com.fast.defaultnotch.youkia.impl;

import android.app.Activity;
import android.graphics.Rect;
import android.util.DisplayMetrics;

import com.fast.defaultnotch.util.net.CallBack;
import com.fast.defaultnotch.youkia.INotchScreen;

import java.util.ArrayList;
import java.util.List;

public class AndroidDefaultNotchScreen implements INotchScreen {

    @Override
    public boolean hasNotch(Activity activity) {
        return false;
    }

    @Override
    public void getNotchRect(Activity activity, NotchSizeCallback callback) {
        callback.onResult(new ArrayList<Rect>());
    }

    @Override
    public void setDisplayInNotch(Activity activity, CallBack callBack) {
        callBack.onCallBack(false);
    }

    /**
     * A notch of the given pixel size centred on the top edge of the screen as it is now turned;
     * empty when the size is unknown.
     */
    static List<Rect> topCenter(Activity activity, int width, int height) {
        List<Rect> rects = new ArrayList<>();
        if (width <= 0 || height <= 0) {
            return rects;
        }
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        int left = (metrics.widthPixels - width) / 2;
        rects.add(new Rect(left, 0, left + width, height));
        return rects;
    }
}
