/*
 * Stand-in for Alipay's PayTask (a billing client that can't be had here). It takes no payment:
 * every payV2 answers unpaid, with resultStatus 4000 and a memo that says so.
 */
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {

    public PayTask(Activity activity) {
    }

    public Map<String, String> payV2(String orderInfo, boolean showLoading) {
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", "4000");
        result.put("memo", "stand-in Alipay client: no payment was made");
        result.put("result", "");
        return result;
    }
}
