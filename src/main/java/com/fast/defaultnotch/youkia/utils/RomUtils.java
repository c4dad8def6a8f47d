/*
 * Tells the vendor ROM from the build properties: the manufacturer, or the brand where a vendor
 * sells under a second name (Honor, Redmi).
 */
package com.fast.defaultnotch.youkia.utils;

import android.os.Build;

import java.lang.reflect.Method;
import java.util.Locale;

public class RomUtils {

    public static boolean isHuawei() {
        return is("huawei") || is("honor");
    }

    public static boolean isOppo() {
        return is("oppo");
    }

    public static boolean isVivo() {
        return is("vivo");
    }

    public static boolean isXiaomi() {
        return is("xiaomi") || is("redmi");
    }

    private static boolean is(String name) {
        return name.equals(lower(Build.MANUFACTURER)) || name.equals(lower(Build.BRAND));
    }

    private static String lower(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }

    /** A system property by its key, or "" when it is unset or can't be read. */
    public static String getProp(String key) {
        try {
            Class<?> systemProperties = Class.forName("android.os.SystemProperties");
            Method get = systemProperties.getMethod("get", String.class, String.class);
            return (String) get.invoke(null, key, "");
        } catch (Exception e) {
            return "";
        }
    }
}
