/*
 * Fixed values of the SDK framework.
 */
package com.fast.mixsdk.constants;

public final class Constants {

    /**
     * Numeric form of the Fast SDK version "2.1.0" that FastSDKImpl.getFastSDKVersion returns.
     */
    public static final int SDK_VERSION_CODE = 210;

    private Constants() {
    }
}
