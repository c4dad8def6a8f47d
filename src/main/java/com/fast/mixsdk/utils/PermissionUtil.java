/*
 * The runtime permissions the game requires: parsed from the "permissions" SDK param (names
 * separated by commas) and checked against what the host Activity holds.
 */
package com.fast.mixsdk.utils;

import android.content.Context;
import android.content.pm.PackageManager;

import com.fast.mixsdk.FastMixSDK;

import java.util.ArrayList;

public final class PermissionUtil {

    private PermissionUtil() {
    }

    /**
     * "android.permission.CAMERA, android.permission.RECORD_AUDIO" gives both names; an empty
     * param gives none.
     */
    public static String[] getPermissions(String permission) {
        ArrayList<String> result = new ArrayList<>();
        if (permission != null) {
            for (String name : permission.split(",")) {
                if (!name.trim().isEmpty()) {
                    result.add(name.trim());
                }
            }
        }
        return result.toArray(new String[0]);
    }

    /**
     * The permissions the host Activity does not hold yet.
     */
    public static String[] getPermissionsDenied(String[] permissions) {
        Context context = FastMixSDK.getInstance().getContext();
        ArrayList<String> denied = new ArrayList<>();
        if (permissions != null) {
            for (String permission : permissions) {
                if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                    denied.add(permission);
                }
            }
        }
        return denied.toArray(new String[0]);
    }

    /**
     * True when every permission is granted; no permissions (or null) count as granted.
     */
    public static boolean checkPermission(Context context, String[] permissions) {
        if (permissions == null) {
            return true;
        }
        for (String permission : permissions) {
            if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
