/*
 * Detects display cutouts (notches) and reports their size and placement, and also reports screen
 * size and SoC name. One shared instance picks a single INotchScreen implementation when it is
 * built: the platform one on Android P and later, a ROM-specific one on Android O, and none below
 * O. getNotchInfo asks that implementation for cutout rectangles and wraps them in a
 * NotchScreenInfo. getNotchDetailInfo builds on that result and classifies each rectangle against
 * the real screen size and the current orientation. The CPU name lookup tries /proc/cpuinfo first,
 * then SystemProperties by reflection, then the getprop command.
 */
package com.fast.defaultnotch.youkia;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.fast.defaultnotch.util.net.CallBack;
import com.fast.defaultnotch.youkia.impl.AndroidDefaultNotchScreen;
import com.fast.defaultnotch.youkia.impl.AndroidPNotchScreen;
import com.fast.defaultnotch.youkia.impl.HuaweiNotchScreen;
import com.fast.defaultnotch.youkia.impl.MiNotchScreen;
import com.fast.defaultnotch.youkia.impl.OppoNotchScreen;
import com.fast.defaultnotch.youkia.impl.VivoNotchScreen;
import com.fast.defaultnotch.youkia.utils.RomUtils;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.List;

public class NotchScreenManager {

    private static final NotchScreenManager instance = new NotchScreenManager();
    /**
     * Chosen once while the singleton is constructed, so the SDK-level and ROM checks run only at
     * class load. It is null below Android O, and both methods that use it check for null first.
     */
    private final INotchScreen notchScreen = getNotchScreen();
    private String TAG = "NotchScreen";


    private NotchScreenManager() {

    }

    // 获取 Display 对象
    private static Display getDisplay(Context context) {
        WindowManager windowManager = null;
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            windowManager = activity.getWindowManager();
        } else {
            windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        }

