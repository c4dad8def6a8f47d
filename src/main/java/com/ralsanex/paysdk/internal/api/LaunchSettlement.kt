package com.ralsanex.paysdk.internal.api

/**
 * 发起支付结果如何结算（纯函数，便于单测），由 [launchSettlement] 给出。
 */
internal enum class LaunchSettlement {
    /** 用户取消 → 撤单。 */
    CANCELLED,

    /** 根本没成功拉起支付 → 纯失败。 */
    NEVER_OPENED,

    /** 已拉起且支付方回报成功 → 立即补查一次。 */
    PROBE_NOW,

    /** 已拉起但状态未知 → 继续轮询到定论。 */
    KEEP_POLLING,
}
