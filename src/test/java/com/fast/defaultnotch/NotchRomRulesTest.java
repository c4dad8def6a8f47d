/*
 * Checks how RomUtils tells the phone maker from Build's manufacturer and brand. It also checks
 * that each INotchScreen helper, run on a Robolectric Activity with no cut-out, reports no notch,
 * no notch rects and a failed request to draw into the notch.
 */
package com.fast.defaultnotch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Rect;

import com.fast.defaultnotch.youkia.INotchScreen;
import com.fast.defaultnotch.youkia.impl.AndroidDefaultNotchScreen;
import com.fast.defaultnotch.youkia.impl.HuaweiNotchScreen;
import com.fast.defaultnotch.youkia.impl.MiNotchScreen;
import com.fast.defaultnotch.youkia.impl.OppoNotchScreen;
import com.fast.defaultnotch.youkia.impl.VivoNotchScreen;
import com.fast.defaultnotch.youkia.utils.RomUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class NotchRomRulesTest {

    /** Each cell: manufacturer, brand, then isHuawei, isOppo, isVivo, isXiaomi. */
    @Test
    public void romIsToldFromManufacturerOrBrand() {
        // HONOR counts as Huawei. The unknown/Redmi row shows that a Redmi brand alone marks
        // Xiaomi when the manufacturer does not, and the Google row matches no maker.
        Object[][] cases = {
                {"HUAWEI", "HUAWEI", true, false, false, false},
                {"HONOR", "HONOR", true, false, false, false},
                {"OPPO", "OPPO", false, true, false, false},
                {"vivo", "vivo", false, false, true, false},
                {"Xiaomi", "Redmi", false, false, false, true},
                {"unknown", "Redmi", false, false, false, true},
                {"Google", "google", false, false, false, false},
        };
        for (Object[] c : cases) {
            // ShadowBuild rewrites Build.MANUFACTURER and Build.BRAND for each row before the four
            // checks. The manufacturer/brand label passed to each assert names the row that
            // failed.
            ShadowBuild.setManufacturer((String) c[0]);
            ShadowBuild.setBrand((String) c[1]);
            String which = c[0] + "/" + c[1];
            assertEquals(which, c[2], RomUtils.isHuawei());
            assertEquals(which, c[3], RomUtils.isOppo());
            assertEquals(which, c[4], RomUtils.isVivo());
            assertEquals(which, c[5], RomUtils.isXiaomi());
        }
    }

    @Test
    public void romHelpersAnswerNoNotchOffTheirRom() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The default Android helper and the four maker helpers each get the same Activity, which
        // has no display cut-out set.
        INotchScreen[] screens = {new AndroidDefaultNotchScreen(), new HuaweiNotchScreen(),
                new OppoNotchScreen(), new VivoNotchScreen(), new MiNotchScreen()};
        for (INotchScreen screen : screens) {
            String which = screen.getClass().getSimpleName();
            assertFalse(which, screen.hasNotch(activity));
            // VivoNotchScreen is left out of the getNotchRect check. The other helpers start from
            // a list holding one empty Rect, so an empty list afterwards proves the callback ran
            // and passed no rects. A callback that never ran would leave one element.
            if (!(screen instanceof VivoNotchScreen)) {
                List<Rect> rects = new ArrayList<>();
                rects.add(new Rect());
                screen.getNotchRect(activity, got -> {
                    rects.clear();
                    rects.addAll(got);
                });
                assertTrue(which, rects.isEmpty());
            }
            // The flag starts as true, so the false assert passes only when setDisplayInNotch
            // really calls back with false.
            boolean[] success = {true};
            screen.setDisplayInNotch(activity, ok -> success[0] = ok);
            assertFalse(which, success[0]);
        }
    }
}
