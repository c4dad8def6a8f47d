/*
 * One way of asking a device about its notch: whether it has one, the cut-out rectangles in screen
 * pixels, and letting a window draw into the cut-out area. NotchScreenManager picks one per device.
 */
package com.fast.defaultnotch.youkia;

import android.app.Activity;
import android.graphics.Rect;

import com.fast.defaultnotch.util.net.CallBack;

import java.util.List;

public interface INotchScreen {

    boolean hasNotch(Activity activity);

    void getNotchRect(Activity activity, NotchSizeCallback callback);

    void setDisplayInNotch(Activity activity, CallBack callBack);

    class NotchScreenInfo {
        public boolean hasNotch;
        public List<Rect> notchRects;
    }

    interface NotchScreenCallback {
        void onResult(NotchScreenInfo notchScreenInfo);
    }

    interface NotchSizeCallback {
        void onResult(List<Rect> rects);
    }

    interface NotchScreenDetailInfoCallback {
        void onDetailResult(NotchScreenInfo notchScreenInfo, int notchWidth, int notchHeight,
                            String notchPos, String notchDetailPos);
    }
}
