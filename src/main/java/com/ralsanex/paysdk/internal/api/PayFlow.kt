/*
 * Pure decision functions for the payment flow. Each one maps plain inputs to an enum or a Boolean
 * and changes no state. Together they cover terminal checks and allowed state transitions, how a
 * launch result is settled, what to do with an in-flight order, and how to react when the app
 * resumes.
 */
package com.ralsanex.paysdk.internal.api

internal fun AttemptState.isTerminal(): Boolean = this == AttemptState.SUCCEEDED || this == AttemptState.FAILED ||
    this == AttemptState.CANCELLED || this == AttemptState.SUPERSEDED

/** 支付状态 from → to 的转换是否合法。 */
internal fun attemptStateAllows(from: AttemptState, to: AttemptState): Boolean = when (to) {
    // Success is only reachable from POLLING, so a launch result can never mark an attempt
    // SUCCEEDED directly.
    AttemptState.SUCCEEDED -> from == AttemptState.POLLING
    // 终结类转换：只要当前还不是终态即可
    AttemptState.FAILED, AttemptState.CANCELLED, AttemptState.SUPERSEDED -> !from.isTerminal()
    // CREATING is only entered from RENEWING, so the first attempt cannot pass this check for
    // CREATING.
    AttemptState.CREATING -> from == AttemptState.RENEWING
    AttemptState.LAUNCHING -> from == AttemptState.CREATING || from == AttemptState.RELAUNCHING
    AttemptState.POLLING -> from == AttemptState.LAUNCHING
    // RENEWING / RELAUNCHING 不经本转换进入
    AttemptState.RENEWING, AttemptState.RELAUNCHING -> false
}

/** 支付发起结果的结算方式。 */
internal fun launchSettlement(launched: Boolean, userCancelled: Boolean, success: Boolean): LaunchSettlement {
    // The branch order sets priority: userCancelled wins even when launched and success are both
    // true, and success is only considered once launched is true.
    return when {
        // 用户主动取消 → 撤单
        userCancelled -> LaunchSettlement.CANCELLED
        // 根本未拉起 → 纯失败
        !launched -> LaunchSettlement.NEVER_OPENED
        // 支付方回报成功 → 立即补查一次
        success -> LaunchSettlement.PROBE_NOW
        // 状态未知 → 继续轮询
        else -> LaunchSettlement.KEEP_POLLING
    }
}

/** 已有进行中订单时如何接管：订单号为空则拒绝重复，否则顶替并重新拉起。 */
internal fun decideTakeover(inFlightOrderId: String): Takeover =
    if (inFlightOrderId.isEmpty()) Takeover.REJECT_DUPLICATE else Takeover.SUPERSEDE_AND_RELAUNCH

/** App 回到前台时的处理动作。 */
internal fun resumeAction(
    trackable: Boolean,
    settled: Boolean,
    sawBackground: Boolean,
    handled: Boolean,
    visible: Boolean,
): ResumeAction = when {
    // Settled and untrackable attempts are ignored before visibility is checked, so neither of
    // them ever records MARK_BACKGROUND.
    settled -> ResumeAction.NONE
    !trackable -> ResumeAction.NONE
    // 不可见：只记下曾进入后台
    !visible -> ResumeAction.MARK_BACKGROUND
    // A probe needs three things: the app was seen in the background, it has not already been
    // handled, and it is now visible.
    !sawBackground -> ResumeAction.NONE
    handled -> ResumeAction.NONE
    else -> ResumeAction.PROBE_AND_ARM
}
