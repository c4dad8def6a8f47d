/*
 * Small helpers of the bridge: the APK's version, JSON payloads from and to maps, and a lookup in
 * a name list.
 */
package com.fast.mixsdk.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class FastUtils {

    private FastUtils() {
    }

    /**
     * The host APK's versionCode, or 0 when the package can't be read.
     */
    public static int getApkVersionCode(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? 0 : info.versionCode;
    }

    /**
     * The host APK's versionName, or "" when the package can't be read.
     */
    public static String getApkVersionName(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null || info.versionName == null ? "" : info.versionName;
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            Logger.d("package info not found: " + e.getMessage());
            return null;
        }
    }

    /**
     * A JSON object string with one string field per map entry.
     */
    public static String createJsonDataFormHashMap(HashMap<String, String> data) {
        JSONObject json = new JSONObject();
        try {
            for (Map.Entry<String, String> entry : data.entrySet()) {
                json.put(entry.getKey(), entry.getValue());
            }
        } catch (JSONException e) {
            Logger.d("createJsonDataFormHashMap: " + e.getMessage());
        }
        return json.toString();
    }

    /**
     * The fields of a JSON object payload as strings, for the channel cache. A payload that is not
     * a JSON object gives an empty map.
     */
    public static HashMap<String, String> getExtensionMap(String msg) {
        HashMap<String, String> map = new HashMap<>();
        if (msg == null) {
            return map;
        }
        try {
            JSONObject json = new JSONObject(msg);
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                map.put(key, json.optString(key));
            }
        } catch (JSONException e) {
            Logger.d("getExtensionMap: not a JSON object: " + msg);
        }
        return map;
    }

    public static boolean contain(String[] values, String value) {
        if (values == null) {
            return false;
        }
        for (String v : values) {
            if (v.equals(value)) {
                return true;
            }
        }
        return false;
    }
}
