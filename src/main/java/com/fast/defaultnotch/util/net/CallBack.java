/*
 * Told once a notch helper has tried to let the window draw into the cut-out area: success is
 * true when the window now lays out there, false when this device offers no way to do it.
 */
package com.fast.defaultnotch.util.net;

public interface CallBack {
    void onCallBack(boolean success);
}
