/*
 * Checks the notch details that NotchScreenManager reports for a plain Activity. The display is
 * 320 by 470 dp, portrait and mdpi, and its cut-out is set through Robolectric. The test expects
 * one top notch rect, its size, and its position as top and top|center.
 */
package com.fast.defaultnotch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Insets;
import android.graphics.Rect;
import android.view.DisplayCutout;

import com.fast.defaultnotch.youkia.INotchScreen;
import com.fast.defaultnotch.youkia.NotchScreenManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDisplay;

import java.util.Collections;

/** A game Activity asks NotchScreenManager about the display's cut-out. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, qualifiers = "w320dp-h470dp-port-mdpi")
public class NotchJobTest {

    @Test
    public void activityGetsTheDisplayCutoutAsNotchInfo() {
        Rect notch = new Rect(110, 0, 210, 60);
        // The cut-out has a top safe inset of 60 and one bounding rect, on top. The left, right
        // and bottom bounding rects are null.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setDisplayCutout(
                new DisplayCutout(Insets.of(0, 60, 0, 0), null, notch, null, null));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        // The callback fills these five slots, and the asserts read them right after the call. So
        // the test expects the result before getNotchDetailInfo returns; otherwise got[0] stays
        // null and reading info.hasNotch fails.
        Object[] got = new Object[5];
        NotchScreenManager.getInstance().getNotchDetailInfo(activity,
                new INotchScreen.NotchScreenDetailInfoCallback() {
                    @Override
                    public void onDetailResult(INotchScreen.NotchScreenInfo info, int width, int height,
                                               String pos, String detailPos) {
                        got[0] = info;
                        got[1] = width;
                        got[2] = height;
                        got[3] = pos;
                        got[4] = detailPos;
                    }
                });

        INotchScreen.NotchScreenInfo info = (INotchScreen.NotchScreenInfo) got[0];
        assertTrue(info.hasNotch);
        assertEquals(Collections.singletonList(notch), info.notchRects);
        // Width 100 is 210 minus 110, and height 60 is the rect's bottom edge. At mdpi one dp is
        // one pixel, so the rect's centre x of 160 is half the 320-pixel width, the case expected
        // as top|center.
        assertEquals(100, got[1]);
        assertEquals(60, got[2]);
        assertEquals("top", got[3]);
        assertEquals("top|center", got[4]);
    }
}
