/*
 * Picks an H5 payment link from the cashier parameters and rejects it if it is missing or fails
 * the scheme check. It then asks H5LaunchPlan to choose a channel transit page, the in-app
 * H5PayActivity or the system browser. Each path ends in exactly one onFinished call sent through
 * Main.post. A successful start first calls onLaunched("H5") directly. The constructor's h5Referer
 * and h5TransitPage, plus RuntimeFlags.allowHttp read on every launch, feed both the plan and the
 * check.
 */
package com.ralsanex.paysdk.pay

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import com.ralsanex.paysdk.Main
import com.ralsanex.paysdk.internal.util.RuntimeFlags
import com.ralsanex.paysdk.internal.util.SdkLog
import com.ralsanex.paysdk.model.PayType

/**
 * H5 支付启动器：按 [H5LaunchPlan] 的决策打开渠道中转页、应用内 WebView 或系统浏览器。
 *
 * 支付结果以订单查询为准。
 */
class H5PayLauncher @JvmOverloads constructor(
    private val h5Referer: String = "m.pay-referer.example",
    private val h5TransitPage: String = "",
) : PayLauncher {

    /**
     * An empty pay type is accepted as well, so this launcher also takes cashiers that name no
     * channel.
     */
    override fun supports(payType: String): Boolean = PayType.isH5(payType) || payType.isEmpty()

    override fun launch(activity: Activity, cashier: CashierParams, listener: LaunchListener) {
        // 取 H5 链接：h5_url > 以 http 开头的 raw
        val url = cashier.h5Url.ifEmpty { cashier.raw.takeIf { it.startsWith("http") } ?: "" }
        if (!url.startsWith("http")) {
            Main.post { listener.onFinished(false, "NO_H5URL", "服务端未返回 H5 支付链接") }
            return
        }

        if (!isSafeUrl(url)) {
            SdkLog.w("blocked unsafe pay url scheme")
            Main.post {
                listener.onFinished(false, "UNSAFE_URL", "支付链接不合法，已拒绝打开")
            }
            return
        }

        // H5Plan is sealed, so this when covers every plan without an else branch.
        when (val plan = H5LaunchPlan.of(url, h5Referer, h5TransitPage, RuntimeFlags.allowHttp)) {
            is H5Plan.Transit -> openExternally(activity, plan.target, listener, "渠道中转页")
            is H5Plan.InAppWebView -> openInWebView(activity, plan, listener)
            H5Plan.Browser -> openExternally(activity, url, listener, "系统浏览器")
        }
    }

    private fun openExternally(activity: Activity, url: String, listener: LaunchListener, via: String) {
        try {
            activity.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
            // Reaching this call means startActivity returned without throwing. The REDIRECT
            // finish that follows only says a page was opened, and the order query still decides
            // the payment.
            listener.onLaunched("H5")
            // 只表示“已跳转外部页面”，结果必须交给订单查询。
            Main.post {
                listener.onFinished(
                    false,
                    "REDIRECT",
                    "已跳转${via}完成支付，支付结果以订单查询为准",
                )
            }
        } catch (e: ActivityNotFoundException) {
            SdkLog.w("no browser: ${e.message}")
            Main.post { listener.onFinished(false, "NO_BROWSER", "设备无可用的浏览器，请改用 APP 支付") }
        } catch (e: Throwable) {
            SdkLog.e("h5 launch failed: ${e.javaClass.simpleName}", e)
            Main.post { listener.onFinished(false, "LAUNCH_ERROR", "打开支付页面失败") }
        }
    }

    private fun openInWebView(activity: Activity, plan: H5Plan.InAppWebView, listener: LaunchListener) {
        try {
            H5PayActivity.start(activity, plan.url, plan.referer)
            listener.onLaunched("H5")
            Main.post { listener.onFinished(false, "REDIRECT", "已打开支付页面，支付结果以订单查询为准") }
        } catch (e: Throwable) {
            SdkLog.w("h5 in-app page unavailable, fallback to browser: ${e.javaClass.simpleName}: ${e.message}")
            // Any failure starting the in-app page falls back to the plan's url in the browser,
            // without the referer, so the listener still gets exactly one outcome.
            openExternally(activity, plan.url, listener, "系统浏览器")
        }
    }

    /**
     * H5 链接安全校验：是否放行 HTTP 由 RuntimeFlags.allowHttp 决定。
     */
    private fun isSafeUrl(url: String): Boolean {
        return H5LaunchPlan.isHttpUrl(url, RuntimeFlags.allowHttp)
    }
}