        Display display = null;
        if (windowManager != null)
            display = windowManager.getDefaultDisplay();
        return display;
    }

    public static NotchScreenManager getInstance() {

        return instance;
    }


    /**
     * Android P and later always get the platform implementation whatever the vendor. On O and
     * O_MR1 the ROM checks run in the order Huawei, Oppo, Vivo, Xiaomi, then the generic default.
     */
    private INotchScreen getNotchScreen() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return new AndroidPNotchScreen();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            //判断厂商
            if (RomUtils.isHuawei()) {
                return new HuaweiNotchScreen();
            } else if (RomUtils.isOppo()) {
                return new OppoNotchScreen();
            } else if (RomUtils.isVivo()) {
                return new VivoNotchScreen();
            } else if (RomUtils.isXiaomi()) {
                return new MiNotchScreen();
            } else {
                return new AndroidDefaultNotchScreen();
            }
        }
        return null;
    }

    /**
     * Rejects null, blank, and the literal "Unknown", which is the fallback both system-property
     * lookups return when the property is missing or empty.
     */
    private static boolean isValidModel(String model) {
        return model != null && !model.trim().isEmpty() && !"Unknown".equals(model);
    }

    /**
     * Real metrics include system decoration areas, and the result is formatted as width x height,
     * e.g. "1080x2340".
     */
    public String ScreenWH(Activity activity) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getRealMetrics(displayMetrics);
        return displayMetrics.widthPixels + "x" + displayMetrics.heightPixels;
    }

    /**
     * Tries the three sources in turn and returns the first valid value. Returns null when every
     * source is missing, blank or "Unknown".
     */
    public String getCpuName() {
        String cpuInfo = getCpuinfo();
        if (isValidModel(cpuInfo)) {
            return cpuInfo;
        }
        cpuInfo = getSoCModelViaReflection();
        if (isValidModel(cpuInfo)) {
            return cpuInfo;
        }
        cpuInfo = getSoCModel();
        if (isValidModel(cpuInfo)) {
            return cpuInfo;
        }
        return null;
    }

    /**
     * Stops at the first line containing "Hardware" and keeps the last space-separated word after
     * the colon, e.g. "Hardware : Vendor ABC123" gives "ABC123". Returns null if no such line
     * exists, the line has no value after a colon, or the file can't be read.
     */
    public String getCpuinfo() {
        String cpuInfo = null;
        try (BufferedReader br = new BufferedReader(new FileReader("/proc/cpuinfo"))) {
            String text;
            while ((text = br.readLine()) != null) {
                if (text.contains("Hardware")) {
                    String[] words = text.split(":")[1].trim().split(" ");
                    cpuInfo = words[words.length - 1];

                    break;
                }
            }
        } catch (IOException | IndexOutOfBoundsException e) {
            e.printStackTrace();
        }
        return cpuInfo;
    }

    /**
     * Each cutout rectangle is classified against the real screen size. Every iteration overwrites
     * the results, so the reported values come from the last rectangle in the list. Without a
     * notch the callback receives zero sizes and empty position strings.
     */
    public void getNotchDetailInfo(Activity activity, final INotchScreen.NotchScreenDetailInfoCallback notchScreenCallback) {
        getInstance().getNotchInfo(activity, new INotchScreen.NotchScreenCallback() {
            @Override
            public void onResult(INotchScreen.NotchScreenInfo notchScreenInfo) {
                int notchWidth = 0;
                int notchHeight = 0;
                String notchPos = "";
                String notchDetailPos = "";
                if (notchScreenInfo.hasNotch) {
                    for (Rect rect : notchScreenInfo.notchRects) {
                        Display display = getDisplay(activity);
                        if (display == null)
                            return;
                        DisplayMetrics displayMetrics = new DisplayMetrics();
                        display.getRealMetrics(displayMetrics);
                        int width = displayMetrics.widthPixels;
                        int height = displayMetrics.heightPixels;
                        // In landscape the cutout is placed at the left or right edge first, and
                        // its vertical half then gives the detail suffix.
                        if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
                        {
                            //横屏，刘海屏分布在上下左右一边或者两边
                            //刘海在左边
                            if (rect.right < (width / 2)) {
                                // Left edge: the cut width is the rect's right coordinate, e.g. a
                                // rect spanning 0 to 80 gives 80.
                                notchWidth = rect.right;
                                notchHeight = Math.abs(rect.bottom - rect.top); // 切去的高
                                notchPos = "left";
                            } else if (width != 0 && rect.right > (width / 2)) { //刘海在右边
                                // Right edge: the width runs from rect.left to the screen edge,
                                // e.g. width 2340 and left 2260 give 80. A negative result falls
                                // back to the rect's own width.
                                notchWidth = (width - rect.left); // 切去的宽
                                if (notchWidth < 0) {
                                    notchWidth = Math.abs(rect.right - rect.left); // 切去的宽
                                }
                                notchHeight = Math.abs(rect.bottom - rect.top);
                                notchPos = "right";
                            }

                            // A rect whose bottom lies exactly on the midline matches none of
                            // these branches, so notchDetailPos keeps its previous value.
                            if (rect.bottom < (height / 2)) {
                                //刘海在上
                                notchDetailPos = notchPos + "|top";
                            } else if (rect.top > (height / 2)) {
                                //刘海在下
                                notchDetailPos = notchPos + "|bottom";
                            } else if (rect.top < (height / 2) && rect.bottom > (height / 2)) {
                                //刘海在上下
                                notchDetailPos = notchPos + "|center";
                            }
                        } else if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                            //竖屏的时候，刘海屏分布在地步，或者顶部，或者顶部两边，或者底部两边
                            // 最上边
                            if (rect.bottom < (height / 2)) {
                                // Top edge: the cut height is the rect's bottom coordinate and the
                                // width is its horizontal span.
                                notchWidth = Math.abs(rect.right - rect.left); // 切去的宽
                                notchHeight = rect.bottom;
                                notchPos = "top";
                            } else if (height != 0 && rect.bottom > (height / 2)) {  //最下边
                                notchWidth = Math.abs(rect.right - rect.left); // 切去的宽
                                // Bottom edge: the height runs from rect.top to the screen bottom,
                                // e.g. height 2340 and top 2260 give 80. A negative result falls
                                // back to the rect's own height.
                                notchHeight = (height - rect.top); // 切去的高
                                if (notchHeight < 0) {
                                    notchHeight = Math.abs(rect.bottom - rect.top); // 切去的高
                                }
                                notchPos = "bottom";
                            }


                            // Horizontal half decides the suffix, e.g. with width 1080 a top rect
                            // from 440 to 640 spans the midline 540 and becomes "top|center".
                            if (rect.left > (width / 2)) {
                                //右半边
                                notchDetailPos = notchPos + "|right";
                            } else if (rect.right < (width / 2)) {
                                //左半边
                                notchDetailPos = notchPos + "|left";
                            } else if (rect.right > (width / 2) && rect.left < (width / 2)) {
                                //两边
                                notchDetailPos = notchPos + "|center";
                            }
                        }

                    }
                }

                // Passes the raw info along with the derived values, so callers also keep the full
                // rectangle list.
                notchScreenCallback.onDetailResult(notchScreenInfo, notchWidth, notchHeight, notchPos, notchDetailPos);
            }
        });
    }

    /**
     * Starts from a fresh NotchScreenInfo and sets hasNotch only when the implementation reports a
     * non-empty rect list. Either path invokes the callback once, so a device with no
     * implementation or no cutout still gets a result.
     */
    public void getNotchInfo(Activity activity, final INotchScreen.NotchScreenCallback notchScreenCallback) {
        final INotchScreen.NotchScreenInfo notchScreenInfo = new INotchScreen.NotchScreenInfo();
        if (notchScreen != null && notchScreen.hasNotch(activity)) {
            notchScreen.getNotchRect(activity, new INotchScreen.NotchSizeCallback() {
                @Override
                public void onResult(List<Rect> rects) {
                    if (rects != null && rects.size() > 0) {
                        notchScreenInfo.hasNotch = true;
                        notchScreenInfo.notchRects = rects;
                    }
                    notchScreenCallback.onResult(notchScreenInfo);
                }
            });
        } else {
            notchScreenCallback.onResult(notchScreenInfo);
        }
    }

    public String getSoCModel() {
        Process process = null;
        try {
            // Runs getprop as a child process and reads only its first output line. Empty output
            // becomes "Unknown" and any exception yields null. The process is destroyed, which
            // also closes its streams, once the line is read.
            process = Runtime.getRuntime().exec("getprop ro.soc.model");
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String model = reader.readLine();
            reader.close();
            return model != null && !model.isEmpty() ? model : "Unknown";
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (process != null) {
                process.destroy();
            }
        }
    }

    public String getSoCModelViaReflection() {
        try {
            // SystemProperties is a hidden platform class, so it is looked up by name. get(key,
            // default) returns "Unknown" when ro.soc.model is unset, and any reflection failure
            // yields null.
            Class<?> systemPropertiesClass = Class.forName("android.os.SystemProperties");
            Method getMethod = systemPropertiesClass.getMethod("get", String.class, String.class);
            return (String) getMethod.invoke(null, "ro.soc.model", "Unknown");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Below Android O there is no implementation, so nothing happens and the callback is not
     * invoked.
     */
    public void setDisplayInNotch(Activity activity, final CallBack callBack) {
        if (notchScreen != null) {
            notchScreen.setDisplayInNotch(activity, callBack);
        }
    }


}
