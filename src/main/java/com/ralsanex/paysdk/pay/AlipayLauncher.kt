/*
 * Starts an Alipay app payment from parsed cashier data. It picks an order string, reports the
 * launch, and runs the blocking PayTask call on the Io pool. It then maps the returned
 * resultStatus to a success flag and a message, which it posts to the main thread.
 */
package com.ralsanex.paysdk.pay

import android.app.Activity
import com.alipay.sdk.app.PayTask
import com.ralsanex.paysdk.Main
import com.ralsanex.paysdk.internal.util.Io
import com.ralsanex.paysdk.internal.util.SdkLog
import java.lang.ref.WeakReference

/** 支付宝 App 支付，orderInfo 优先取 cashier 字段，否则在原文含 app_id= 时取原文。 */
class AlipayLauncher : PayLauncher {

    /**
     * Prefix match is case-sensitive, so "AliPay" and "AliPayApp" match but "alipay" does not.
     */
    override fun supports(payType: String) = payType.startsWith("AliPay")

    override fun launch(activity: Activity, cashier: CashierParams, listener: LaunchListener) {
        // The raw server text is used only when it contains "app_id=", which covers a bare order
        // string; otherwise orderInfo stays empty.
        val orderInfo = cashier.alipayOrderInfo.ifEmpty {
            cashier.raw.takeIf { it.contains("app_id=") } ?: ""
        }
        // On this path onLaunched is never called and the listener gets only the failure.
        if (orderInfo.isEmpty()) {
            Main.post { listener.onFinished(false, "NO_ORDERINFO",
                "服务端未返回支付宝 orderInfo，无法拉起支付") }
            return
        }
        // If the activity is collected before the task runs, act is null and the map stays null,
        // so status "" reports that the client returned nothing.
        val weak = WeakReference(activity)
        listener.onLaunched("AliPay")

        Io.submit {
            val map: Map<String, String>? = runCatching {
                val act = weak.get()
                // payV2 blocks until the Alipay flow ends, which is why it runs inside Io.submit;
                // true asks the SDK to show its loading view.
                act?.let { PayTask(it).payV2(orderInfo, true) }
            }.onFailure { SdkLog.e("payV2 failed: ${it.javaClass.simpleName}: ${it.message}", it) }
              .getOrNull()
            // A thrown exception becomes a null map here, so it is reported the same way as a
            // missing status.
            val status = map?.get("resultStatus") ?: ""
            val memo = map?.get("memo").orEmpty()
            val (success, msg) = when (status) {
                "9000" -> true to "支付宝支付成功"
                "8000" -> false to "支付结果未知（正在处理中），请稍后在订单中确认"
                "4000" -> false to "支付失败（订单支付失败）"
                "6001" -> false to "用户取消支付"
                "6002" -> false to "网络异常，请检查网络后重试"
                ""     -> false to "支付宝客户端未返回结果"
                else   -> false to memo.ifEmpty { "支付宝返回状态 $status" }
            }
            // The code carries the raw status, for example "ali:6001", or just "ali:" when there
            // is none.
            Main.post { listener.onFinished(success, "ali:$status", msg) }
        }
    }
}
