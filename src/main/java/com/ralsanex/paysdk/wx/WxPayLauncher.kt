/*
 * Starts a WeChat app payment by validating the cashier data, getting the shared IWXAPI and
 * sending a PayReq. Each early failure is reported through listener.onFinished with its own code.
 * Values missing from the cashier fall back to WxConfig. A successful send calls only onLaunched,
 * and the final result arrives later through WxResultBus. The bus is armed before sending and
 * disarmed if sending fails.
 */
package com.ralsanex.paysdk.wx

import android.app.Activity
import android.content.Context
import com.ralsanex.paysdk.internal.util.SdkLog
import com.ralsanex.paysdk.pay.CashierParams
import com.ralsanex.paysdk.pay.LaunchListener
import com.ralsanex.paysdk.pay.PayLauncher
import com.tencent.mm.opensdk.constants.Build
import com.tencent.mm.opensdk.modelpay.PayReq

/**
 * 微信支付启动器，只负责调起微信支付。
 * appId：优先服务端 payParam 下发，兜底取 SdkConfig.wxAppId。
 */
class WxPayLauncher(context: Context) : PayLauncher {

    private val appContext: Context = context.applicationContext

    /**
     * The check is case-sensitive. WechatPay_APP is supported, but WechatPay_H5 and lowercase
     * wechatpay_app are not.
     */
    override fun supports(payType: String): Boolean = payType.startsWith("WechatPay") && !payType.endsWith("_H5")

    override fun launch(activity: Activity, cashier: CashierParams, listener: LaunchListener) {
        // Checks run in order and the first failure returns, so a missing app id is reported
        // before a missing prepay id.
        val appId = cashier.appId.ifEmpty { WxConfig.wxAppId }
        if (appId.isEmpty()) {
            listener.onFinished(false, "NO_APPID", "未配置微信开放平台 appId（SdkConfig.wxAppId 或服务端 payParam 未下发 appid）")
            return
        }
        if (cashier.prepayId.isEmpty()) {
            listener.onFinished(false, "NO_PREPAYID", "服务端未返回微信 prepayid，无法拉起支付")
            return
        }

        val api = WxApiHolder.get(appContext, appId)
        if (api == null) {
            listener.onFinished(false, "WX_API_ERROR", "微信 SDK 初始化失败")
            return
        }
        if (!api.isWXAppInstalled) {
            listener.onFinished(false, "WX_NOT_INSTALLED", "设备未安装微信客户端，请改用其他支付方式")
            return
        }
        if (api.wxAppSupportAPI < Build.PAY_SUPPORTED_SDK_INT) { // 低于此版本的微信不支持支付
            listener.onFinished(false, "WX_NOT_SUPPORT", "微信版本过低，不支持支付，请升级微信")
            return
        }

        val req = PayReq().apply {
            this.appId = appId
            // An empty partnerId from the cashier falls back to the globally configured one.
            partnerId = cashier.partnerId.ifEmpty { WxConfig.partnerId }
            prepayId = cashier.prepayId
            packageValue = cashier.packageValue.ifEmpty { "Sign=WXPay" } // 未下发时用 Sign=WXPay
            nonceStr = cashier.nonceStr
            timeStamp = cashier.timestamp
            sign = cashier.paySign
        }
        // sendReq 前先 arm，让微信返回的结果能送达 listener。
        WxResultBus.arm(listener)
        // A thrown exception is handled the same way as sendReq returning false.
        val sent = try {
            api.registerApp(appId) // 每次调起前重注册一次
            api.sendReq(req)
        } catch (e: Exception) {
            SdkLog.e("sendReq failed: ${e.javaClass.simpleName}", e)
            false
        }
        if (!sent) {
            WxResultBus.disarm()
            listener.onFinished(false, "SEND_REQ_FAILED", "调起微信支付失败，请稍后重试")
        } else {
            listener.onLaunched("WechatPay")
        }
    }

    /** 全局微信配置，wxAppId 由 applyWxConfig 写入。 */
    object WxConfig {
        var wxAppId: String = ""
        var partnerId: String = ""
    }
}
