/*
 * Holds at most one pending payment listener: arm stores it before a WeChat payment is launched,
 * deliver consumes it once to report the result, and disarm drops it without calling it.
 */
package com.ralsanex.paysdk.wx

import com.ralsanex.paysdk.Main
import com.ralsanex.paysdk.internal.util.SdkLog
import com.ralsanex.paysdk.pay.LaunchListener
import com.tencent.mm.opensdk.modelbase.BaseResp
import java.util.concurrent.atomic.AtomicReference

/**
 * 微信支付结果总线（进程内）。
 *
 * 发起方调 [arm] 设下一个回调 → 微信返回后调 [deliver] 把 errCode 译成文案并经 [Main.post]
 * 回调 → [disarm] 清空。
 */
internal object WxResultBus {

    private val pending = AtomicReference<LaunchListener?>(null)

    /**
     * 设下一个待处理回调。
     *
     * 若旧的 listener 还没被 deliver，以失败（"SUPERSEDED"）回调给它，而不是静默覆盖。
     */
    fun arm(listener: LaunchListener) {
        // Atomic swap, so under concurrent arms each replaced listener is handed back to exactly
        // one caller and told it lost.
        val previous = pending.getAndSet(listener)
        if (previous != null) {
            SdkLog.w("previous wx pay request superseded")
            previous.onFinished(
                false,
                "SUPERSEDED",
                "已发起新的支付请求，上一次支付结果以服务端查单为准"
            )
        }
    }

    /** 清空待处理回调。 */
    fun disarm() {
        pending.set(null)
    }

    /**
     * 分发结果到 listener。errCode 译成“用户可读文案 + provider 错误码”。
     */
    fun deliver(errCode: Int, errStr: String?) {
        // Clearing while reading makes delivery one-shot; a repeat deliver, or one after disarm,
        // returns silently.
        val listener = pending.getAndSet(null) ?: return
        // Only 0 succeeds; e.g. errCode -6 with null errStr gives success false and the fallback
        // text ending errCode=-6.
        val success = errCode == BaseResp.ErrCode.ERR_OK
        // 0 成功，-2 用户取消，-3 发送失败，-4 授权被拒，-5 不支持
        val message = when (errCode) {
            BaseResp.ErrCode.ERR_OK -> "微信支付完成"
            BaseResp.ErrCode.ERR_USER_CANCEL -> "用户取消支付"
            BaseResp.ErrCode.ERR_SENT_FAILED -> "发送支付请求失败"
            BaseResp.ErrCode.ERR_AUTH_DENIED -> "微信授权被拒绝"
            BaseResp.ErrCode.ERR_UNSUPPORT -> "微信不支持该操作"
            else -> errStr ?: "微信支付未完成（errCode=${errCode}）"
        }
        // The provider code is prefixed, e.g. -2 becomes "wx:-2".
        Main.post { listener.onFinished(success, "wx:$errCode", message) }
    }
}
